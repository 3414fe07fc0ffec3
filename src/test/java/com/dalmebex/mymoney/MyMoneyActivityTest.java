package com.dalmebex.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmebex.common.AppConfig;
import com.dalmebex.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyMoneyActivityTest {
    private StandInServer server;
    private MyMoneyActivity activity;

    @Before
    public void setUp() throws Exception {
        AppConfig.active = true;
        AppConfig.purchaseStatus = 0;
        server = new StandInServer(AppConfig.versionCode);
        activity = Robolectric.setupActivity(MyMoneyActivity.class);
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        idle();
        return ((ListView) activity.findViewById(R.id.listExpenses)).getChildAt(position);
    }

    private void pick(View row, int column, String value) {
        Spinner spinner = row.findViewById(column);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
        }
        idle();
    }

    private void typeCost(View row, String cost) {
        EditText costEdit = row.findViewById(R.id.col3);
        costEdit.requestFocus();
        costEdit.setText(cost);
        costEdit.clearFocus();
        idle();
    }

    private void addExpense(int position, String category, String item, String cost, String payBy) {
        pick(row(position), R.id.col1, category);
        pick(row(position), R.id.col2, item);
        pick(row(position), R.id.col4, payBy);
        typeCost(row(position), cost);
    }

    private String dbRows() {
        DatabaseHelper database = new DatabaseHelper(activity);
        Cursor cursor = database.rawQuery("SELECT id, category, item, cost, pay_by FROM table_daily_expense ORDER BY id");
        String rows = "";
        while (cursor.moveToNext()) {
            rows += cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3) + " " + cursor.getString(4) + ";";
        }
        cursor.close();
        database.close();
        return rows;
    }

    private String totals() {
        return text(R.id.totalIncome) + " " + text(R.id.totalExpense) + " " + text(R.id.totalBalance);
    }

    @Test
    public void startShowsThisMonthWithOneEmptyRow() {
        Calendar now = Calendar.getInstance();
        String month = new SimpleDateFormat("MMM").format(now.getTime());
        assertEquals(month + " 01, " + now.get(Calendar.YEAR), text(R.id.fromDate));
        assertEquals(month + " " + now.getActualMaximum(Calendar.DAY_OF_MONTH) + ", " + now.get(Calendar.YEAR), text(R.id.toDate));
        assertEquals(": 0 : 0 : 0", totals());
        assertEquals(1, ((ListView) activity.findViewById(R.id.listExpenses)).getAdapter().getCount());
    }

    @Test
    public void completeRowsAreInsertedAndTotalled() {
        addExpense(0, "Income", "Salary", "1,500", "Bank");
        assertEquals("1 Income Salary 1,500 Bank;", dbRows());
        addExpense(1, "Food", "Groceries", "12.50", "Cash");
        assertEquals("1 Income Salary 1,500 Bank;2 Food Groceries 12.50 Cash;", dbRows());
        assertEquals(3, ((ListView) activity.findViewById(R.id.listExpenses)).getAdapter().getCount());
        assertEquals(": 1,500 : 12.5 : 1,487.5", totals());
    }
}
