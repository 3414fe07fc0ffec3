/*
 * Sends a request whose parameters go in the URL query, reads the response body as ISO-8859-1 text
 * and parses it into a JSONObject. Every step swallows its own exceptions, so any failure (no
 * connection, an unreadable stream, invalid JSON) ends with a null result. The connection is kept
 * in a field so that disconnect can close it, which means overlapping calls on one instance share
 * that field.
 */
package com.dalmebex.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    private HttpURLConnection connection = null;

    /**
     * Delegates to the platform default verifier, so https hosts are checked exactly as by
     * default.
     */
    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };


    // returns the response parsed as JSON, or null
    public JSONObject requestJson(String urlPath, String method, List<NameValuePair> params) {
        // Making HTTP request
        InputStream inputStream=null;
        try{
            // When this test fails, no stream is opened, the read step fails on the null stream,
            // and null is returned.
            if(method == "POST"){
                // Adds to the caller's list, so reusing one list for two calls sends the device,
                // app and version entries twice.
                if (params != null){
                    //add device id, app and version
                    params.add( new BasicNameValuePair("device", AppConfig.deviceId) );
                    params.add( new BasicNameValuePair("app", AppConfig.appName) );
                    params.add( new BasicNameValuePair("version", ""+AppConfig.versionCode) );
                    // params are sent in the url query
                    urlPath+="?"+URLEncodedUtils.format(params, "utf-8");
                }
                AppUtils.getInstance().log("JSONParser: ", urlPath);

                URL url = new URL(urlPath);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    connection = https;
                    https.setHostnameVerifier(hostnameVerifier);
                } else connection = (HttpURLConnection) url.openConnection();
                // An error response or a network failure throws here and is swallowed.
                inputStream = connection.getInputStream();
            }
        }catch(Exception e){
        }

        String result="";

        //CONVERT RESPONSE TO STRING
        try{


            // ISO-8859-1 maps each byte to exactly one char.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);

            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n", so "\r\n" line endings come out
                // as "\n".
                sb.append(line + "\n");
            }
            inputStream.close();

            result = sb.toString();
        }catch(Exception e){
        }

        JSONObject jObj=null;
        try{
            // If nothing was read, the parse throws and jObj stays null.
            jObj = new JSONObject(result);
        } catch (JSONException e) {
        }

        // Runs on every path, even after earlier failures.
        disconnect();

        return jObj;
    }

    public void disconnect(){
        try{
            // When no connection was ever opened, the field is null and the resulting exception is
            // caught.
            connection.disconnect();
        }catch(Exception ex){}
    }

}
