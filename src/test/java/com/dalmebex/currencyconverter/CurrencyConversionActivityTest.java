/*
 * Robolectric tests of CurrencyConversionActivity, run against a new StandInServer in each test,
 * which records every rate query it receives. Each test starts the activity and uses settle to
 * wait until every queued AsyncTask and its main-thread result have run before it reads any views.
 * Saved conversions are seeded and read through AppUtils.savePref and loadPref under keys
 * "SAVED_CONVERSION:FROM/TO". Their values are three semicolon-separated fields: the rate, a
 * middle number, and the typed amount. Refresh updates pairs whose middle number is 1000 but not
 * one holding Long.MAX_VALUE.
 */
package com.dalmebex.currencyconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmebex.common.AppConfig;
import com.dalmebex.common.AppUtils;
import com.dalmebex.mymoney.MyMoneyActivity;
import com.dalmebex.mymoney.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConversionActivityTest {
    private StandInServer server;
    private CurrencyConversionActivity activity;

    @Before
    public void setUp() throws Exception {
        // AppConfig.active is static and other tests leave it false, so each test sets it again.
        AppConfig.active = true;
        // The server reports the app's own version code as the latest, so the update check finds
        // nothing newer.
        server = new StandInServer(AppConfig.versionCode);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    //runs the main looper until the AsyncTasks (on their own thread, one at a time) and their results are done
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop repeats because a finished task posts onPostExecute to the main looper, and
        // that result may queue another task; it stops once the looper has nothing left to run.
        do {
            // Runs every main-thread message posted so far, which may start further AsyncTasks.
            main.idle();
            CountDownLatch done = new CountDownLatch(1);
            // A no-op queued on the serial executor finishes only after every task queued before
            // it, because that executor runs one task at a time in order.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // Fails the test if the background work takes longer than five seconds.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } while (!main.isIdle());
    }

    private void start() throws InterruptedException {
        activity = Robolectric.setupActivity(CurrencyConversionActivity.class);
        // Waits for the rate requested at launch, so it is shown before the checks.
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void select(int spinnerId, String code) throws InterruptedException {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Currency) spinner.getItemAtPosition(i)).code.equals(code)) spinner.setSelection(i);
        }
        // Changing a spinner may start a rate request, so the test waits for it.
        settle();
    }

    private ListView list() {
        // Idling first lets the adapter's changes lay out the rows before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.list);
    }

    private String saved(String pair) {
        return AppUtils.getInstance().loadPref(activity, "SAVED_CONVERSION:" + pair);
    }

    @Test
    public void spinnersListTheCurrenciesOfTheAsset() throws Exception {
        start();
        assertEquals("1 USD = 0.92 EUR", text(R.id.rateAt));
        Spinner from = activity.findViewById(R.id.simpleSpinner1);
        Spinner to = activity.findViewById(R.id.simpleSpinner2);
        // Both spinners list the 35 currencies from the asset and start at USD to EUR.
        assertEquals(35, from.getCount());
        assertEquals(35, to.getCount());
        assertEquals("USD", ((Currency) from.getSelectedItem()).code);
        assertEquals("Euro", ((Currency) to.getSelectedItem()).name);
    }

    @Test
    public void convertsWithFetchedSavedAndSameCurrencyRates() throws Exception {
        start();
        // Before anything is typed, the second field shows 0.92, which is the rate itself.
        assertEquals("0.92", text(R.id.editCurrency2));
        ((EditText) activity.findViewById(R.id.editCurrency1)).setText("1234.5");
        assertEquals("1,234.5", text(R.id.editCurrency1));
        // 1234.5 × 0.92 = 1135.74, and the typed field is regrouped as "1,234.5".
        assertEquals("1,135.74", text(R.id.editCurrency2));
        select(R.id.simpleSpinner2, "GBP");
        assertEquals("1 USD = 0.79 GBP", text(R.id.rateAt));
        // Switching to GBP at 0.79 gives 1234.5 × 0.79 = 975.255, kept to three places.
        assertEquals("975.255", text(R.id.editCurrency2));
        int asked = server.rateQueries.size();
        select(R.id.simpleSpinner2, "EUR");
        assertEquals("1,135.74", text(R.id.editCurrency2));
        // Returning to EUR reuses the rate already fetched, so the server's query count does not
        // change.
        assertEquals(asked, server.rateQueries.size());
        select(R.id.simpleSpinner2, "USD");
        assertEquals("1 USD = 1USD", text(R.id.rateAt));
        // With the same currency on both sides, the rate is 1 and the amount is copied across.
        assertEquals("1,234.5", text(R.id.editCurrency2));
    }

    @Test
    public void savedConversionsAreListedEditedAndRemoved() throws Exception {
        start();
        ((EditText) activity.findViewById(R.id.editCurrency1)).setText("2");
        activity.findViewById(R.id.btnSave).performClick();
        // Saving 2 USD to EUR stores the rate 0.92, a middle number, and the amount 2; the row
        // then shows 2 × 0.92 = 1.84.
        assertTrue(saved("USD/EUR").matches("0\\.92;\\d+;2"));
        View row = list().getChildAt(0);
        assertEquals("USD - US Dollar", ((TextView) row.findViewById(R.id.currencyName1)).getText().toString());
        assertEquals("1.84", ((TextView) row.findViewById(R.id.currencyValue2)).getText().toString());

        ((EditText) row.findViewById(R.id.currencyValue1)).setText("10");
        assertEquals("9.2", ((TextView) row.findViewById(R.id.currencyValue2)).getText().toString());
        // Editing the row's amount recomputes 10 × 0.92 = 9.2 and writes 10 back as the saved
        // amount.
        assertTrue(saved("USD/EUR").endsWith(";10"));

        View remove = ((ViewGroup) ((ViewGroup) row).getChildAt(2)).getChildAt(2); //its id is set to the row's position
        remove.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to remove USD to EUR conversion ?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // bt1 declines the removal, so the row stays; bt2 below confirms it and also deletes the
        // saved key.
        dialog.findViewById(R.id.bt1).performClick();
        assertEquals(1, list().getAdapter().getCount());
        remove.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt2).performClick();
        assertEquals(0, list().getAdapter().getCount());
        assertNull(saved("USD/EUR"));

        //rows scrolled into view reuse row views: each keeps only its own pair's amount
        String[] codes = {"GBP", "JPY", "CHF", "CAD", "AUD", "NZD"};
        // Six EUR pairs are seeded directly, with amounts 1 to 6, before the save click.
        for (int i = 0; i < codes.length; i++) AppUtils.getInstance().savePref(activity, 0, "SAVED_CONVERSION:EUR/" + codes[i], "1;1000;" + (i + 1));
        activity.findViewById(R.id.btnSave).performClick();
        for (int i = 1; i <= codes.length; i++) list().setSelection(i); //scrolled down a row at a time
        // Each pair must still hold its own amount; a reused row view that wrote its old amount
        // into another pair would break this.
        for (int i = 0; i < codes.length; i++) assertTrue(saved("EUR/" + codes[i]).endsWith(";" + (i + 1)));
    }

    @Test
    public void refreshUpdatesOlderSavedRatesTwoPairsARequest() throws Exception {
        AppUtils utils = AppUtils.getInstance();
        utils.savePref(RuntimeEnvironment.getApplication(), 0, "SAVED_CONVERSION:GBP/JPY", "100;1000;1");
        utils.savePref(RuntimeEnvironment.getApplication(), 0, "SAVED_CONVERSION:EUR/USD", "2;1000;3");
        // The first two pairs have a middle number of 1000; CHF/SEK has Long.MAX_VALUE and must
        // keep its saved text exactly.
        utils.savePref(RuntimeEnvironment.getApplication(), 0, "SAVED_CONVERSION:CHF/SEK", "5;" + Long.MAX_VALUE + ";4");
        start();
        assertEquals(3, list().getAdapter().getCount());
        int asked = server.rateQueries.size();
        activity.findViewById(R.id.btnRefresh).performClick();
        settle();
        // Refresh sends exactly two rate queries, and each has two comma-separated parts.
        assertEquals(2, server.rateQueries.size() - asked);
        for (String query : server.rateQueries.subList(asked, asked + 2)) assertEquals(2, query.split(",").length);
        assertTrue(saved("GBP/JPY").matches("191\\.77\\d*;\\d+;1"));
        // New rates come from the server, while each pair's amount field (1 and 3) is kept.
        assertTrue(saved("EUR/USD").matches("1\\.0869\\d*;\\d+;3"));
        assertEquals("5;" + Long.MAX_VALUE + ";4", saved("CHF/SEK"));
        String shown = "";
        for (int i = 0; i < 3; i++) shown += ((Conversion) list().getAdapter().getItem(i)).pairKey + "=" + ((Conversion) list().getAdapter().getItem(i)).rate + ";";
        // The list's items must carry the new rate too, not just the saved text; on failure, the
        // message lists every pair and its rate.
        assertTrue(shown, shown.contains("GBP/JPY=191.77"));
    }

    @Test
    public void buttonsOpenTheBudgetBookAndShare() throws Exception {
        start();
        activity.findViewById(R.id.btnBudget).performClick();
        // The budget button opens MyMoneyActivity; the share button then starts a chooser wrapping
        // a text/plain intent.
        assertEquals(MyMoneyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("My Money is"));
    }
}
