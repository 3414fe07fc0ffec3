/*
 * Searches expenses within a date range by the start of their category, item or payment method,
 * lists the matches and shows income, expense and balance totals. The constructor finds the views,
 * sets the range to the whole current month and makes every edit of the search field and every
 * changed date call refreshSearch. refreshSearch runs one query, sums the costs and gives the rows
 * to ExpenseRowAdapter. That adapter reads the search field again as it binds each row, so it
 * bolds the part of each field that matches.
 */
package com.dalmebex.mymoney;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmebex.common.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SearchExpenseView {
	private MyMoneyActivity activity;
	/**
	 * Its trimmed text is both the query prefix and the prefix that is bolded in each row.
	 */
	private EditText searchInput;
	
	/**
	 * Inclusive bounds in epoch milliseconds; the start is at midnight and the end at 23:59:59 of
	 * its day.
	 */
	protected Calendar fromDate;
	protected Calendar toDate;
	
	protected TextView totalIncomeSearchView;
	protected TextView totalExpenseSearchView;
	protected TextView totalBalanceSearchView;
	protected TextView fromDateSearchView;
	protected TextView toDateSearchView;
	protected ListView expenseListView;
	
	public SearchExpenseView(MyMoneyActivity activity){
		this.activity = activity;
		
		totalIncomeSearchView = this.activity.findViewById(R.id.totalIncomeSearch);
		totalExpenseSearchView = this.activity.findViewById(R.id.totalExpenseSearch);
		totalBalanceSearchView = this.activity.findViewById(R.id.totalBalanceSearch);

		fromDateSearchView = this.activity.findViewById(R.id.fromDateSearch);
		toDateSearchView = this.activity.findViewById(R.id.toDateSearch);
		expenseListView = this.activity.findViewById(R.id.listExpensesSearch);
		
		fromDate = Calendar.getInstance();
		fromDate.set(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), 1, 0, 0, 0);
		fromDate.set(Calendar.MILLISECOND, 0);
		toDate = Calendar.getInstance();
		// getActualMaximum gives the current month's real last day, 28 to 31.
		toDate.set(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
		
		fromDateSearchView.setText(AppUtils.getInstance().formatDate(fromDate, "MMM dd")+", " + fromDate.get(Calendar.YEAR) );
		toDateSearchView.setText(AppUtils.getInstance().formatDate(toDate, "MMM dd")+", " + toDate.get(Calendar.YEAR));
		
		searchInput = this.activity.findViewById(R.id.editTextSearch);
		// afterTextChanged runs after every edit, so each keystroke runs a new query and rebuilds
		// the adapter.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// refresh table
				refreshSearch();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		fromDateSearchView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try{
					final TextView textView = (TextView)view;
					
					new DatePickerDialog(SearchExpenseView.this.activity
						   ,new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									try{
										fromDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
										fromDate.set(Calendar.MILLISECOND, 0);
										String text = AppUtils.getInstance().formatDate(fromDate, "MMM dd")+", " + fromDate.get(Calendar.YEAR);
										// Refreshes only when the shown date text changes; picking
										// the same date again does nothing.
										if(!text.equals(textView.getText())){
											textView.setText(text);
											refreshSearch();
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
		
		toDateSearchView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try{
					final TextView textView = (TextView)view;
					
					new DatePickerDialog(SearchExpenseView.this.activity
						   ,new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									try{
										// End of the chosen day, so entries made late that day
										// still match.
										toDate.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
										String text = AppUtils.getInstance().formatDate(toDate, "MMM dd")+", " + toDate.get(Calendar.YEAR);
										if(!text.equals(textView.getText())){
											textView.setText(text);
											refreshSearch();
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
	 * With an empty or blank search, no query is run and the list is cleared with all totals at
	 * zero.
	 */
	protected void refreshSearch() {
		String searchText = searchInput.getText().toString().trim();
		ArrayList<ExpenseItem> items = new ArrayList<ExpenseItem>();
		
		double totalIncome = 0;
		double totalExpense = 0;
		
		if (searchText.length() > 0) {
			// quotes are doubled so the search text stays inside the SQL literals
			String escapedText = searchText.replace("'", "''");
			// Each field matches when it begins with the search text, for example "gro" matches an
			// item "Groceries". SQLite's LIKE ignores case for ASCII letters.
			String q = "SELECT * FROM table_daily_expense "
					+ " WHERE expense_date>="+ fromDate.getTimeInMillis() +" AND expense_date<=" + toDate.getTimeInMillis() 
					+ " AND (category LIKE '" + escapedText + "%'"
					+ " OR item LIKE '" + escapedText + "%'"
					+ " OR pay_by LIKE '" + escapedText + "%') ";
					q += " ORDER BY id";
					
			System.out.println(q);
			try {
				Cursor cursor = activity.database.rawQuery(q);
				if (cursor.moveToFirst()) {
					do {
						ExpenseItem ei = new ExpenseItem();
						ei.id = cursor.getInt(0);
						ei.date = Calendar.getInstance();
						ei.date.setTimeInMillis(cursor.getLong(1));
						ei.category = cursor.getString(2);
						ei.item = cursor.getString(3);
						ei.cost = cursor.getString(4);
						ei.payBy = cursor.getString(5);
						items.add(ei);

						// Costs are stored as text that may hold thousands separators; "1,250.50"
						// parses as 1250.5. A cost that fails to parse stays out of the totals,
						// but its row is still listed.
						try{
							if (ei.cost.length() > 0) {
								// Only the exact category "Income" adds to income; every other
								// category counts as expense.
								if (ei.category.equals("Income")) {
									totalIncome += Double.parseDouble(ei.cost.replaceAll(",", ""));
								} else {
									totalExpense += Double.parseDouble(ei.cost.replaceAll(",", ""));
								}
							}
						}catch (Exception e) {
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				this.activity.database.close();
			} catch (Exception e) {
			}
		}
		
        
        ExpenseRowAdapter adapter = new ExpenseRowAdapter(
          this.activity,  
          (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
          R.layout.layout_expense_row, 
          items
        );
		expenseListView.setAdapter( adapter );
		
		
		// Balance is income minus expense; for example 1500 income and 400 expense shows 1100.
		totalIncomeSearchView.setText(": " + AppUtils.getInstance().formatAmount(totalIncome + "", null));
		totalExpenseSearchView.setText(": " + AppUtils.getInstance().formatAmount(totalExpense + "", null));
		totalBalanceSearchView.setText(": " + AppUtils.getInstance().formatAmount( (totalIncome - totalExpense) + "", null));
		
	}
	
	/**
	 * Binds search results to read-only rows of layout_expense_row with five columns: date,
	 * category, item, amount and payment.
	 */
	class ExpenseRowAdapter extends ArrayAdapter<ExpenseItem> {
	    private LayoutInflater inflater;
	    private ArrayList<ExpenseItem> expenses;
	    /**
	     * Reassigned on every getView call and used only for the row being bound in that call.
	     */
	    private ViewHolder viewHolder;
	    private MyMoneyActivity activity;
	    
	    private class ViewHolder {
	    	TextView dateView;
	    	TextView categoryView;
	    	TextView itemView;
	    	TextView amountView;
	    	TextView payByView;
	    }

	    public ExpenseRowAdapter(
	          MyMoneyActivity _activity,
	          LayoutInflater _inflater,
	          int textViewResourceId,
	          ArrayList<ExpenseItem> _items
	        ) {
	        super(_activity, textViewResourceId, _items);
	        this.expenses = _items;
	        this.inflater = _inflater;
	        this.activity = _activity;
	     }
	    
	    // Bolds the leading part of the text that matches the prefix, ignoring case
	    private Spanned highlightPrefix(String text, String prefix) {
	        String htmlText;       
	        if(text.toLowerCase().startsWith(prefix.toLowerCase())) {
	            htmlText = "<b>"+TextUtils.htmlEncode(text.substring(0, prefix.length()))+"</b>"+TextUtils.htmlEncode(text.substring(prefix.length()));      
	         }else {
	             htmlText = TextUtils.htmlEncode(text);
	         }
	        return Html.fromHtml(htmlText);
	    }

	    private String formatDate(Calendar dtObj){
	    	// Gives a two-digit day and a month abbreviation joined by a hyphen, then a space and
	    	// the year.
	    	return new SimpleDateFormat("dd-MMM").format(dtObj.getTime()) + " " + dtObj.get(Calendar.YEAR);
	    }

	    @Override
	    public View getView(int position, View visibleView, ViewGroup parent) {
	      View currentView = visibleView;

	      // A new row caches its five TextViews in a ViewHolder on the view's tag, so a recycled
	      // row skips the findViewById lookups.
	      if (visibleView == null) {
	    	  currentView = this.inflater.inflate(R.layout.layout_expense_row, null);
	    	  
	    	  viewHolder = new ViewHolder();
	    	  viewHolder.dateView = currentView.findViewById(R.id.col0);	    	  
	    	  viewHolder.categoryView = currentView.findViewById(R.id.col1);
	    	  viewHolder.itemView = currentView.findViewById(R.id.col2);
	    	  viewHolder.amountView = currentView.findViewById(R.id.col3);
	    	  viewHolder.payByView = currentView.findViewById(R.id.col4);

	    	  currentView.setTag( viewHolder );
	      }else{
	    	  viewHolder = (ViewHolder) currentView.getTag();
	      }

	      if( expenses.size() > 0 && expenses.get(position) != null ) {
	        try{
		        // The current input is read at bind time, so the bold part follows what is typed
		        // now.
		        String searchText = searchInput.getText().toString().trim();
	        
		        viewHolder.dateView.setText( formatDate(expenses.get(position).date) );
		        viewHolder.categoryView.setText( highlightPrefix(expenses.get(position).category, searchText) );
		        viewHolder.itemView.setText( highlightPrefix(expenses.get(position).item, searchText) );
		        // Cost is passed as stored text, and a null second argument is used for every
		        // amount shown here.
		        viewHolder.amountView.setText( AppUtils.getInstance().formatAmount(expenses.get(position).cost, null) );
		        viewHolder.payByView.setText( highlightPrefix(expenses.get(position).payBy, searchText) );	
	        }catch(Exception e){
	        	
	        }
	      }
	      return currentView;
	    }

	  }
}
