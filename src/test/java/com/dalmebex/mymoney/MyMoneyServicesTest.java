/*
 * Robolectric tests of the update check, the ad-free purchase and the ads. Each starts
 * MyMoneyActivity against a StandInServer that is told which version is the latest. The start
 * helper turns AppUpdater's check back on by reflection, replaces the server, waits with settle
 * for the background requests, then advances the clock two seconds. The AdManager singleton is
 * reset before each test.
 */
package com.dalmebex.mymoney;

import static com.dalmebex.currencyconverter.CurrencyConversionActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.g;
import com.dalmebex.billing.BillingManager;
import com.dalmebex.common.AdManager;
import com.dalmebex.common.AppConfig;
import com.dalmebex.common.AppUpdater;
import com.dalmebex.common.AppUtils;
import com.dalmebex.common.MessageDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyMoneyServicesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppConfig.active = true;
        AppConfig.purchaseStatus = 0;
        AdManager.getInstance().reset();
        server = new StandInServer(AppConfig.versionCode);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    //starts the app against a vendor server whose latest version is given, and waits for the update check's answer
    private MyMoneyActivity start(int latestVersion) throws Exception {
        enableUpdateCheck();
        server.stop();
        // Replaces setUp's server with one that reports latestVersion as the newest.
        server = new StandInServer(latestVersion);
        MyMoneyActivity activity = Robolectric.setupActivity(MyMoneyActivity.class);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); //onResume's delayed ad calls
        return activity;
    }

    //AppUpdater, a singleton, checks until its dialog is answered: as at a new start of the app
    private void enableUpdateCheck() throws Exception {
        Field checkEnabled = AppUpdater.class.getDeclaredField("checkEnabled");
        checkEnabled.setAccessible(true);
        checkEnabled.set(AppUpdater.getInstance(), true);
    }

    private Dialog updateDialog() {
        Dialog found = null;
        // Keeps the last MessageDialog in the shown list, or null if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof MessageDialog) found = dialog;
        return found;
    }

    @Test
    public void updateCheckOffersTheStorePageOnlyForANewerVersion() throws Exception {
        start(AppConfig.versionCode);
        // When the latest version matches the app's own, no dialog is shown.
        assertNull(updateDialog());

        MyMoneyActivity activity = start(AppConfig.versionCode + 1);
        Dialog dialog = updateDialog();
        assertEquals("Update App", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Version 2 is available.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Later", ((TextView) dialog.findViewById(R.id.bt1)).getText().toString());
        dialog.findViewById(R.id.bt1).performClick();
        assertFalse(dialog.isShowing());
        // "Later" closes the dialog without opening anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Robolectric.setupActivity(MyMoneyActivity.class);
        settle();
        // A further start after "Later" does not ask again, so this server counts only one version
        // check.
        assertEquals(1, server.versionChecks);

        activity = start(AppConfig.versionCode + 1);
        assertTrue(updateDialog().isShowing());
        updateDialog().findViewById(R.id.bt2).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // bt2 opens the app's store page through a market view intent.
        assertEquals("market://details?id=com.dalmebex.mymoney", store.getDataString());
    }

    @Test
    public void onlyADeliveredPurchaseOfTheProductMakesTheAppAdFree() throws Exception {
        MyMoneyActivity activity = start(AppConfig.versionCode);
        activity.findViewById(R.id.btnAdfree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.active);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAdfree).getVisibility());
        // Tapping the ad-free button alone changes nothing: the ads and the button stay.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewContainer).getVisibility());

        BillingManager billing = new BillingManager(activity);
        billing.a(0, Arrays.asList(new g("another_product", "token")));
        // A purchase of another product leaves the ads on.
        assertTrue(AppConfig.active);
        billing.a(0, Arrays.asList(new g("mymoney20180626", "token")));
        assertFalse(AppConfig.active);
        assertEquals("7", AppUtils.getInstance().readValue(activity, "PURCHASE_STATUS"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnAdfree).getVisibility());
        // The app's own product turns AppConfig.active false, stores PURCHASE_STATUS, and hides
        // both the button and the banner.
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());

        AppConfig.active = true;
        AppConfig.purchaseStatus = 0;
        activity = Robolectric.setupActivity(MyMoneyActivity.class);
        // With the statics reset, the new activity reads the stored status and starts without ads.
        assertFalse(AppConfig.active);
        assertEquals(View.GONE, activity.findViewById(R.id.btnAdfree).getVisibility());
    }

    @Test
    public void adsShowTheBannerAndGateActionsThroughTheInterstitial() throws Exception {
        MyMoneyActivity activity = start(AppConfig.versionCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewContainer).getVisibility());
        AdManager ads = AdManager.getInstance();
        AtomicInteger actions = new AtomicInteger();
        int clicks = 0;
        boolean shown = false;
        while (!shown && clicks < 10) {
            shown = ads.showInterstitial(code -> actions.incrementAndGet(), 5, 100);
            // Each call runs the action once, whether or not the interstitial shows; the loop
            // stops at the first call that shows it, within ten calls.
            assertEquals(++clicks, actions.get());
        }
        assertTrue(shown);
        // Right after an interstitial is shown, the next call does not show one.
        assertFalse(ads.showInterstitial(code -> actions.incrementAndGet(), 5, 100));

        activity.onBackPressed();
        actions.set(0);
        for (clicks = 1; !ads.showInterstitial(code -> actions.incrementAndGet(), 5, 1000); clicks++) {
            assertTrue(clicks < 10);
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // With 1000 as the last argument, the call that shows the interstitial opens a dialog and
        // holds back its action.
        assertEquals(clicks - 1, actions.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms the held action runs and the dialog closes.
        assertEquals(clicks, actions.get());
        assertFalse(loading.isShowing());

        ads.init(activity, false);
        // After init with false, the call returns false and runs its action at once.
        assertFalse(ads.showInterstitial(code -> actions.incrementAndGet(), 5, 100));
        assertEquals(clicks + 1, actions.get());
    }
}
