/*
 * Shows each saved currency conversion as a list row with both flags, the currency names, the rate
 * and its time, and an editable amount whose converted value updates as the user types. getView
 * binds a row and attaches a fresh ConversionAmountWatcher for that row's position. The watcher
 * recomputes the target amount, regroups the typed text and writes the new amount back to the
 * row's SAVED_CONVERSION preference. The remove button stores its row position in selectedPosition
 * and asks a Yes/No question through AppUtils.showDialog, passing this adapter as the callback.
 * onSelected then deletes that preference and the list entry, so it depends on selectedPosition
 * having been set by the click first.
 */
package com.dalmebex.currencyconverter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmebex.common.AppUtils;
import com.dalmebex.common.ButtonCallback;
import com.dalmebex.mymoney.R;

import java.io.InputStream;
import java.util.ArrayList;

public class ConversionListAdapter extends ArrayAdapter<Conversion> implements ButtonCallback
{
	/**
	 * Holder of the row most recently bound; getView reassigns it on every call, so it only
	 * describes the current row inside that call.
	 */
	private ViewHolder holder;
	/**
	 * Backing list shared with the ArrayAdapter superclass; the watchers and the remove flow index
	 * into it by row position.
	 */
	private ArrayList<Conversion> conversions;
	private String logTag="@ConversionListAdapter";
	private CurrencyConversionActivity activity;
	private LayoutInflater inflater;
	/**
	 * Row picked by the last remove-button click; stays -1 until a click happens.
	 */
	private int selectedPosition=-1;


	public ConversionListAdapter( CurrencyConversionActivity activity, LayoutInflater inflater, ArrayList<Conversion> conversions )
	{
		super( activity, R.layout.row_converter_item, conversions );
		this.conversions=conversions;
		this.activity=activity;
		this.inflater=inflater;
	}

