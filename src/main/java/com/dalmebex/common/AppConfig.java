/*
 * Holds process-wide static settings that other classes read and write directly, with defaults set
 * once at class load.
 */
package com.dalmebex.common;

public class AppConfig{

    public static String host; //without scheme
    public static String deviceId;
    public static String appName;
    public static int versionCode;
    public static String suffix;
    public static String url;
    public static boolean active;
    public static boolean debug;
    public static int purchaseStatus;

    static{
        host = "www.appvendor.example/apps"; //without scheme
        deviceId = "";
        appName = "";
        versionCode = 1;
        suffix = "";
        active = true;
        debug = false;
        purchaseStatus = 0;

        // Built only once, so a later change to host does not update url.
        url = "http://" + host + "/index.php";
    }
}
