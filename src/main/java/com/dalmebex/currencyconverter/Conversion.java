/*
 * Plain data record of one conversion between two Currency values, with amount defaulting to 1 and
 * rate to 0.
 */
package com.dalmebex.currencyconverter;

import java.util.Calendar;

public class Conversion
{
	Currency from;
	Currency to;
	double amount=1.0;
	String pairKey="";
	double rate=0;
	Calendar timestamp;
}
