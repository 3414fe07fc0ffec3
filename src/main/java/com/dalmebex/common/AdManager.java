/*
 * Manages one shared banner and one interstitial ad for the app's screens. init saves the
 * activity, picks a random threshold and starts loading the interstitial; showInterstitial counts
 * calls and shows the ad once the count reaches the threshold, or at once for code -1, optionally
 * after a full-screen loading dialog and a delay. The callback gets the pending code when the ad
 * closes, or at once when nothing is shown. showBanner requests the banner once, then on later
 * calls moves the loaded AdView into the current screen's container; reset clears counts and
 * banner state so both start over.
 */
package com.dalmebex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalmebex.mymoney.R;

import java.util.Random;

public class AdManager {
    /**
     * Created at class load; every screen shares the banner and interstitial state below.
     */
    private static AdManager instance = new AdManager(); //singleton
    private String logTag = "@AdManager";

    private Activity activity;
    private boolean adsEnabled;
    private InterstitialAd interstitial;
    /**
     * Calls of showInterstitial needed before the ad is shown; init and reset set it to 2 or 3 at
     * random.
     */
    private int interstitialThreshold = 2;
    private int requestCount = 0;
    private ButtonCallback callback; //notified when the interstitial is closed or not shown
    private int pendingCode; //passed back to the callback
    private boolean interstitialShown; //set once the interstitial is shown
    private LinearLayout adContainer = null; //container currently holding the banner
    private LoadingDialog loadingDialog;
    //for the banner ad
    private AdView adView;
    private AdRequest adRequest=null; //saved to be re-used
    private boolean bannerRequested = false; //true after the banner is requested
    private boolean bannerLoaded=false;

    public static AdManager getInstance(){
        return instance;
    }

    /**
     * Any exception from the load call is ignored; showInterstitial shows the ad only once
     * isLoaded reports true.
     */
    private void loadAd(InterstitialAd ad){
        try{
            ad.loadAd(new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build());
        }catch(Exception ex){}
    }

    public void showBanner(final Activity activity, boolean adState){
        adsEnabled = adState;
        LinearLayout adContainer;
        try {

            adContainer = activity.findViewById(R.id.adViewContainer);
        } catch (Exception ex) { ex.printStackTrace(); return; }
        try{
            // With ads off or no connection the container is hidden so the screen shows no empty
            // ad space.
            if(!adsEnabled || !AppUtils.getInstance().isOnline(activity)){
                adContainer.setVisibility(View.GONE);
                return;
            }
            if (!bannerRequested) { //first request
                // Stays hidden until onAdLoaded makes the saved container visible.
                adContainer.setVisibility(View.GONE);
                bannerRequested = true;
                // After reset all three are null, so this path also captures the new screen's
                // container and builds a fresh request.
                if (this.adContainer == null || adView == null || adRequest==null) {
                    this.adContainer = adContainer;
                    MobileAds.initialize(activity, activity.getString(R.string.banner_ad_unit_id));
                    adRequest = new AdRequest.Builder().build();
                }
                adView = activity.findViewById(R.id.adView);
                adView.loadAd(adRequest);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        try {
                            AdManager.this.adContainer.setVisibility(View.VISIBLE);
                            bannerLoaded = true;
                        }catch(Exception ex){ bannerRequested = false; }

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {}

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                });
                return;
            }
            //already requested
            if(!bannerLoaded){ adContainer.setVisibility(View.GONE); return; }
            //already loaded, removing it from current container
            try{
                // Both containers are cleared before addView because Android refuses to add a view
                // that still has a parent; the old container holds the AdView, so without the next
                // line addView would throw.
                adContainer.removeAllViews();
                this.adContainer.removeAllViews();
                adContainer.addView(adView);
                adContainer.setVisibility(View.VISIBLE);
                //then set new container to it
                this.adContainer = adContainer;
            }catch(Exception ex){}

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    public boolean showInterstitial(ButtonCallback callback, int pendingCode, int delay){
        this.callback = callback;
        this.pendingCode = pendingCode;
        try{
            // Unless init built the interstitial and its load has finished, control drops to the
            // callback below.
            if(adsEnabled && interstitial != null && interstitial.isLoaded()){// ad received, ready to be shown
                // Shown when the count reaches the threshold or the code is -1, and only if not
                // shown since the last reset; e.g. with threshold 3, calls one and two return
                // false and call three shows the ad.
                requestCount++;
                // shown once the request count reaches the threshold, or at once for pending code -1
                if (!((requestCount < interstitialThreshold && pendingCode != -1)
                        || interstitialShown)) {
                    // Delays of 100 ms or less show the ad at once, without the loading dialog.
                    if(delay<=100){
                        interstitialShown = true;
                        interstitial.show();
                        return true;
                    }
                    //shows a loading dialog, then the interstitial after the delay
                    try{
                        loadingDialog = null;
                        // Uses the activity saved by init, so init must run first; the Handler
                        // below posts to the calling thread's Looper, so this must run on a thread
                        // that has one, such as the UI thread.
                        loadingDialog  = new LoadingDialog(activity);
                        loadingDialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                interstitialShown = true;
                                interstitial.show();
                            }
                        }, delay);
                        // Returns true although the ad appears only after the delay; the callback
                        // then runs from onAdClosed.
                        return true;
                    }catch(Exception ex){
                        return true;
                    }
                }
            }
        }catch(Exception ex){ ex.printStackTrace(); }
        //interstitial not shown: the callback handles the pending code at once
        if(callback!=null && this.pendingCode>0)
            callback.onSelected(this.pendingCode);
        // Codes of 0 or below reach the callback only through onAdClosed, so they are dropped when
        // no ad is shown.
        return false;
    }

    public void reset(){
        interstitialShown = false;
        requestCount = 0;

        // The absolute value modulo 2 is 0 or 1, and Integer.MIN_VALUE, whose negation stays
        // negative, is even and gives 0, so the threshold is always 2 or 3; e.g. -7 becomes 7 and
        // gives 3.
        int random = new Random().nextInt();
        random = (random < 0) ? -random : random;
        interstitialThreshold = 2 + random % 2;

        //clears the banner state
        adContainer = null;
        // With these cleared, the next showBanner takes the first-request path with the new
        // screen's views.
        adView = null;
        adRequest = null;
        bannerRequested = false;
        bannerLoaded = false;
    }

    public void init(final Activity activity, boolean adState){
        this.activity = activity;
        adsEnabled = adState;
        // Returns before building the interstitial; with adsEnabled false showInterstitial never
        // shows one.
        if(!adsEnabled || !AppUtils.getInstance().isOnline(activity)) return;

        int random = new Random().nextInt();
        random = (random < 0) ? -random : random;
        interstitialThreshold = 2 + random % 2;

        //initiate the interstitial
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        interstitial.setAdListener(new AdListener() {
            @Override //called after the interstitial has been closed
            public void onAdClosed() {
                try {
                    // Passes the code from the latest showInterstitial call, whatever its sign,
                    // then closes any loading dialog opened for a delayed show.
                    if (callback != null)
                        callback.onSelected(pendingCode);
                } catch (Exception ex) {}
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception ex) {}
            }
        });

        this.loadAd(interstitial);
    }

    /**
     * Full-screen cover the user cannot cancel, shown during the delay before an interstitial;
     * only onAdClosed dismisses it.
     */
    class LoadingDialog extends Dialog {

        public LoadingDialog(Context context) {
            super(context, R.style.full_screen_dialog);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.dialog_ad_loading);
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

    }


}