	@Override
	public void onSelected( Object result )
	{
		// Only a "Yes" answer removes anything. The preference is cleared (mode 1, null value)
		// before the entry is removed, because its key is read from that entry.
		if( result.toString().equals( "Yes" ) )
		{
			AppUtils.getInstance().savePref( activity, 1, "SAVED_CONVERSION:"+conversions.get( selectedPosition ).pairKey , null );
			conversions.remove( selectedPosition );
			// Invalidating makes the list bind its rows again, so the view ids and watchers pick
			// up the positions shifted by the removal.
			notifyDataSetInvalidated();
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView( final int position, View convertView,ViewGroup parent )
	{

		// A recycled view already carries its ViewHolder as a tag, so the id lookups run only when
		// a row is first inflated.
		if( convertView == null )
		{
			convertView = inflater.inflate( R.layout.row_converter_item, null );
			holder = new ViewHolder();
			holder.flagFrom = convertView.findViewById( R.id.flag1 );
			holder.flagTo = convertView.findViewById( R.id.flag2 );
			holder.removeButton=convertView.findViewById( R.id.btnRemove );
			holder.fromName = convertView.findViewById( R.id.currencyName1 );
			holder.toName = convertView.findViewById( R.id.currencyName2 );
			holder.rateText = convertView.findViewById( R.id.rateAt );
			holder.rateTimeText = convertView.findViewById( R.id.rateTime );
			holder.fromValue = convertView.findViewById( R.id.currencyValue1 );
			holder.toValue = convertView.findViewById( R.id.currencyValue2 );

			convertView.setTag( holder );
		}
		else
		{
			// view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		if( conversions.size() > 0 ) 
		{
			try
			{
				Conversion c=conversions.get( position );
				try
				{
					// Flag images are read from assets named after each currency's flag field. A
					// missing file is swallowed here, so the text fields below are still filled.
					InputStream in = activity.getAssets().open( "flags/"+c.from.flag+".png" );
					Drawable d = Drawable.createFromStream( in, null );
					in.close();
					holder.flagFrom.setImageDrawable( d );
					in = activity.getAssets().open( "flags/"+c.to.flag+".png" );
					d = Drawable.createFromStream( in, null );
					in.close();
					holder.flagTo.setImageDrawable( d );
				}
				catch( Exception e )
				{
				}

				AppUtils.getInstance().log( logTag+"-getView()", c.amount+"" );


				holder.fromName.setText( c.from.code+" - "+c.from.name );
				holder.toName.setText( c.to.code+" - "+c.to.name );
				holder.rateTimeText.setText( AppUtils.getInstance().formatDate( c.timestamp ) );
				String header="1 "+c.from.code+" = "+AppUtils.getInstance().formatNumber( c.rate+"", "#,###,###.###" )+" "+c.to.code;
				holder.rateText.setText( header );
				holder.fromValue.removeTextChangedListener( holder.amountWatcher ); // the watcher of the row this view showed before
				// The old watcher has to be gone before these setText calls; otherwise filling the
				// field for this row would fire the previous row's watcher and save this amount
				// under that row's key.
				holder.fromValue.setText( AppUtils.getInstance().formatNumber( c.amount+"", "#,###,###.###" ) );
				// The target is the stored amount times the rate, e.g. amount 100 at rate 0.85
				// shows 85.
				holder.toValue.setText( AppUtils.getInstance().formatNumber( (c.amount * c.rate)+"", "#,###,###.###" ) );
				
				// The row position is stored as the button's id, so the click listener can read
				// which row was clicked from v.getId().
				holder.removeButton.setId( position );
				convertView.setId( position );

				holder.removeButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick( View v )
					{
						try
						{
							selectedPosition=v.getId();
							AppUtils.getInstance().showDialog( activity, "Warning", "Do you want to remove "+conversions.get( selectedPosition ).pairKey.replace( "/", " to " )+" conversion ?", new String[]{"No","Yes"},ConversionListAdapter.this );
						}
						catch( Exception e )
						{
						}
					}
				});

				// A new watcher is made on each bind because the position it holds must match the
				// row now shown. It is attached only after the fields are filled, so filling them
				// does not trigger it.
				holder.amountWatcher=new ConversionAmountWatcher( holder.fromValue, holder.toValue, position );
				holder.fromValue.addTextChangedListener( holder.amountWatcher );
			}
			catch( Exception e ){}
		}

		return convertView;
	}




	/**
	 * Keeps one row's target field and saved preference in step with the typed amount, and
	 * regroups the typed digits without losing the cursor.
	 */
	class ConversionAmountWatcher implements TextWatcher
	{
		private EditText fromField;
		private EditText toField;
		private int position; 

		public ConversionAmountWatcher( EditText fromField, EditText toField, int position )
		{
			this.fromField=fromField;
			this.toField=toField;
			this.position=position;
		}

		public void onTextChanged( CharSequence s, int start, int before, int count ) 
		{

			try
			{
				Conversion c=conversions.get( position );
				double value=0;
				try
				{
					// Grouping commas are stripped before parsing; text that still fails to parse,
					// such as an empty field, counts as 0, so the target shows 0.
					value=Double.parseDouble( s.toString().replace( ",", "" ) );
				}
				catch( Exception e ){}

				toField.setText( AppUtils.getInstance().formatNumber( (value * c.rate)+"", "#,###,###.###" ) );
				AppUtils.getInstance().log( logTag+"-onTextChanged()", c.pairKey+"::"+s.toString() );
				// The value is stored as rate;millis;typed text, the three fields that refreshList
				// splits on ';'.
				AppUtils.getInstance().savePref( activity, 0, "SAVED_CONVERSION:"+c.pairKey, c.rate+";"+c.timestamp.getTimeInMillis()+";"+s.toString() );
			}
			catch( Exception e ){}
		}

		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
		public void afterTextChanged( Editable s )
		{
			// A '.' just typed before the cursor is left alone, so regrouping does not run while
			// the fraction is still being entered. A cursor at 0 throws on charAt(-1), which is
			// caught, and formatting goes ahead.
			int cursorPos=fromField.getSelectionStart();
			
			try
			{
				char ch=s.toString().charAt( cursorPos-1 );
				if( ch == '.' )
				{
					return;
				}
			}
			catch( Exception e ){}

			// The watcher detaches itself because setting the formatted text would otherwise call
			// afterTextChanged again and recurse.
			fromField.removeTextChangedListener( this );

			String formattedNumber= AppUtils.getInstance().formatNumber( s.toString(), "#,###,###.###" );
			int c=cursorPos;
			// A cursor in the middle shifts by the change in length. For example, in "123|45"
			// (cursor 3) the text becomes "12,345", one character longer, so the cursor moves to 4
			// and stays after the '3'. A cursor at the end goes to the end of the new text, and a
			// cursor at 0 stays at 0.
			if( cursorPos > 0 && cursorPos < s.toString().length() )
			{
				c = cursorPos + ( formattedNumber.length()-s.toString().length() ) ;
			}
			else if( cursorPos > 0 )
			{
				c=formattedNumber.length();
			}
			fromField.setText( formattedNumber );

			try
			{
				// An out-of-range position makes setSelection throw, and the cursor is then put at
				// the end instead.
				fromField.setSelection( c );
			}
			catch( Exception e )
			{
				fromField.setSelection( formattedNumber.length());
			}

			// Re-attached only after the text and cursor are final, so later keystrokes are
			// handled again.
			fromField.addTextChangedListener( this );


		}
	}

	// View lookup cache
	private class ViewHolder {
		ImageView flagFrom;
		ImageView flagTo;
		LinearLayout removeButton;
		TextView fromName;
		TextView toName;
		TextView rateText;
		TextView rateTimeText;
		EditText fromValue;
		EditText toValue;
		ConversionAmountWatcher amountWatcher;
	}
}
