/*
 * Shared helpers reached through one instance created when the class loads. They cover device and
 * network checks, debug logging, dialogs, background POST requests, and string storage in either
 * shared preferences or the key_value_pairs table, plus date, number and amount formatting. The
 * storage helpers open a DatabaseHelper on each call and close it before returning, so no
 * connection is held between calls. Both number formatters share fixed US symbols, so their output
 * always uses a dot for decimals and commas for grouping. When parsing fails, they return their
 * input unchanged instead of throwing.
 */
package com.dalmebex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.dalmebex.database.DatabaseHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * The private constructor leaves getInstance as the only way in, so every caller shares this
     * object and its symbols field.
     */
    private static AppUtils instance = new AppUtils(); //singleton
    private String logTag = "@AppUtils";
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); //the dot and commas that callers parse and remove

    private AppUtils(){
    }

    public static AppUtils getInstance(){
        return instance;
    }

    //device id and app name, sent by JsonParser
    public void init(Activity activity){
        // ANDROID_ID is read through the activity's content resolver and kept in AppConfig's
        // static field for the rest of the process.
        AppConfig.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.appName = activity.getPackageName();
    }

    public boolean isOnline(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so the null test must come
        // before isConnected.
        return network != null && network.isConnected();
    }

    public void log(String tag, String message){
        // Messages are dropped, not buffered, while AppConfig.debug is false.
        if(AppConfig.debug) Log.d(tag, message);
    }

    public void showDialog(Context context, String title, String message, String[] buttons, ButtonCallback callback){
        // The dialog is built and shown at once, so this must be called on the main thread.
        new MessageDialog(context, title, callback, buttons, message, null).show();
    }

    //sends the pairs to AppConfig.url off the main thread; the answer's text (or null) reaches the listener on the main thread
    public void sendRequest(final String[] names, final String[] values, final ResponseListener listener, final Dialog waitDialog){
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread;
        // execute() with no executor uses the serial executor, so requests run one after another
        // in order.
        new AsyncTask<Void, Void, String>(){
            protected String doInBackground(Void... args){
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Names and values are paired by index; values must be at least as long as names,
                // or the worker thread throws ArrayIndexOutOfBoundsException.
                for(int i=0; i<names.length; i++){
                    params.add(new BasicNameValuePair(names[i], values[i]));
                }
                JSONObject json = new JsonParser().requestJson(AppConfig.url, "POST", params);
                return json == null ? null : json.toString();
            }
            protected void onPostExecute(String result){
                // The wait dialog, when one is given, is dismissed before the listener is called.
                if(waitDialog != null) waitDialog.dismiss();
                // The first argument passed to the listener is always 0 here.
                listener.onResponse(0, result);
            }
        }.execute();
    }

    public String readValue(Context context, String key){
        // Reads the preferences file named after the package; a key that was never saved gives
        // null.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, null);
    }

    public void saveValue(Context context, int mode, String key, String value){
        // apply() returns at once and writes in the background; the file is the same package-named
        // one that readValue opens.
        context.getSharedPreferences(context.getPackageName(), mode).edit().putString(key, value).apply();
    }

    //action 0 saves the value under the key, 1 deletes the key
    public void savePref(Context context, int action, String key, String value){
        DatabaseHelper database = new DatabaseHelper(context);
        if(action == 0){
            ContentValues row = new ContentValues();
            row.put("keyname", key);
            row.put("value", value);
            // replace is SQLite's INSERT OR REPLACE, and keyname is the table's primary key, so
            // saving an existing key overwrites its value instead of adding a row.
            database.getWritableDatabase().replace("key_value_pairs", null, row);
        }else if(action == 1){
            // Deleting an absent key removes nothing. Any action other than 0 or 1 changes
            // nothing, but still opens and closes the database.
            database.getWritableDatabase().delete("key_value_pairs", "keyname=?", new String[]{key});
        }
        database.close();
    }

    public String loadPref(Context context, String key){
        DatabaseHelper database = new DatabaseHelper(context);
        Cursor cursor = database.getWritableDatabase().rawQuery("SELECT value FROM key_value_pairs WHERE keyname=?", new String[]{key});
        // moveToFirst is false when no row matches, which gives null; since keyname is unique,
        // there is at most one row.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        database.close();
        return value;
    }

    public String formatDate(Calendar date){
        // hh is the 12-hour clock and a is the AM/PM marker, so 14:07 prints as 02:07 PM; MMM uses
        // the default locale's month names.
        return formatDate(date, "MMM dd, yyyy hh:mm a");
    }

    public String formatDate(Calendar date, String pattern){
        // A new SimpleDateFormat is built on each call because instances are not thread-safe; it
        // uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(date.getTime());
    }

    //text that is not a number comes back unchanged
    public String formatNumber(String number, String pattern){
        try{
            // Commas are removed before parsing, so grouped text from an earlier call reads back.
            // For example, "1,234.5678" with "#,###,###.###" parses as 1234.5678 and prints as
            // "1,234.568". Null input throws inside the try and returns null.
            return new DecimalFormat(pattern, symbols).format(Double.parseDouble(number.replace(",", "")));
        }catch(Exception ex){
            return number;
        }
    }

    //by default keeps a fraction as given (up to two digits), so that the text, commas removed, reads back as saved
    public String formatAmount(String amount, String pattern){
        try{
            // BigDecimal keeps the scale of the text: "12.50" has scale 2, and "1.0E7" has
            // unscaled value 10 with scale -6.
            BigDecimal value = new BigDecimal(amount.replace(",", ""));
            // A pattern that is given is applied as is, without the fraction rules below.
            if(pattern != null) return new DecimalFormat(pattern, symbols).format(value);
            DecimalFormat format = new DecimalFormat("#,##0", symbols);
            // "12.50" strips to 12.5 (scale 1), so the minimum is min(2, 2) = 2 and it prints
            // "12.50". "0.0" strips to 0 (scale 0) and prints "0". "-1487.5" gives min(1, 2) = 1,
            // printing "-1,487.5". "1.0E7" strips to scale -6 and prints "10,000,000".
            format.setMinimumFractionDigits(value.stripTrailingZeros().scale() > 0 ? Math.min(value.scale(), 2) : 0);
            // Longer fractions are rounded: "0.30000000000000004" has scale 17, so both the
            // minimum and the maximum are 2, and it prints "0.30".
            format.setMaximumFractionDigits(2);
            return format.format(value);
        }catch(Exception ex){
            // Empty text makes BigDecimal throw NumberFormatException and comes back as "".
            return amount;
        }
    }

    public String readAsset(String name, Context context) throws Exception{
        InputStream in = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        // Bytes are decoded only after the whole asset is read, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly.
        return out.toString("UTF-8");
    }

    //offers the text to the apps that share text (both callers pass false as the flag)
    public void share(Activity activity, boolean flag, String text){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser wraps the send intent, so a picker titled "Share" is shown each time
        // instead of a remembered default app.
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }
}
