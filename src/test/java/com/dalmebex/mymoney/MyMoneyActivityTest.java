/*
 * Robolectric tests of MyMoneyActivity's budget book, each using a new StandInServer and a freshly
 * started activity. Results are read from the views and from table_daily_expense rows. The helpers
 * act as a user would: picking spinner values in a list row, typing a cost with focus moved in and
 * out, answering the "Other" dialog, and setting dates through the DatePickerDialog. Each helper
 * idles the main looper so list updates land before the next step. Rows are fetched again at every
 * step because the list rebuilds its child views after changes. The three totals read as income,
 * expense and balance.
 */
package com.dalmebex.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmebex.common.AppConfig;
import com.dalmebex.currencyconverter.CurrencyConversionActivity;
import com.dalmebex.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // These static values are set before the activity starts because they carry over between
        // tests.
        AppConfig.purchaseStatus = 0;
        server = new StandInServer(AppConfig.versionCode);
        activity = Robolectric.setupActivity(MyMoneyActivity.class);
        // Lets the work posted during the activity's start run before the test begins.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        // Runs main-thread messages only; unlike settle, it does not wait for AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        idle();
        // getChildAt counts the views on screen, so the position is relative to the first visible
        // row, not the adapter position.
        return ((ListView) activity.findViewById(R.id.listExpenses)).getChildAt(position);
    }

    private void pick(View row, int column, String value) {
        Spinner spinner = row.findViewById(column);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The value must equal a listed string exactly; the spinner's selection listener then
            // runs during idle.
            if (spinner.getItemAtPosition(i).equals(value)) spinner.setSelection(i);
        }
        idle();
    }

    private void typeCost(View row, String cost) {
        EditText costEdit = row.findViewById(R.id.col3);
        costEdit.requestFocus();
        // Focus is taken before the text changes and dropped after, as when a user leaves the
        // field.
        costEdit.setText(cost);
        costEdit.clearFocus();
        idle();
    }

    private void addExpense(int position, String category, String item, String cost, String payBy) {
        // row is called again at each step because the previous pick may have rebuilt the list and
        // detached the old view.
        pick(row(position), R.id.col1, category);
        pick(row(position), R.id.col2, item);
        pick(row(position), R.id.col4, payBy);
        // The cost goes last, and after this step the complete row is expected in the table.
        typeCost(row(position), cost);
    }

    static void setDate(View dateView, Calendar date) {
        dateView.performClick();
        // Clicking a date view opens a DatePickerDialog, which is the latest dialog shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the chosen date to the clicked view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Dialog other(int position, int column, String category, String item) {
        pick(row(position), column, "Other");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null category leaves that field as it is; the item name is always typed.
        if (category != null) ((EditText) dialog.findViewById(R.id.editTextCategory)).setText(category);
        ((EditText) dialog.findViewById(R.id.editTextItemName)).setText(item);
        // OK with an empty field shows a toast and keeps the dialog open, as the "Other" test
        // checks.
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        return dialog;
    }

    private String dbRows() {
        DatabaseHelper database = new DatabaseHelper(activity);
        // Ordering by id reads rows in insertion order; each row prints as "id category item cost
        // pay_by;".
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
        // Each total's text begins with ": ", so an empty month reads ": 0 : 0 : 0".
        return text(R.id.totalIncome) + " " + text(R.id.totalExpense) + " " + text(R.id.totalBalance);
    }

    @Test
    public void startShowsThisMonthWithOneEmptyRow() {
        Calendar now = Calendar.getInstance();
        String month = new SimpleDateFormat("MMM").format(now.getTime());
        assertEquals(month + " 01, " + now.get(Calendar.YEAR), text(R.id.fromDate));
        // The range defaults to the current month, from day 01 to its last day, which is between
        // 28 and 31.
        assertEquals(month + " " + now.getActualMaximum(Calendar.DAY_OF_MONTH) + ", " + now.get(Calendar.YEAR), text(R.id.toDate));
        assertEquals(": 0 : 0 : 0", totals());
        // An empty month still shows one row, the blank row for a new entry.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listExpenses)).getAdapter().getCount());
    }

    @Test
    public void completeRowsAreInsertedAndTotalled() {
        addExpense(0, "Income", "Salary", "1,500", "Bank");
        // The cost is stored as the typed text, including the comma in "1,500".
        assertEquals("1 Income Salary 1,500 Bank;", dbRows());
        addExpense(1, "Food", "Groceries", "12.50", "Cash");
        assertEquals("1 Income Salary 1,500 Bank;2 Food Groceries 12.50 Cash;", dbRows());
        // Two saved rows plus the new empty row.
        assertEquals(3, ((ListView) activity.findViewById(R.id.listExpenses)).getAdapter().getCount());
        // Income 1500, expense 12.5, and balance 1500 − 12.5 = 1487.5, grouped with commas.
        assertEquals(": 1,500 : 12.5 : 1,487.5", totals());

        //a row completed at the foot of a full list, where the new empty row is out of view
        DatabaseHelper database = new DatabaseHelper(activity);
        // Twenty food rows costing 1 and dated now are inserted directly; after the restart the
        // list holds 22 saved rows plus the empty one.
        for (int i = 0; i < 20; i++) database.execute("INSERT INTO table_daily_expense (expense_date,category,item,cost,pay_by) VALUES(" + System.currentTimeMillis() + ",'Food','Groceries','1','Cash')");
        database.close();
        activity = Robolectric.setupActivity(MyMoneyActivity.class);
        ListView list = activity.findViewById(R.id.listExpenses);
        // Scrolling to the last adapter position puts the empty row at the bottom of the visible
        // children.
        list.setSelection(list.getCount() - 1);
        idle();
        addExpense(list.getChildCount() - 1, "Income", "Salary", "100", "Bank");
        // Income 1500 + 100 = 1600, expense 12.5 + 20 = 32.5, and balance 1600 − 32.5 = 1567.5.
        assertEquals(": 1,600 : 32.5 : 1,567.5", totals());
    }

    @Test
    public void editingASavedRowUpdatesItAndTheTotals() {
        addExpense(0, "Food", "Groceries", "10", "Cash");
        pick(row(0), R.id.col1, "Transport");
        pick(row(0), R.id.col2, "Bus");
        pick(row(0), R.id.col4, "Card");
        typeCost(row(0), "25");
        // The edits update row 1 in place; no second row is inserted.
        assertEquals("1 Transport Bus 25 Card;", dbRows());
        // Only the 25 expense is left, so the balance is 0 − 25 = -25.
        assertEquals(": 0 : 25 : -25", totals());
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        setDate(row(0).findViewById(R.id.col0), lastMonth);
        DatabaseHelper database = new DatabaseHelper(activity);
        Cursor cursor = database.rawQuery("SELECT expense_date FROM table_daily_expense");
        cursor.moveToFirst();
        Calendar saved = Calendar.getInstance();
        // expense_date is stored as epoch milliseconds, and it must keep the picked month and day.
        saved.setTimeInMillis(cursor.getLong(0));
        cursor.close();
        database.close();
        assertEquals(lastMonth.get(Calendar.MONTH), saved.get(Calendar.MONTH));
        assertEquals(lastMonth.get(Calendar.DAY_OF_MONTH), saved.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void otherValuesAreAddedAndOfferedAfterRestart() {
        addExpense(0, "Food", "Groceries", "10", "Cash");
        Dialog dialog = other(0, R.id.col1, null, "");
        // With both fields empty, OK shows this toast and the dialog stays open.
        assertEquals("Field can not be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextCategory)).setText("Pets");
        ((EditText) dialog.findViewById(R.id.editTextItemName)).setText("Food bowl");
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Choosing "Other" for a saved row's category replaces both its category and its item.
        assertEquals("1 Pets Food bowl 10 Cash;", dbRows());
        // "Other" on the item column needs only the item name, and the category stays Pets.
        other(0, R.id.col2, null, "Vet");
        assertEquals("1 Pets Vet 10 Cash;", dbRows());
        pick(row(1), R.id.col4, "Other");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        idle();
        // Cancelling "Other" on the empty row resets its spinner to "---" instead of leaving
        // "Other" selected.
        assertEquals("---", ((Spinner) row(1).findViewById(R.id.col4)).getSelectedItem());
        other(0, R.id.col4, null, "Wallet");
        assertEquals("1 Pets Vet 10 Wallet;", dbRows());

        activity = Robolectric.setupActivity(MyMoneyActivity.class);
        idle();
        // After a restart, the added values are offered in budgetTab's category, item and pay-by
        // lists.
        assertTrue(activity.budgetTab.categories.contains("Pets"));
        assertTrue(activity.budgetTab.itemsByCategory.get("Pets").contains("Vet"));
        assertTrue(activity.budgetTab.payBys.contains("Wallet"));
    }

    @Test
    public void dateRangeChangesRowsAndTotals() {
        addExpense(0, "Food", "Groceries", "10", "Cash");
        addExpense(1, "Income", "Salary", "100", "Bank");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        setDate(row(0).findViewById(R.id.col0), lastMonth);
        setDate(activity.findViewById(R.id.fromDate), lastMonth);
        assertEquals(3, ((ListView) activity.findViewById(R.id.listExpenses)).getAdapter().getCount());
        // The food row moves to the first of last month; widening fromDate to that day shows both
        // rows plus the empty one.
        assertEquals(": 100 : 10 : 90", totals());
        lastMonth.set(Calendar.DAY_OF_MONTH, lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        setDate(activity.findViewById(R.id.toDate), lastMonth);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listExpenses)).getAdapter().getCount());
        // Ending the range on last month's last day leaves out this month's salary row.
        assertEquals(": 0 : 10 : -10", totals());
    }

    @Test
    public void searchMatchesTheStartOfAFieldWithinItsRange() {
        addExpense(0, "Income", "Salary", "100", "Bank");
        addExpense(1, "Food", "Groceries", "10", "Cash");
        addExpense(2, "Transport", "Gas", "5", "Card");
        activity.findViewById(R.id.btnTab2).performClick();
        EditText search = activity.findViewById(R.id.editTextSearch);
        ListView list = activity.findViewById(R.id.listExpensesSearch);
        search.setText("CA");
        idle();
        // "CA" matches the start of both "Cash" and "Card" regardless of case, giving two rows
        // with expenses of 10 + 5 = 15.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(": 0 : 15 : -15", text(R.id.totalIncomeSearch) + " " + text(R.id.totalExpenseSearch) + " " + text(R.id.totalBalanceSearch));
        Spanned payBy = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.col4)).getText();
        assertEquals("Cash", payBy.toString());
        // The matched prefix gets a StyleSpan that ends at 2, the length of "CA".
        assertEquals(2, payBy.getSpanEnd(payBy.getSpans(0, payBy.length(), StyleSpan.class)[0]));
        search.setText("sal");
        // The count is checked without idling, so the filter is applied as soon as the text
        // changes.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(": 100 : 0 : 100", text(R.id.totalIncomeSearch) + " " + text(R.id.totalExpenseSearch) + " " + text(R.id.totalBalanceSearch));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        setDate(activity.findViewById(R.id.fromDateSearch), nextMonth);
        // Moving the search range's start to next month leaves no matching rows.
        assertEquals(0, list.getAdapter().getCount());
        search.setText("");
        // Clearing the text while no row is in range gives zero totals.
        assertEquals(": 0 : 0 : 0", text(R.id.totalIncomeSearch) + " " + text(R.id.totalExpenseSearch) + " " + text(R.id.totalBalanceSearch));
    }

    @Test
    public void buttonsSwitchTabsOpenTheConverterAndShare() {
        LinearLayout tabs = activity.findViewById(R.id.tabContainer);
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btnTab2).performClick();
            // Each switch makes the chosen tab the container's first child, checked over three
            // round trips.
            assertEquals(R.id.tab2, tabs.getChildAt(0).getId());
            activity.findViewById(R.id.btnTab1).performClick();
            assertEquals(R.id.tab1, tabs.getChildAt(0).getId());
        }
        activity.findViewById(R.id.btnBudget).performClick();
        // From the budget book, this button opens the converter activity.
        assertEquals(CurrencyConversionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("My Money is an exciting"));
    }

    @Test
    public void touchOutsideAFocusedFieldHidesTheKeyboard() {
        EditText cost = row(0).findViewById(R.id.col3);
        cost.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(cost, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(activity).setCurrentFocus(cost); //Robolectric keeps the activity's current focus apart
        // A touch at (1, 1) lands outside the focused cost field; it must clear that focus and
        // hide the soft keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(cost.hasFocus());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
