/*
 * Asks a server whether a newer version exists and offers to open the store listing.
 * checkForUpdate saves the context, builds a market link from the package name and sends a
 * "versioncheck" request with itself as listener. onResponse parses the JSON reply and, when
 * "update" is "YES", shows a Later/Update dialog with itself as callback. onSelected disables
 * further checks for either answer and, for "Update", opens the store link, falling back to the
 * web listing when no app handles it.
 */
package com.dalmebex.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

public class AppUpdater implements ButtonCallback, ResponseListener {

    /**
     * Single shared instance, so checkEnabled and storeUrl last across screens for the life of the
     * process.
     */
    private static AppUpdater instance = new AppUpdater(); //singleton
    private String logTag = "AppUpdater";

    private boolean checkEnabled = true;
    private Context context;
    private String storeUrl = null;

    private AppUpdater(){
    }

    public static AppUpdater getInstance(){
        return instance;
    }

    @Override
    public void onResponse(int requestCode, String message) {
        //expects update, message and an optional uri
        if(message!=null)
            try {
                JSONObject json = new JSONObject(message);
                if (json.getString("update").equals("YES")) {
                    String updateMessage = json.getString("message");
                    // A present, non-null "uri" in the reply replaces the store address built in
                    // checkForUpdate.
                    if (!json.isNull("uri")) {
                        String uriInfo = json.getString("uri");
                        if (!storeUrl.equals(uriInfo)) {
                            storeUrl = uriInfo;
                        }
                    }
                    // This object is the dialog's callback, so the pressed label arrives in
                    // onSelected.
                    AppUtils.getInstance().showDialog(context, "Update App", updateMessage, new String[]{"Later", "Update"}, this);
                }
            } catch (Exception ex) {
            }
    }

    public void checkForUpdate(Context context){
        if(!checkEnabled) return; //disabled after the update dialog was answered

        this.context = context;
        if (!AppUtils.getInstance().isOnline(context)) return;
        final String appPackageName = context.getPackageName();
        try {
            storeUrl = "market://details?id=" + appPackageName;
        } catch (ActivityNotFoundException anfe) {
            storeUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
        }
        if (storeUrl != null) {
            try {
                AppUtils.getInstance().sendRequest(  new String[]{"action"},
                        new String[]{"versioncheck"},
                        this,
                        null);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onSelected(Object selectedItem) {
        // Either answer turns off further checks for the rest of the process.
        checkEnabled = false;
        if (selectedItem != null && selectedItem.toString().equals("Update")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) { //no store app: the store's web page
                    context.startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            } catch (Exception ex) {
                // Any other failure ends in a short error toast.
                Toast.makeText(context, "Sorry, something goes wrong.", Toast.LENGTH_LONG).show();
            }
        }//else later
    }
}
