/*
 * Shows expenses for a date range in an editable list and builds the category, item and payment
 * choices that the list rows can offer. The constructor finds the range labels and list in the
 * activity layout, sets the range to the whole current month and fills the choice lists from fixed
 * values plus the distinct values already stored in table_daily_expense. Each date label opens a
 * picker, and a changed date updates fromDate or toDate, relabels the view and calls
 * refreshExpenses. refreshExpenses loads the rows in the range, adds one blank row after them,
 * gives them all to an ExpenseAdapter and scrolls toward the end.
 */
package com.dalmebex.mymoney;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmebex.common.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DailyExpenseView {
	private MyMoneyActivity activity;
	
	/**
	 * Built in this order: "---", the fixed category names, any custom names found in the table,
	 * then "Other" last, so the first eight positions line up with the rows of staticItems in
	 * loadFilterOptions.
	 */
	protected ArrayList<String> categories = new ArrayList<String>();
	protected ArrayList<String> payBys = new ArrayList<String>();
	/**
	 * Keyed by each entry in categories; each value starts with "---" and, for every key but
	 * "---", ends with "Other".
	 */
	protected HashMap<String, ArrayList<String>> itemsByCategory = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Both bounds are inclusive and are compared as epoch milliseconds against expense_date.
	 */
	protected Calendar fromDate;
	protected Calendar toDate;
	
	protected TextView totalIncomeView;
	protected TextView totalExpenseView;
	protected TextView totalBalanceView;
	protected TextView fromDateView;
	protected TextView toDateView;
	protected ListView expenseListView;

	public DailyExpenseView(MyMoneyActivity activity){
		this.activity = activity;
		
		totalIncomeView = this.activity.findViewById(R.id.totalIncome);
		totalExpenseView = this.activity.findViewById(R.id.totalExpense);
		totalBalanceView = this.activity.findViewById(R.id.totalBalance);
		fromDateView = this.activity.findViewById(R.id.fromDate);
		toDateView = this.activity.findViewById(R.id.toDate);
		expenseListView = this.activity.findViewById(R.id.listExpenses);
		
		fromDate = Calendar.getInstance();
		// Moves to day 1 of the current month at 00:00:00; for example, any day of a month becomes
		// that month's first midnight.
		fromDate.set(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), 1, 0, 0, 0);
		fromDate.set(Calendar.MILLISECOND, 0);
		toDate = Calendar.getInstance();
		// getActualMaximum gives the real length of the current month (28 to 31), so the range
		// runs to that month's last day at 23:59:59.
		toDate.set(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
		
		// The label reads as a month abbreviation and day, a comma, then the four-digit year.
		fromDateView.setText(AppUtils.getInstance().formatDate(fromDate, "MMM dd")+", " + fromDate.get(Calendar.YEAR) );
		toDateView.setText(AppUtils.getInstance().formatDate(toDate, "MMM dd")+", " + toDate.get(Calendar.YEAR));
		
		loadFilterOptions();
		
		fromDateView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try{
					// Captured as final so the date callback can compare with and update this same
					// label.
					final TextView textView = (TextView)view;
					
					new DatePickerDialog(DailyExpenseView.this.activity
						   ,new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									try{
										// A picked start date is moved to the start of that day so
										// entries made from midnight onward fall inside the range.
										fromDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
										fromDate.set(Calendar.MILLISECOND, 0);
										String text = AppUtils.getInstance().formatDate(fromDate, "MMM dd")+", " + fromDate.get(Calendar.YEAR);
										
										// Comparing the formatted text means picking the date
										// already shown causes no query.
										if(!text.equals(textView.getText())){
											textView.setText(text);
											refreshExpenses();
										}
									} catch (Exception e) {
									}
								}
						    }
						   ,fromDate.get(Calendar.YEAR),
						    fromDate.get(Calendar.MONTH),
						    fromDate.get(Calendar.DAY_OF_MONTH)
						).show();
				} catch (Exception e) {
				}
			}
		});
		
		toDateView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try{
					final TextView textView = (TextView)view;
					
					new DatePickerDialog(DailyExpenseView.this.activity
						   ,new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									try{
										// A picked end date is moved to the last second of that
										// day so the whole day is included.
										toDate.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
										String text = AppUtils.getInstance().formatDate(toDate, "MMM dd")+", " + toDate.get(Calendar.YEAR);
										
										if(!text.equals(textView.getText())){
											textView.setText(text);
											refreshExpenses();
										}
									} catch (Exception e) {
									}
								}
						    }
						   ,toDate.get(Calendar.YEAR),
						    toDate.get(Calendar.MONTH),
						    toDate.get(Calendar.DAY_OF_MONTH)
						).show();
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	/**
	 * Fills categories, itemsByCategory and payBys. Lookup failures are ignored, so each list
	 * still gets its fixed values and its trailing "Other".
	 */
	private void loadFilterOptions(){
		String[] staticCategories = {"---","Income","Food","Housing","Personal","Transport","Health","Regular"};
		for(int i=0; i< staticCategories.length; i++){
			categories.add(staticCategories[i]);
		}
		try{
			// Fixed names and "Other" are excluded here because they are already added, or are
			// added at the end.
			Cursor cursor = activity.database.rawQuery("SELECT DISTINCT category FROM table_daily_expense WHERE category NOT IN ('Income', 'Food', 'Housing', 'Regular', 'Personal', 'Transport', 'Other', '---')");
			if (cursor.moveToFirst()) {
				do {
					// The duplicate check uses the trimmed value, but the value is stored as read.
					if (!categories.contains(cursor.getString(0).trim()) ){
						categories.add(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		}
		categories.add("Other");
		
		String[][] staticItems = {
					 {"---"},
					 {"---","Salary"},
					 {"---","Groceries","Restaurant"},
					 {"---","Rent","Electric","Water","Gas","Heating", "Telephone","Cable TV", "Repairs"},
					 {"---","Clothing","Shoes","Laundry","Recreation","Travel"},
					 {"---","Gas","Bus","Taxi","Train","Parking"},
					 {"---","Insurance","Doctor","Medicine"},
					 {"---","Gifts","Charity","Savings"}
					};
		
		
		// Index i pairs categories.get(i) with staticItems[i]; for example i = 2 is "Food" with
		// {"---","Groceries","Restaurant"}. Custom categories from position 8 on get only table
		// items and "Other".
		for(int i=0; i< categories.size(); i++){
			ArrayList<String> staticItemList = new ArrayList<String>();
			String q = "";
			
			if( i < staticItems.length ){
				for(int j = 0; j< staticItems[i].length; j++){				
					staticItemList.add( staticItems[i][j] );
					// Builds a list with a leading comma, such as
					// ",'---','Groceries','Restaurant'" for Food; substring(1) later drops that
					// first comma.
					q += ",'"+staticItems[i][j]+"'";
				}
			}
			
			try{
				// When there are no fixed items, the category condition is appended directly after
				// WHERE.
				String query = "SELECT DISTINCT item FROM table_daily_expense "+ " WHERE ";
				if(q.length()>0){
					query = "SELECT DISTINCT item FROM table_daily_expense  WHERE  item NOT IN ("+q.substring(1)+") AND "; 
				}
				// quotes in category names are doubled so they stay inside the SQL literal
				String itemQuery = query + "category='"+ categories.get(i).replace("'", "''") +"'";
				
				Cursor cursor = activity.database.rawQuery(itemQuery);
				if (cursor.moveToFirst()) {
					do {
						if( !staticItemList.contains( cursor.getString(0).trim() ) ){
							staticItemList.add( cursor.getString(0) );
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
			}
			// Index 0 is the "---" placeholder, which gets no "Other" item.
			if( i > 0){
				staticItemList.add("Other");
			}
			itemsByCategory.put(categories.get(i), staticItemList);
		}
		
		String[] staticPayBys = {"---","Bank","Card","Cash"};
		for(int i = 0; i< staticPayBys.length; i++){
			payBys.add(staticPayBys[i]);
		}
		try{
			Cursor cursor = activity.database.rawQuery("SELECT DISTINCT pay_by FROM table_daily_expense " +
					"WHERE pay_by NOT IN ('Bank', 'Card', 'Cash',  'Other', '---')");
			if (cursor.moveToFirst()) {
				do {
					if (!payBys.contains(cursor.getString(0).trim())) {
						payBys.add(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		}
		payBys.add("Other");
		
		// Closes the database after the three lookups above.
		activity.database.close();
	}
	
	/**
	 * Reloads the list for the current fromDate and toDate, ordered by id.
	 */
	protected void refreshExpenses(){
		ArrayList<ExpenseItem> items = new ArrayList<ExpenseItem>();
		
		String q = "SELECT * FROM table_daily_expense "+
					" WHERE expense_date>="+ fromDate.getTimeInMillis() +" AND expense_date<=" + toDate.getTimeInMillis() + " ORDER BY id";
		
		if (q.length() > 0) {
			try {
				Cursor cursor = activity.database.rawQuery(q);
				if (cursor.moveToFirst()) {
					do {
						ExpenseItem ei = new ExpenseItem();
						// Columns are read by position from SELECT *, so this relies on the
						// table's column order: id, date in milliseconds, category, item, cost,
						// pay_by.
						ei.id = cursor.getInt(0);
						ei.date = Calendar.getInstance();
						ei.date.setTimeInMillis(cursor.getLong(1));
						ei.category = cursor.getString(2);
						ei.item = cursor.getString(3);
						ei.cost = cursor.getString(4);
						ei.payBy = cursor.getString(5);
						items.add(ei);
					} while (cursor.moveToNext());
				}
				cursor.close();
				this.activity.database.close();
			} catch (Exception e) {
			}
			
			// empty row at the end for entering a new expense
			ExpenseItem eil = new ExpenseItem();
			// The blank row is added even when the query fails or finds nothing, so the list
			// always has at least one row.
			items.add(eil);
	        
	        ExpenseAdapter adapter = new ExpenseAdapter(
			          this.activity,
			          (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
			          R.layout.layout_expense_row_editable, 
			          items
			        );
			expenseListView.setAdapter( adapter );
			
			// One second after binding, scrolls toward the last row, which is the blank entry row.
			expenseListView.postDelayed(new Runnable(){
           	 	 @Override 
                 public void run() {
           	 		expenseListView.smoothScrollToPosition( expenseListView.getCount()+1 );
               	}
               }, 1000);
		}
	}

}
