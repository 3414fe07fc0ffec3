/*
 * Plain holder for a currency's code, name and flag strings, with no behavior.
 */
package com.dalmebex.currencyconverter;

public class Currency
{
	String code,name,flag;

}
