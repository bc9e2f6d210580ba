/*
 * Performs blocking HTTP calls to the passport service and returns the response body as text,
 * using HTTP_ERROR_OCCURRED as the failure result. requestUpdate builds the update URL from an app
 * id and a channel, calls request, and turns any thrown exception into that marker. request and
 * postRequest open a connection with 30-second connect and read timeouts and read a 200 body as
 * UTF-8; any other status falls through to the same marker. Callers compare the result with
 * HTTP_ERROR_OCCURRED to tell a failure from a body.
 */
package com.dorvalor.pay.network;

import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class NetWorkRequest {
    private static final String TAG = NetWorkRequest.class.getSimpleName();
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    private static final String BASE_URL = "https://pass.comicapp.example/passport";
    /**
     * Uses positional placeholders: app id "a1" and channel "c2" give BASE_URL +
     * "/api/sdk/getLatest/a1/c2".
     */
    private static final String UPDATE_CLIENT_URL = BASE_URL + "/api/sdk/getLatest/%1$s/%2$s";
    public static final String HTTP_ERROR_OCCURRED = "ERROR";

    public static String requestUpdate(String appId, String channel) {
        // Preset to the error marker, so an exception thrown by request leaves the marker as the
        // result.
        String response = HTTP_ERROR_OCCURRED;
        String url = String.format(UPDATE_CLIENT_URL, appId, channel);

        try {
            response = request(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Blocks on connect and read, so it has to run off the main thread; exceptions from URL
     * parsing or I/O pass up to the caller.
     */
    private static String request(String url) throws Exception{
        Log.i(TAG, "url ----->" + url);
        URL httpURL = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) httpURL.openConnection();
        connection.setConnectTimeout(DEFAULT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
        connection.setRequestMethod("GET");
        InputStreamReader reader = null;
        try {
            connection.connect();
            int reponseCode = connection.getResponseCode();
            Log.i(TAG, "reponseCode-->" + reponseCode);
            // Any status other than 200, such as 204 or 404, skips reading the body and ends in
            // the error marker.
            if(reponseCode == 200) {
                reader = new InputStreamReader(connection.getInputStream(), DEFAULT_CHARSET);
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                // Reads 1024-char chunks until read returns -1 at end of stream, appending only
                // the len chars that were actually filled.
                while(true) {
                    int len = reader.read(buffer);
                    if (len != -1) {
                        sb.append(buffer, 0, len);
                    } else {
                        break;
                    }
                }
                Log.i(TAG, "response--->" + sb.toString());
                return sb.toString();
            }
        } finally {
            // The finally block runs on the return path and when an exception is thrown; it closes
            // the reader only if it was opened, then releases the connection.
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }

        return HTTP_ERROR_OCCURRED;
    }

    /**
     * Follows the same flow as request but sends POST with a form-encoded content type and writes
     * no request body, so only the URL carries data.
     */
    private static String postRequest(String url) throws Exception {
        Log.i(TAG, "url ----->" + url);
        URL httpURL = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) httpURL.openConnection();
        connection.setConnectTimeout(DEFAULT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        InputStreamReader reader = null;
        try {
            connection.connect();
            int reponseCode = connection.getResponseCode();
            Log.i(TAG, "reponseCode-->" + reponseCode);
            if(reponseCode == 200) {
                reader = new InputStreamReader(connection.getInputStream(), DEFAULT_CHARSET);
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                while(true) {
                    int len = reader.read(buffer);
                    if (len != -1) {
                        sb.append(buffer, 0, len);
                    } else {
                        break;
                    }
                }
                Log.i(TAG, "response--->" + sb.toString());
                return sb.toString();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }

        return HTTP_ERROR_OCCURRED;

    }
}
