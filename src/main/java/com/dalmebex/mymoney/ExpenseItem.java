/*
 * Plain holder of one expense's fields, visible to package and subclasses.
 */
package com.dalmebex.mymoney;

import java.util.Calendar;

public class ExpenseItem {
    protected int id=-1;
    /**
     * Each new item defaults to the current time at construction.
     */
    protected Calendar date=Calendar.getInstance();
    protected String category="", item="", cost="",payBy="";
}
