/*
 * Runs the converter screen: two currency spinners and an amount field show a live conversion, and
 * a list below shows the saved conversions. Rates are cached as CONVERSION_RATE:FROM/TO
 * preferences and fetched from a remote rate service when missing. fetchRates reads the response
 * on a background AsyncTask and hands it to handleResponse on the UI thread, tagged "CURRENT" for
 * the spinner pair or "REFRESH" for bulk updates. Saved conversions are SAVED_CONVERSION:FROM/TO
 * preferences holding rate;millis;amount, and refreshList rebuilds the list from them. onCreate
 * has to find the fields before setupSpinners runs, because selecting a spinner item calls
 * updateRate, which reads them.
 */
package com.dalmebex.currencyconverter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmebex.database.DatabaseHelper;
import com.dalmebex.common.AdManager;
import com.dalmebex.common.AppConfig;
import com.dalmebex.common.AppUtils;
import com.dalmebex.common.ButtonCallback;
import com.dalmebex.mymoney.MyMoneyActivity;
import com.dalmebex.mymoney.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyConversionActivity extends Activity implements AdapterView.OnItemSelectedListener, ButtonCallback
{
	private Spinner fromSpinner;
	private Spinner toSpinner;
	private EditText amountEdit;
	private EditText resultEdit;
	private TextView rateText;
	private TextView rateTimeText;

	/**
	 * Every currency loaded by setupSpinners; both spinners and refreshList use this same list.
	 */
	private ArrayList<Currency> currencies;
	/**
	 * Rate shown for the spinner pair; null until a rate is cached or fetched, and Save does
	 * nothing while it is null.
	 */
	private Conversion currentConversion=null;
	private String logTag="CurrecyConversionActivity";

	/**
	 * Shared by the four action buttons. When AppConfig.active is set, the button id is passed to
	 * AdManager.showInterstitial; otherwise onSelected handles it at once, as a string.
	 */
	final View.OnClickListener clickListener= new View.OnClickListener()
	{
		public void onClick( View v )
		{
			if( AppConfig.active )
			{
				AdManager.getInstance().showInterstitial( CurrencyConversionActivity.this, v.getId(), 100 );
			}
			else
			{
				onSelected( String.valueOf( v.getId() ) );
			}
		}
	};


	/**
	 * Builds and shows the conversion for a pair from a cached "rate;millis" preference. For
	 * example, amount "1,000" with rate 0.85 shows 1000 × 0.85 = 850 in the result field. A
	 * preference lacking either field throws here, and updateRate's catch swallows it.
	 */
	private Conversion createConversion( Currency from, Currency to, String pref )
	{
		Conversion cv=new Conversion();
		cv.from=from;
		cv.to=to;
		cv.pairKey=from.code+"/"+to.code;
		String[] comps=pref.split( ";" );
		cv.rate=Double.parseDouble( comps[0] );
		cv.timestamp=Calendar.getInstance();
		cv.timestamp.setTimeInMillis( Long.parseLong( comps[1] ) );

		Double val=0.0;
		try
		{
			// An empty or unparsable amount counts as 0.
			val=Double.parseDouble( amountEdit.getText().toString().trim().replace( ",", "" ) );
		}
		catch( Exception e ){}
		resultEdit.setText( AppUtils.getInstance().formatNumber( (val * cv.rate)+"", "#,###,###.###" ) );
		String header="1 "+from.code+" = "+AppUtils.getInstance().formatNumber( cv.rate+"", "#,###,###.###" )+" "+to.code;
		String subHeader=AppUtils.getInstance().formatDate( cv.timestamp );
		rateText.setText( header);
		rateTimeText.setText( subHeader );

		return cv;
	}

	/**
	 * Quotes and braces are stripped and the rest is split on ":val:". For example, a name joined
	 * to {"val":1.1} becomes "NAME:val:1.1", with the part before it as the key. Only rate,
	 * pairKey and timestamp are filled, and the timestamp is the time of parsing. Each parsed rate
	 * is also cached under CONVERSION_RATE, so updateRate can later skip the network.
	 */
	private Conversion parseConversion( String result )
	{
		String[] comps=result.replace( "\"","" ).replace( "{","" ).replace( "}","" ).split( ":val:" );
		Conversion cv=new Conversion();
		cv.rate=Double.parseDouble( comps[1] );
		cv.pairKey=comps[0].replace( "_","/" );
		cv.timestamp=Calendar.getInstance();
		AppUtils.getInstance().savePref( this, 0, "CONVERSION_RATE:"+cv.pairKey, cv.rate+";"+cv.timestamp.getTimeInMillis() );
		return cv;
	}
	/**
	 * Reads the whole response as ISO-8859-1 lines joined with newlines. Any failure passes null
	 * on, and handleResponse's outer catch then ends without changes.
	 */
	private void fetchRates( final String address, final String id )
	{
		AppUtils.getInstance().log( logTag+"-loadInfoFromRemote()", address );			
		new AsyncTask<Void, Void, String>(){
			protected String doInBackground(Void... args){
				String result=null;
				try
				{
					URL url = new URL( address );
					AppUtils.getInstance().log( logTag, url.toString() );
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					InputStream in = conn.getInputStream();
					BufferedReader reader =new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line;
					while((line=reader.readLine())!=null)
					{
						sb.append(line+"\n");
					}
					in.close();
					result=sb.toString();
				}
				catch( Exception e )
				{
				}
				return result;
			}
			protected void onPostExecute(String result){
				deliver( result );
			}
			protected void deliver( String result )
			{
				handleResponse( result, id );
			}
		}.execute(null,null,null);	
	}

	private void setupListeners()
	{
		// Every keystroke recomputes the conversion through updateRate, which uses the cached rate
		// when there is one.
		amountEdit.addTextChangedListener( new TextWatcher()
		{
			public void onTextChanged( CharSequence s, int start, int before, int count ) 
			{
				updateRate();
			}

			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

			// Same regrouping as the list rows' watcher: a just-typed '.' is kept, the listener
			// detaches while the formatted text is set, and the cursor is shifted by the change in
			// length. Because of the detach, the formatted text does not call updateRate again.
			public void afterTextChanged( Editable s )
			{
				int cursorPos=amountEdit.getSelectionStart();

				try
				{
					char ch=s.toString().charAt( cursorPos-1 );
					if( ch == '.' )
					{
						return;
					}
				}
				catch( Exception e ){}

				amountEdit.removeTextChangedListener( this );

				String formattedNumber= AppUtils.getInstance().formatNumber( s.toString(), "#,###,###.###" );
				int c=cursorPos;
				if( cursorPos > 0 && cursorPos < s.toString().length() )
				{
					c = cursorPos + ( formattedNumber.length()-s.toString().length() ) ;
				}
				else if( cursorPos > 0 )
				{
					c=formattedNumber.length();
				}
				amountEdit.setText( formattedNumber );

				try
				{
					amountEdit.setSelection( c );
				}
				catch( Exception e )
				{
					amountEdit.setSelection( formattedNumber.length());
				}

				amountEdit.addTextChangedListener( this );
			}
		});

		// All four buttons share one listener, and onSelected tells them apart by view id.
		findViewById( R.id.btnSave ).setOnClickListener( clickListener );
		findViewById( R.id.btnRefresh ).setOnClickListener( clickListener );
		findViewById( R.id.btnBudget ).setOnClickListener( clickListener );
		findViewById( R.id.btnShare ).setOnClickListener( clickListener );
	}


	/**
	 * A CURRENT response replaces the shown conversion. Any other response is a JSON map of
	 * several pairs, and each pair is cached, may replace the shown pair, and updates the saved
	 * entries for the pair and its reverse when they are older. The list is rebuilt once, after
	 * all the pairs.
	 */
	private void handleResponse( String result, String id )
	{
		try
		{
			if( id.equals( "CURRENT" ) )
			{
				currentConversion= parseConversion( result );
				updateDisplay();
			}
			else
			{
				JSONObject rates=new JSONObject( result );
				JSONArray names=rates.names();
				for( int i=0; i < names.length(); i++ )
				{
					try
					{
						// The name and its value are joined again so parseConversion can split
						// them the same way as a CURRENT response.
						Conversion c= parseConversion( names.getString( i )+":"+rates.getString( names.getString( i ) ) );

						if( currentConversion != null && c.pairKey.equals( currentConversion.pairKey ) )
						{
							// Parsed rates carry the time they were parsed, so a refreshed rate
							// normally counts as newer than the one shown.
							if( c.timestamp.after( currentConversion.timestamp ) )
							{
								currentConversion=c;
								updateDisplay();
							}
						}

						String pref=AppUtils.getInstance().loadPref( this, "SAVED_CONVERSION:"+c.pairKey );
						if( pref != null )
						{
							try
							{
								String[] comps=pref.split( ";" );
								long savedMillis=Long.parseLong( comps[1] );
								// The saved amount is kept; only the rate and time are replaced.
								// An entry with fewer than three fields throws and stays
								// unchanged.
								String amount=comps[2];
								if( savedMillis < c.timestamp.getTimeInMillis() )
								{
									AppUtils.getInstance().savePref( this, 0, "SAVED_CONVERSION:"+c.pairKey, c.rate+";"+c.timestamp.getTimeInMillis() +";"+amount );
								}
							}
							catch( Exception e )
							{
							}
						}

						// the reverse pair, if saved, gets the inverse rate
						String[] keys=c.pairKey.split( "/" );
						// For example, fetching A/B at rate 4 writes 0.25 to a saved B/A entry.
						String key=keys[1]+"/"+keys[0];
						pref=AppUtils.getInstance().loadPref( this, "SAVED_CONVERSION:"+key );
						if( pref != null )
						{
							try
							{
								String[] comps=pref.split( ";" );
								long savedMillis=Long.parseLong( comps[1] );
								String amount=comps[2];
								if( savedMillis < c.timestamp.getTimeInMillis() )
								{
									AppUtils.getInstance().savePref( this, 0, "SAVED_CONVERSION:"+key, (1/c.rate)+";"+c.timestamp.getTimeInMillis() +";"+amount );
								}
							}
							catch( Exception e )
							{
							}
						}					
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}

				// Rebuilding the list makes its rows show the rates just written.
				refreshList();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved conversions straight from the key_value_pairs table, taking column 0 as the
	 * key and column 1 as the rate;millis;amount value. The currencies must be loaded first,
	 * because each pair's codes are matched against them. A row that fails to parse is skipped.
	 */
	private void  refreshList()
	{
		try
		{
			DatabaseHelper dh=new DatabaseHelper( this );
			Cursor c=dh.rawQuery( "SELECT * FROM key_value_pairs WHERE keyname LIKE 'SAVED_CONVERSION:%'" );
			ArrayList<Conversion> conversions=new ArrayList<Conversion>();
			if( c.getCount() > 0 ) while( c.moveToNext() )
			{
				try
				{
					Conversion cv=new Conversion();
					cv.pairKey=c.getString( 0 ).substring( "SAVED_CONVERSION:".length() );
					String[] comps=c.getString( 1 ).split( ";" );
					cv.rate=Double.parseDouble( comps[0] );
					cv.timestamp=Calendar.getInstance();
					cv.timestamp.setTimeInMillis( Long.parseLong( comps[1] ) );
					try
					{
						// An entry without an amount keeps the field's default.
						cv.amount=Double.parseDouble( comps[2] );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
					AppUtils.getInstance().log( logTag+"-initSavedConversion()", cv.pairKey+"::"+cv.amount );
					String[] keys=cv.pairKey.split( "/" );
					// A code with no match in currencies leaves that side of the conversion null.
					for( int i=0; i < currencies.size(); i++ )
					{
						if( currencies.get( i ).code.equals( keys[0]) )
						{
							cv.from = currencies.get( i );
						}
						else if( currencies.get( i ).code.equals( keys[1]) )
						{
							cv.to = currencies.get( i );
						}
					}
					conversions.add( cv );
				}
				catch( Exception e )
				{

				}
			}

			c.close();
			dh.close();
			ListView view=findViewById( R.id.list );
			// A new adapter is set on every rebuild rather than updating the old one.
			view.setAdapter( new ConversionListAdapter( this, (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ), conversions ) );

		}
		catch( Exception e )
		{
		}

	}
	/**
	 * Each line of the asset file is split as code,name,flag, and a line with fewer fields is
	 * skipped. The flag is lower-cased before it is used in flag asset paths.
	 */
	private void setupSpinners()
	{
		currencies =new ArrayList<Currency>();
		try
		{
			String[] lines= AppUtils.getInstance().readAsset( "cccc.csv", this ).split( "\n" );
			for( int i=0; i < lines.length; i++ )
			{
				try
				{
					String[] fields=lines[i].split( "," );
					Currency c=new Currency();
					c.code=fields[0];
					c.name=fields[1];
					c.flag=fields[2].toLowerCase();
					currencies.add( c );
				}
				catch( Exception et )
				{
				}
			}
		}
		catch( Exception ee )
		{
		}

		fromSpinner = findViewById( R.id.simpleSpinner1 );
		fromSpinner.setOnItemSelectedListener( this );
		CurrencySpinnerAdapter customAdapter = new CurrencySpinnerAdapter( getApplicationContext(), currencies );
		fromSpinner.setAdapter( customAdapter );

		toSpinner = findViewById( R.id.simpleSpinner2 );
		toSpinner.setOnItemSelectedListener( this );
		customAdapter = new CurrencySpinnerAdapter( getApplicationContext(), currencies );
		toSpinner.setAdapter( customAdapter );

		// Index 1 starts the two spinners on different currencies; the selection callback then
		// runs updateRate.
		toSpinner.setSelection( 1 );
	}

	/**
	 * Collects the shown pair and every saved pair as comma-separated FROM_TO codes and requests
	 * them, with the responses handled as REFRESH. Each code is added with a leading comma, and
	 * substring(1) drops the first one.
	 */
	private void refreshRates()
	{
		String queries="";
		try
		{
			queries=","+currentConversion.pairKey.replace( "/", "_" );
		}
		catch( Exception e )
		{
		}
		// A value under five characters, such as the empty string left when there is no shown
		// pair, is treated as no shown pair.
		if( queries.length() < 5 )
		{
			queries="";
		}
		try
		{
			DatabaseHelper dh=new DatabaseHelper( this );
			Cursor c=dh.rawQuery( "SELECT * FROM key_value_pairs WHERE keyname LIKE 'SAVED_CONVERSION:%'" );
			if( c.getCount() > 0 ) while( c.moveToNext() )
			{
				try
				{
					String pair= c.getString( 0 ).substring( "SAVED_CONVERSION:".length() );
					queries+=","+pair.replace( "/", "_" );
				}
				catch( Exception e )
				{
				}
			}
			c.close();
			dh.close();
		}
		catch( Exception e )
		{

		}

		try
		{
			// If nothing was collected, substring(1) on an empty string throws and no request is
			// sent.
			queries=queries.substring( 1 );
			String[] pairs=queries.split( "," );
			String address;
			if( pairs.length > 1 )
			{
				// pairs are requested two at a time
				for( int i=0; i+1 < pairs.length; i+=2 )
				{
					address = "http://free.currencyconverterapi.com/api/v5/convert?q="+pairs[i]+","+pairs[i+1]+"&compact=y";
					// Spaces are percent-encoded so the query stays a valid URL.
					address=address.replace( " ", "%20" );
					fetchRates( address, "REFRESH" );
				}

				// An odd count leaves the last pair unmatched. With 5 pairs, for example, the loop
				// requests 0–1 and 2–3, then this requests 4 alone.
				if( pairs.length % 2 == 1 )
				{
					address = "http://free.currencyconverterapi.com/api/v5/convert?q="+pairs[pairs.length-1]+"&compact=y";
					address=address.replace( " ", "%20" );
					fetchRates( address, "REFRESH" );
				}
			}
			else
			{
				address = "http://free.currencyconverterapi.com/api/v5/convert?q="+queries+"&compact=y";
				address=address.replace( " ", "%20" );
				fetchRates( address, "REFRESH" );
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Shows the conversion for the spinner pair. A cached CONVERSION_RATE preference is applied at
	 * once through createConversion; otherwise the rate is fetched and shown when the CURRENT
	 * response arrives. When both currencies are the same, neither happens: a 1:1 rate is shown
	 * and the amount is copied unchanged.
	 */
	private void updateRate()
	{
		final Currency from= (Currency) fromSpinner.getSelectedItem();
		final Currency to=(Currency) toSpinner.getSelectedItem();

		if( !from.code.equals( to.code ) )
		{
			try
			{
				String pref=AppUtils.getInstance().loadPref( this, "CONVERSION_RATE:"+from.code+"/"+to.code );
				if( pref != null )
				{
					currentConversion= createConversion( from, to, pref );
					return;
				}
				String address = "http://free.currencyconverterapi.com/api/v5/convert?q="+from.code+"_"+to.code+"&compact=y";
				fetchRates( address,"CURRENT" );
			}
			catch( Exception e )
			{
			}

		}
		else
		{
			String header="1 "+from.code+" = 1"+to.code;
			String subHeader=AppUtils.getInstance().formatDate( Calendar.getInstance() );
			rateText.setText( header);
			rateTimeText.setText( subHeader );
			resultEdit.setText( amountEdit.getText().toString() );
		}
	}

	/**
	 * Needs currentConversion to be set; handleResponse calls this right after assigning one. The
	 * amount is parsed the same way as in createConversion.
	 */
	private void updateDisplay()
	{
		Double val=0.0;
		try
		{
			val=Double.parseDouble( amountEdit.getText().toString().trim().replace( ",", "" ) );
		}
		catch( Exception e ){}
		Currency from= (Currency)fromSpinner.getSelectedItem();
		Currency to=(Currency)toSpinner.getSelectedItem();
		resultEdit.setText( AppUtils.getInstance().formatNumber( (val * currentConversion.rate)+"", "#,###,###.###" ) );
		String header="1 "+from.code+" = "+AppUtils.getInstance().formatNumber( currentConversion.rate+"", "#,###,###.###" )+" "+to.code;
		String subHeader=AppUtils.getInstance().formatDate( currentConversion.timestamp );
		rateText.setText( header);
		rateTimeText.setText( subHeader );
	}

	public void releaseResources()
	{
		AdManager.getInstance().reset();
	}

	@Override
	public void onSelected( Object id )
	{
		try
		{
			// Button ids arrive as strings, so they are parsed back to ints before being matched
			// to the R.id constants.
			int buttonId=Integer.parseInt( id.toString() );
			switch( buttonId )
			{
			case R.id.btnBudget:
				AppUtils.getInstance().log( logTag+"-onAction()", buttonId+"="+R.id.btnBudget );
				Intent intent = new Intent( getApplicationContext(), MyMoneyActivity.class );
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity( intent );
				break;
			case R.id.btnSave:
				if( currentConversion!=null )
				{
					// Stored as rate;millis;amount with the grouping commas removed, the format
					// that refreshList and the list rows read.
					String value=currentConversion.rate+";"
							+currentConversion.timestamp.getTimeInMillis()
							+";"+amountEdit.getText().toString().trim().replace( ",", "" );
					AppUtils.getInstance().savePref( this, 0, "SAVED_CONVERSION:"+currentConversion.pairKey,value );
					refreshList();
				}
				break;
			case R.id.btnRefresh:
				refreshRates();
				break;
			case R.id.btnShare:
				AppUtils.getInstance().share( this, false, getResources().getString( R.string.app_name )+" is an exciting and useful app. I would like to share it with you." );
				break;
			}
		}
		catch( Exception e )
		{
		}
	}

	@Override
	public void onBackPressed()
	{
		releaseResources();
		super.onBackPressed();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The four fields are found first, because setupListeners and the spinner callbacks use
		// them.
		setContentView( R.layout.activity_currecy_conversion );
		rateText = findViewById( R.id.rateAt );
		rateTimeText = findViewById( R.id.rateTime );
		amountEdit=findViewById( R.id.editCurrency1 );
		resultEdit=findViewById( R.id.editCurrency2 );

		setupListeners();
		setupSpinners();

		refreshList();

		// Only warns; the screen still opens and works from cached rates.
		if( !AppUtils.getInstance().isOnline( this ) )
		{
			Toast.makeText( this, "Internet connection is needed to get conversion rate.", Toast.LENGTH_LONG ).show();
		}
	}


	@Override
	public void onItemSelected( AdapterView<?> arg0, View arg1, int arg2, long arg3 )
	{
		// A change in either spinner recomputes the shown rate.
		updateRate();
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent)
	{

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The ad calls run 500 ms after resume through a Handler on the main thread, and any
		// failure is ignored.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{	
					AdManager.getInstance().showInterstitial( null, 0, 1000 );
					AdManager.getInstance().showBanner( CurrencyConversionActivity.this, AppConfig.active );
				}
				catch( Exception e )
				{
				}		
			}
		}, 500 );
	}

}
