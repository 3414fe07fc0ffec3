/*
 * Supplies the currency list to the spinners and draws each entry as its flag image plus "CODE -
 * name". getItem returns the Currency itself, which is how the activity reads the selected
 * currency, and each item id is its position.
 */
package com.dalmebex.currencyconverter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmebex.mymoney.R;

import java.io.InputStream;
import java.util.ArrayList;

public class CurrencySpinnerAdapter extends BaseAdapter
{

	private String logTag="CurrencySpinnerAdapter";
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<Currency> currencies;

	public CurrencySpinnerAdapter( Context context, ArrayList<Currency> currencies )
	{
		this.context = context;
		this.currencies = currencies;
		inflater = (LayoutInflater.from( context ));
	}

	@Override
	public int getCount()
	{
		return currencies.size();
	}

	@Override
	public Object getItem( int i )
	{
		return currencies.get( i );
	}

	@Override
	public long getItemId( int i )
	{
		return i;
	}

	/**
	 * The passed-in view is not reused: a fresh row is inflated on each call. A missing flag asset
	 * leaves the icon empty, and the text is still set.
	 */
	@Override
	public View getView( int i, View view, ViewGroup viewGroup )
	{
		view =  inflater.inflate( R.layout.row_spinner_item, null );
		try
		{
			ImageView icon = view.findViewById( R.id.imageView );
			InputStream in = context.getAssets().open( "flags/"+currencies.get( i ).flag+".png" );
			Drawable d = Drawable.createFromStream( in, null );
			in.close();
			icon.setImageDrawable( d );
		}
		catch( Exception e )
		{
		}
		TextView names = view.findViewById( R.id.textView );
		names.setText( currencies.get( i ).code+" - "+currencies.get( i ).name );
		return view;
	}
}
