/*
 * Makes blocking HTTP calls with HttpURLConnection and returns the first line of the response body
 * as a string. htmlRequest builds a GET-style URL from a map, postRequest encodes a map as a form
 * body, and updateRequest takes data that is already encoded. All three end in HtmlConnection.
 * Failures are reported in-band as fixed strings, and isRequestUrl records whether the last
 * connection threw. Because that flag is instance state, an instance serves one thread at a time.
 */
package com.galtatia.acservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParse {
    private static final String TAG = "HttpParse";

    /**
     * Set true at the start of each HtmlConnection and false if it throws; callers read it right
     * after the call.
     */
    public boolean isRequestUrl;

    /**
     * The map becomes the query string of the url, and requestMethod is passed through unchanged.
     */
    public String htmlRequest(LinkedHashMap<String, String> dataMap, String url, String requestMethod) throws UnsupportedEncodingException {
        String parseData = LoginDataParse(dataMap, url);

        return HtmlConnection(parseData, requestMethod, "");
    }

    /**
     * The map becomes a form-encoded body, and the url is used unchanged.
     */
    public String postRequest(LinkedHashMap<String, String> dataMap, String url, String requestMethod) throws UnsupportedEncodingException {

        String parseData = getPostDataString(dataMap);

        return HtmlConnection(url, requestMethod, parseData);
    }

    /**
     * For GET, parsedData is appended to url verbatim, so it must already carry its own separator
     * and encoding. Any method other than GET or POST returns an empty string without connecting
     * and leaves isRequestUrl unchanged.
     */
    public String updateRequest(String parsedData, String url, String requestMethod) {
        String getResponse = "";
        if (requestMethod.equals("GET")) {
            getResponse = HtmlConnection(url + parsedData, requestMethod, "");
        } else if (requestMethod.equals("POST")) {
            getResponse = HtmlConnection(url, requestMethod, parsedData);
        }

        return getResponse;
    }


    /**
     * The url is the full address, query included. Results are the first response line on HTTP
     * 200, "Something Went Wrong" on any other status, "Socket Closed" on any exception.
     */
    public String HtmlConnection(String url, String requestMethod, String postData) {
        URL urlClass;

        // Both limits are in milliseconds. Exceeding either throws into the catch, which yields
        // "Socket Closed".
        final int CONNECT_TIMEOUT = 10000;
        final int READ_TIMEOUT = 10000;
        HttpURLConnection urlConnection = null;
        InputStreamReader in = null;
        BufferedReader reader = null;

        String result = null;
        try {
            isRequestUrl = true;
            urlClass = new URL(url);
            urlConnection = (HttpURLConnection) urlClass.openConnection();
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setDoInput(true);
            // Output is enabled only for POST. The body is written as UTF-8, and the stream is
            // closed before the status is read.
            if ("POST".equals(requestMethod)) {
                urlConnection.setDoOutput(true);
                //Write
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                outputStream.close();
            }

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(in);
                // Only the first line is read, so a multi-line body is cut there, and an empty
                // body gives null.
                result = reader.readLine();
            } else {
                result = "Something Went Wrong";
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
            Log.e(TAG, "Connection Socket Error");
            result = "Socket Closed";
            isRequestUrl = false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        Log.i(TAG, String.valueOf(isRequestUrl));
        return result;
    }


    public String LoginDataParse(LinkedHashMap<String, String> dataMap, String url)
            throws UnsupportedEncodingException {
        int i = 0;
        StringBuilder requestUrl = new StringBuilder();

        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            if (i == 0) {
                requestUrl.append(url);
                requestUrl.append("?");
            } else {
                requestUrl.append("&");
            }

            requestUrl.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            requestUrl.append("=");
            requestUrl.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            i++;
        }

        String finalString = requestUrl.toString();
        Log.i(TAG, url);

        return finalString;
    }

    /**
     * Same encoding as LoginDataParse but without the url prefix: each entry becomes key=value,
     * joined with &, for use as a POST body.
     */
    private String getPostDataString(LinkedHashMap<String, String> postData) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : postData.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }


}
