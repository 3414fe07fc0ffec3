/*
 * Hosts the main screen: two tabs for editing expenses and searching them, plus ad display and an
 * ad-free purchase button. onCreate creates the database helper, builds both tab views with this
 * activity, shows tab 0 and wires the buttons. Every button goes through buttonListener. When
 * AppConfig.active is true, it hands the view id to the ad manager's interstitial; otherwise it
 * calls onSelected with the id as text. onSelected parses that id to switch tabs, open the
 * currency converter or share the app. The database and budgetTab fields are protected because
 * ExpenseAdapter reaches them through the activity.
 */
package com.dalmebex.mymoney;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmebex.billing.BillingManager;
import com.dalmebex.database.DatabaseHelper;
import com.dalmebex.common.AdManager;
import com.dalmebex.common.AppConfig;
import com.dalmebex.common.AppUpdater;
import com.dalmebex.common.AppUtils;
import com.dalmebex.common.ButtonCallback;
import com.dalmebex.currencyconverter.CurrencyConversionActivity;

public class MyMoneyActivity extends Activity implements ButtonCallback{
    protected DatabaseHelper database;
    protected DailyExpenseView budgetTab;
    protected SearchExpenseView reportTab;


    private LinearLayout tabContainer;
    private BillingManager purchaseHelper;
    /**
     * Three pages but only two buttons: showTab indexes both arrays with the same value, so only 0
     * and 1 are valid there.
     */
    private LinearLayout[] tabPages=new LinearLayout[3];
    private Button[] tabButtons=new Button[2];
    /**
     * Starts at -1 so that the first showTab(0) call is not treated as a repeat.
     */
    private int selectedTab=-1;
    private String logTag = "@MyMoneyActivity";

    /**
     * Does nothing for the tab already shown. Otherwise it resets every button background, swaps
     * the page in the container, highlights the chosen button and refreshes that tab's data.
     */
    private void showTab(final int which){
        Log.i(logTag + "-showTab()", selectedTab + ":" + which);
        if(selectedTab!=which){
            selectedTab=which;
            for(int i=0;i<tabButtons.length;i++){
                tabButtons[i].setBackgroundResource(R.drawable.tab_normal);
            }
            tabContainer.removeAllViews();
            tabContainer.addView(tabPages[selectedTab]);
            tabButtons[selectedTab].setBackgroundResource(R.drawable.tab_selected);

            switch (selectedTab){
                case 0:
                    budgetTab.refreshExpenses();
                    break;
                case 1:
                    reportTab.refreshSearch();
                    break;
            }

        }
    }

    public void setupForAdFree2() {
        AppUtils.getInstance().log(logTag, "setupForAdFree(): " + AppConfig.purchaseStatus);
        try {
            RelativeLayout adfreeLayoutButton = findViewById(R.id.btnAdfree);
            // Status 7 means the ad-free purchase is active
            if (AppConfig.purchaseStatus == 7) {
                // Clearing active here changes what buttonListener does: later clicks go straight
                // to onSelected with no interstitial.
                AppConfig.active = false;
                adfreeLayoutButton.setVisibility(View.GONE);
                findViewById(R.id.adViewContainer).setVisibility(View.GONE);
            }

            // The banner and ad initialisation both receive the flag, which may have just been
            // cleared above.
            AdManager.getInstance().showBanner(this, AppConfig.active);
            AdManager.getInstance().init(this,AppConfig.active);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelected(Object obj) {
        try{
            // The callback value's string form is parsed as an int and matched against view ids. A
            // null or non-numeric value throws and is silently ignored.
            int objInt=Integer.parseInt(obj.toString());
            switch (objInt){
                case R.id.btnTab1:
                    showTab(0);
                    break;
                case R.id.btnTab2:
                    showTab(1);
                    break;
                case R.id.btnBudget:
                   Intent intent=new Intent(getApplicationContext(),CurrencyConversionActivity.class);
                   // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the
                   // application context.
                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   startActivity(intent);
                    break;
                case R.id.btnShare:
                    AppUtils.getInstance().share(this,false,getResources().getString(R.string.app_name)+" is an exciting and useful app. I would like to share it with you.");
                    break;
            }
        }catch (Exception e) {

        }

    }

    public void releaseAds(){
        AdManager.getInstance().reset();
    }

    // Hides the soft keyboard when touching outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Compares the raw screen coordinates of a press with the focused EditText's visible area
        // on screen. Clearing focus is also what makes ExpenseAdapter save an edited cost.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touch still reaches its target.
        return super.dispatchTouchEvent( ev );
    }

    @Override
    public void onBackPressed() {
        // Ads are reset before the default back handling runs.
        releaseAds();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_budget);

        // A version mismatch is only logged and shown as a toast; startup continues.
        if(AppConfig.versionCode!=1) {
            AppUtils.getInstance().log(logTag,"Version code did not match");
            Toast.makeText(this, "Version code did not match", Toast.LENGTH_LONG).show();
        }
        AppUtils.getInstance().init(this);

        purchaseHelper = new BillingManager(this);

        tabContainer = findViewById(R.id.tabContainer);
        tabPages[0] = findViewById(R.id.tab1);
        tabPages[1] = findViewById(R.id.tab2);
        tabPages[2] = findViewById(R.id.tab3);
        tabButtons[0] = findViewById(R.id.btnTab1);
        tabButtons[1] = findViewById(R.id.btnTab2);

        // Created before the tab views receive this activity, so the helper already exists when
        // they reach it through the activity.
        database= new DatabaseHelper(this);

        // Initiate tabs
        budgetTab=new DailyExpenseView(this);
        reportTab=new SearchExpenseView(this);

        // Must run after both tab views exist, because showTab refreshes the tab it shows.
        showTab(0);

        findViewById(R.id.btnBudget).setOnClickListener(buttonListener);
        findViewById(R.id.btnShare).setOnClickListener(buttonListener);
        tabButtons[0].setOnClickListener(buttonListener);
        tabButtons[1].setOnClickListener(buttonListener);

        // A failed update check only prints the stack trace and shows a toast; startup continues.
        try {
            AppUpdater.getInstance().checkForUpdate(MyMoneyActivity.this);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"Something goes wrong !! @ 1", Toast.LENGTH_LONG).show();
        }

        findViewById(R.id.btnAdfree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // A purchase that cannot be launched is only logged.
                    if (!purchaseHelper.launchPurchase2()) {
                        AppUtils.getInstance().log(logTag + "-initControllers()",
                                "Failed to launch purchase");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        // Ad setup runs last, after the layout and buttons are ready.
        setupForAdFree2();
    }

    /**
     * When ads are active, the click id goes to the interstitial call with a value of 100;
     * otherwise it is handled at once through onSelected.
     */
    final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (AppConfig.active) {
                AdManager.getInstance().showInterstitial(MyMoneyActivity.this,v.getId(),100);
            }else{
                MyMoneyActivity.this.onSelected(v.getId() + "");
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();


        Handler handler = new Handler();
        // After a 500 ms delay, asks for an interstitial with no activity, id 0 and a value of
        // 1000, then shows the banner; errors are ignored.
        handler.postDelayed(new Runnable(){
            public void run() {
                try {
                    AdManager.getInstance().showInterstitial(null,0,1000);
                    AdManager.getInstance().showBanner(MyMoneyActivity.this, AppConfig.active);
                } catch (Exception e) {
                }
            }
        }, 500);

    }

}
