package com.dalmebex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's one database: the daily expenses and the key/value pairs of the converter.
// Each call opens the database again, since callers close() it between calls.
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mymoney.db";
    /**
     * onCreate runs only when the file doesn't exist yet; a raised version goes to onUpgrade
     * instead.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // expense_date holds epoch milliseconds; cost is TEXT, so amounts are stored as typed,
        // commas included ("1,500").
        db.execSQL("CREATE TABLE table_daily_expense (id INTEGER PRIMARY KEY AUTOINCREMENT, expense_date INTEGER, "
                + "category TEXT, item TEXT, cost TEXT, pay_by TEXT)");
        // keyname as primary key is what lets AppUtils.savePref overwrite with replace().
        db.execSQL("CREATE TABLE key_value_pairs (keyname TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Callers close the cursor and then this helper.
     */
    public Cursor rawQuery(String sql) {
        return getWritableDatabase().rawQuery(sql, null);
    }

    public void execute(String sql) {
        getWritableDatabase().execSQL(sql);
    }
}
