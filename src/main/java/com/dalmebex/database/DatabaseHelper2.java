package com.dalmebex.database;

import android.content.Context;

// The key_value_pairs table of the converter and AppUtils' prefs: the same database as DatabaseHelper
public class DatabaseHelper2 extends DatabaseHelper {

    public DatabaseHelper2(Context context) {
        super(context);
    }
}
