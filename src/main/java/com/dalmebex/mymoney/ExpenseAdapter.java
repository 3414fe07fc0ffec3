/*
 * Binds an editable list of expense rows to a row layout of date, category, item, cost and pay-by
 * controls, and writes each edit to the table_daily_expense SQLite table. getView inflates or
 * reuses a row, and the bind methods fill each control and attach a listener. Each listener
 * changes the ExpenseItem at its position and then calls saveRow. saveRow inserts a row whose id
 * is -1 once isRowComplete holds and then appends a new ExpenseItem; otherwise it issues an
 * UPDATE, and it refreshes the totals on the activity's budget tab. Choosing "Other" in a spinner
 * records that spinner in activeSpinner and opens an OtherFieldDialog, whose result comes back
 * through onSelected.
 */
package com.dalmebex.mymoney;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmebex.common.AppUtils;
import com.dalmebex.common.ButtonCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExpenseAdapter extends ArrayAdapter<ExpenseItem> implements ButtonCallback {

    /**
     * This is the same list passed to the ArrayAdapter constructor, so items that saveRow appends
     * here appear in the list once the adapter is invalidated.
     */
    private ArrayList<ExpenseItem> expenses;
    private MyMoneyActivity activity;
    /**
     * Holds the spinner where "Other" was last chosen; onSelected moves its selection after the
     * dialog answers, so it must be set before showOtherDialog runs.
     */
    private Spinner activeSpinner;
    private LayoutInflater inflater;
    /**
     * Keeps at most one entry dialog open, because showOtherDialog and onSelected dismiss any
     * dialog that is still showing.
     */
    private OtherFieldDialog otherFieldDialog;

    public ExpenseAdapter(MyMoneyActivity activity, LayoutInflater inflater, int resource, ArrayList<ExpenseItem> expenses) {
        super(activity, resource, expenses);
        this.expenses = expenses;
        this.inflater = inflater;
        this.activity = activity;
        updateTotals();
    }

    /**
     * Builds the label from the "dd-MMM" pattern, with a space and the four-digit year appended.
     * The month text follows the default locale, and a new formatter is created on each call.
     */
    private String formatDate(Calendar date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM");
        return simpleDateFormat.format(date.getTime()) + " " + date.get(Calendar.YEAR);
    }

    /**
     * Sums every row's cost text after removing thousands commas. Rows in "Income" add to income
     * and all other categories add to spent. An empty cost is skipped, and text that won't parse
     * is dropped by the catch. Example: "1,200" as Income and "300" as another category give
     * income 1200, spent 300 and balance 900.
     */
    private void updateTotals() {
        double income = 0, spent = 0;
        for (int i = 0; i < expenses.size(); i++) {
            try {
                if (expenses.get(i).cost.length() > 0) {
                    if (expenses.get(i).category.equals("Income"))
                        income += Double.parseDouble(expenses.get(i).cost.replaceAll(",", ""));
                    else
                        spent += Double.parseDouble(expenses.get(i).cost.replaceAll(",", ""));
                }
            } catch (Exception e) {
            }
        }

        // formatAmount receives the double's string form, such as "900.0", and each label gets a
        // ": " prefix.
        activity.budgetTab.totalIncomeView.setText(": "+AppUtils.getInstance().formatAmount(income + "", null));
        activity.budgetTab.totalExpenseView.setText(": "+AppUtils.getInstance().formatAmount(spent + "", null));
        activity.budgetTab.totalBalanceView.setText(": "+AppUtils.getInstance().formatAmount((income - spent) + "", null));

    }

    private void bindCostField(final EditText costEditText, final int position) {
        // Guards against a position of -1, which would otherwise fail in expenses.get.
        if (position == -1) return;
        costEditText.setText(AppUtils.getInstance().formatAmount(expenses.get(position).cost, null));

        // Save the cost once the field loses focus and its value changed
        costEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The row is saved only when focus leaves the field, for example when
                // MyMoneyActivity.dispatchTouchEvent clears focus. Commas are removed from both
                // sides before comparing, so "1,200" and "1200" count as unchanged. A changed
                // value is stored trimmed, with its commas, which updateTotals removes later.
                if (hasFocus == false) {
                    try {
                        EditText editText = (EditText) v;
                        String insertedAmount = editText.getText().toString().replaceAll(",", "");
                        if (expenses.get(position).cost.replaceAll(",", "").equals(insertedAmount)==false) {
                            expenses.get(position).cost = editText.getText().toString().trim();
                            saveRow(position);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    private void bindCategorySpinner(final Spinner spinner, final int position) {
        // The adapter wraps the shared categories list, so a category that onSelected adds shows
        // up the next time a row is bound.
        spinner.setAdapter(new ArrayAdapter(activity, R.layout.spinner_item, activity.budgetTab.categories));

        // Selects the stored category; if it is not in the list, the spinner keeps its default
        // selection.
        for (int i = 0; i < activity.budgetTab.categories.size(); i++) {
            if (activity.budgetTab.categories.get(i).equals(expenses.get(position).category)) {
                spinner.setSelection(i);
                break;
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int _position, long id) {
                // The handler needs the row view at 114 to reach the sibling item spinner, so it
                // returns when no view is supplied.
                if (view == null)
                    return;
                try {
                    String category = parent.getSelectedItem().toString();
                    // Returns when the selection matches the stored value, so a selection made
                    // during binding does not trigger a save.
                    if (category.equals(expenses.get(position).category)) {
                        return;
                    }
                    // "Other" is not stored; the row changes only when the dialog reports back
                    // through onSelected.
                    if (category.equals("Other")) {
                        activeSpinner = (Spinner) parent;
                        showOtherDialog("category", position);
                    } else {
                        expenses.get(position).category = category;
                        // Reaches the item spinner by going up two parents from the selected view
                        // and taking child 4 of that LinearLayout, so this depends on how the row
                        // layout is nested. The item choices are then rebuilt for the new
                        // category.
                        bindItemSpinner((Spinner) ((LinearLayout) view.getParent().getParent()).getChildAt(4), category, position);
                        saveRow(position);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindItemSpinner(final Spinner spinner, String category, final int position) {
        // The whole binding runs inside a try, so a category with no entry in itemsByCategory
        // leaves the spinner without the new adapter or listener.
        try {
            spinner.setAdapter(new ArrayAdapter(activity, R.layout.spinner_item, activity.budgetTab.itemsByCategory.get(category)));
            for (int i = 0; i < activity.budgetTab.itemsByCategory.get(category).size(); i++) {
                if (activity.budgetTab.itemsByCategory.get(category).get(i).equals(expenses.get(position).item)) {
                    spinner.setSelection(i);
                    break;
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    if (view == null)
                        return;
                    try {
                        String item = parent.getSelectedItem().toString();
                        // A value equal to the stored item is ignored, as in the category
                        // listener.
                        if (item.equals(expenses.get(position).item)) {
                            return;
                        }
                        if (item.equals("Other")) {
                            activeSpinner = (Spinner) parent;
                            showOtherDialog("item", position);
                        } else {
                            expenses.get(position).item = item;
                            saveRow(position);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A click opens a DatePickerDialog set to the stored date. onDateSet changes the stored
     * Calendar in place before comparing, so the old text still on the view decides whether to
     * save.
     */
    private void bindDate(final TextView datePickerTextView, final int position) {
        datePickerTextView.setText(formatDate(expenses.get(position).date));
        datePickerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    final TextView dateView = (TextView) v;
                    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                expenses.get(position).date.set(year,monthOfYear,dayOfMonth);
                                String newDate = formatDate(expenses.get(position).date);

                                if (newDate.equals(dateView.getText()) == false) {
                                    dateView.setText(newDate);
                                    saveRow(position);
                                }
                            } catch (Exception e) {
                            }
                        }
                    };

                    DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateSetListener, expenses.get(position).date.get(Calendar.YEAR),
                            expenses.get(position).date.get(Calendar.MONTH),
                            expenses.get(position).date.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Replaces any dialog that is still showing, then passes this adapter as the callback together
     * with the field type and row position.
     */
    private void showOtherDialog(String type, int position) {
        if (otherFieldDialog != null && otherFieldDialog.isShowing()) {
            otherFieldDialog.dismiss();
            otherFieldDialog = null;
        }
        otherFieldDialog = new OtherFieldDialog(activity, "New Information", this, type, position);
        otherFieldDialog.show();

    }

    /**
     * A row counts as complete only when category, item and pay-by are not the "---" placeholder
     * and cost is not empty. Example: category "Food" with item "---" gives false, so saveRow does
     * not insert it yet.
     */
    private boolean isRowComplete(int position) {


        return expenses.get(position).category.equals("---") == false
                && expenses.get(position).item.equals("---") == false
                && expenses.get(position).cost.length() > 0
                && expenses.get(position).payBy.equals("---") == false;
    }

    /**
     * Receives the String array from OtherFieldDialog: [0] is "ok" or "cancelled", [1] the type,
     * [2] the row position as text, [3] the new value and, for "category", [4] the item. Example:
     * {"ok","category","2","Pets","Food"} sets row 2 to Pets/Food and maps Pets to
     * ["---","Food","Other"].
     */
    @Override
    public void onSelected(Object obj) {
        // A null result skips straight to dismissing the dialog.
        if (obj != null) {
            try {
                String[] otherFields = (String[]) obj;
                if (otherFields[0].equals("ok")) {
                    int position = Integer.parseInt(otherFields[2]);
                    switch (otherFields[1]) {
                        case "category":
                            expenses.get(position).category = otherFields[3];
                            expenses.get(position).item = otherFields[4];
                            activity.budgetTab.categories.add(otherFields[3]);
                            ArrayList<String> list = new ArrayList<>();

                            list.add("---");
                            list.add(otherFields[4]);
                            list.add("Other");

                            activity.budgetTab.itemsByCategory.put(otherFields[3], list);
                            System.out.println(otherFields[3] + ", " + otherFields[4]);
                            break;
                        case "item":
                            expenses.get(position).item = otherFields[3];
                            activity.budgetTab.itemsByCategory.get(expenses.get(position).category).add(otherFields[3]);
                            // The new item is appended last, so size-1 is its index, provided the
                            // active spinner's adapter wraps this same list.
                            activeSpinner.setSelection(activity.budgetTab.itemsByCategory.get(expenses.get(position).category).size() - 1);
                            break;
                        case "payby":
                            expenses.get(position).payBy = otherFields[3];

                            activity.budgetTab.payBys.add(otherFields[3]);
                            // As with items, the new pay-by entry is last in the shared list, so
                            // size-1 selects it.
                            activeSpinner.setSelection(activity.budgetTab.payBys.size() - 1);
                            break;
                    }

                    // Invalidating makes every visible row rebind against the updated lists before
                    // the row is saved.
                    notifyDataSetInvalidated();
                    saveRow(position);
                } else {
                    // Cancelling moves the spinner back to index 0 so that "Other" does not stay
                    // selected.
                    activeSpinner.setSelection(0);
                }
            } catch (Exception e) {
            }
        }

        // Runs for every result. The cancel button has already dismissed itself, so isShowing is
        // false in that case.
        if (otherFieldDialog != null && otherFieldDialog.isShowing()) {
            otherFieldDialog.dismiss();
            otherFieldDialog = null;
        }

    }


    private void bindPayBySpinner(final Spinner spinner, final int position) {
        spinner.setAdapter(new ArrayAdapter(activity, R.layout.spinner_item, activity.budgetTab.payBys));

        // As with categories, an unknown stored value leaves the spinner on its default entry.
        for (int i = 0; i < activity.budgetTab.payBys.size(); i++) {
            if (activity.budgetTab.payBys.get(i).equals(expenses.get(position).payBy)) {
                spinner.setSelection(i);
                break;
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int _position, long id) {
                if (view == null)
                    return;
                try {
                    String payBy = parent.getSelectedItem().toString();
                    // The handler acts only on a real change and, as in the other spinners, opens
                    // the dialog for "Other" instead of storing it.
                    if (expenses.get(position).payBy.equals(payBy) == false) {
                        if (payBy.equals("Other")) {
                            activeSpinner = (Spinner) parent;
                            showOtherDialog("payby", position);
                        } else {
                            expenses.get(position).payBy = payBy;
                            saveRow(position);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    // Escapes single quotes so text values can be placed in SQL string literals
    private String escapeSql(String value) {
        // Null passes through unchanged. Example: "Mom's" becomes "Mom''s".
        return value == null ? null : value.replace("'", "''");
    }

    // Inserts a new row once all fields are filled, otherwise updates the existing row
    private boolean saveRow(int position) {
        try {
            // An id of -1 marks a row that is not stored yet; any other id is the table's primary
            // key.
            if (expenses.get(position).id == -1) {
                if (isRowComplete(position)) {

                    // The date is stored as epoch milliseconds, and the cost is stored as the text
                    // typed, commas included.
                    String sql = "INSERT INTO table_daily_expense (expense_date,category,item,cost,pay_by)" +
                            "VALUES(" + expenses.get(position).date.getTimeInMillis() + ",'"
                            + escapeSql(expenses.get(position).category) + "', '" + escapeSql(expenses.get(position).item) + "','" + escapeSql(expenses.get(position).cost) + "','" +
                            escapeSql(expenses.get(position).payBy) + "')";
                    activity.database.execute(sql);
                    // Reads the new id from sqlite_sequence, which SQLite keeps for AUTOINCREMENT
                    // tables; if several rows match, the last one read wins.
                    Cursor temCursor = activity.database.rawQuery("select seq from sqlite_sequence where name='table_daily_expense'");
                    if (temCursor.moveToFirst()) {
                        do {
                            expenses.get(position).id = temCursor.getInt(0);
                        } while (temCursor.moveToNext());
                    }
                    temCursor.close();
                    // Appends a new ExpenseItem so the list keeps an entry at the end for the next
                    // expense, then refreshes both the view and the totals.
                    expenses.add(new ExpenseItem());
                    notifyDataSetInvalidated();
                    updateTotals();
                    return true;
                }
            } else {
                String sql = "UPDATE table_daily_expense SET expense_date=" + expenses.get(position).date.getTimeInMillis() + "," +
                        "category='" + escapeSql(expenses.get(position).category) + "', item='" + escapeSql(expenses.get(position).item) + "'," +
                        "cost='" + escapeSql(expenses.get(position).cost) + "',pay_by='" + escapeSql(expenses.get(position).payBy) + "' WHERE " +
                        "id=" + expenses.get(position).id;
                activity.database.execute(sql);
            }
            // Reached after an update or after an incomplete new row; totals are refreshed either
            // way.
            activity.database.close();
            updateTotals();
        } catch (Exception e) {

        }
        // Returns true only from the insert path; an update, an incomplete row or an exception all
        // give false.
        return false;
    }

    /**
     * A single field reassigned on every getView call, so it refers only to the row being bound at
     * the moment.
     */
    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // Reuses a recycled row and its tagged holder; only a new row is inflated and searched by
        // id.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.layout_expense_row_editable, null);
            holder = new ViewHolder();
            holder.dateView = rowView.findViewById(R.id.col0);
            holder.categorySpinner = rowView.findViewById(R.id.col1);
            holder.itemSpinner = rowView.findViewById(R.id.col2);
            holder.costEdit = rowView.findViewById(R.id.col3);
            holder.payBySpinner = rowView.findViewById(R.id.col4);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Binding is skipped for a null or empty list or a null item, but the row is still
        // returned.
        if (expenses != null && expenses.size() > 0 && expenses.get(position) != null)
            try {
                bindDate(holder.dateView, position);

                bindCategorySpinner(holder.categorySpinner, position);

                // Depends on bindCategorySpinner running first, because the item list is chosen
                // from the category that call has just selected.
                bindItemSpinner(holder.itemSpinner, holder.categorySpinner.getSelectedItem().toString(), position);

                bindCostField(holder.costEdit, position);

                bindPayBySpinner(holder.payBySpinner, position);


            } catch (Exception e) {

            }
        return rowView;
    }

    /**
     * Caches the five column views (col0 to col4) of a row so that a recycled row avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        TextView dateView;
        Spinner categorySpinner;
        Spinner itemSpinner;
        EditText costEdit;
        Spinner payBySpinner;
    }

}
