/*
 * Calls the provisioning web API through Ion and blocks on each request's future until it
 * completes. Each URL is the caller's base URL followed by a fixed path, so a base ending in /api/
 * gives /api/Token/GetToken. The login call posts credentials and returns a token, which the other
 * calls send as a bearer header along with a chid query. Three methods log failures and return
 * null. The card-token call instead throws, using a static error field that its header callback
 * fills.
 */
package com.elvavex.pfsprovision.Helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;

public class APITasks {
    /**
     * Set only by the GetCardTokensTask header callback, to "code - message" for any status other
     * than 200. It is cleared back to empty before that method throws, so the next call does not
     * report an old error.
     */
    private static String error = "";

    /**
     * Returns the token text, or null when building the request, sending it or waiting on it
     * throws.
     */
    public static String LoginTask(Context context, String urlString, String username, String password)
    {
        try {
            String requestURL = (urlString + "Token/GetToken");
            JsonObject body = new JsonObject();
            body.addProperty("Email", username);
            body.addProperty("Password", password);

            // get() blocks the calling thread until Ion finishes the request, and noCache bypasses
            // Ion's response cache.
            String loginResponse = Ion.with(context).load("POST", requestURL).noCache()
                    .setLogging("Ion", Log.DEBUG)
                    .onHeaders(new HeadersCallback() {
                        @Override
                        public void onHeaders(HeadersResponse headersResponse) {
                            if(headersResponse.code() != 200)
                                Log.e("ERROR", "LoginResponseCode: " + headersResponse.code() + " - " + headersResponse.message());
                        }
                    })
                    .setJsonObjectBody(body)
                    .asString()
                    .get();

            // A quoted body such as "abc" becomes abc, and quotes anywhere inside the text are
            // removed as well.
            return loginResponse.replace("\"", "");
        }
        catch(Exception e)
        {
            Log.e("ERROR", "LoginTask Exception: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns the parsed address object, or null when the request or the JSON parsing throws.
     */
    public static JsonObject GetAddressTask(Context context, String urlString, String token, String chid)
    {
        try{
            // chid is appended as given, with no URL encoding.
            String chidQuery = "?chid=" + chid;
            String requestURL = (urlString + "GoogleOPC/GetAddress" + chidQuery);

            return Ion.with(context).load("GET", requestURL).noCache()
                    .setLogging("Ion", Log.DEBUG)
                    .setHeader("Authorization", "Bearer " + token)
                    .setHeader("Content-Length", "0")
                    .onHeaders(new HeadersCallback() {
                        @Override
                        public void onHeaders(HeadersResponse headersResponse) {
                            if(headersResponse.code() != 200)
                                Log.e("ERROR", "GetAddressResponseCode: " + headersResponse.code() + " - " + headersResponse.message());
                        }
                    })
                    .asJsonObject()
                    .get();
        }
        catch (Exception e)
        {
            Log.e("ERROR", "GetAddressTask Exception: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Unlike the other calls, this one throws. A status other than 200 is reported as "Error
     * response from API: code - message", and any other failure as "GetCardTokensTask Exception:
     * ...". A 404 is not logged, but it still counts as an error.
     */
    public static JsonArray GetCardTokensTask(Context context, String urlString, String token, String chid) throws Exception
    {
        try{
            String chidQuery = "?chid=" + chid;
            String requestURL = (urlString + "GoogleOPC/GetCardTokensAsync" + chidQuery);

            JsonArray cardTokensResponse = Ion.with(context).load("GET", requestURL).noCache()
                    .setLogging("Ion", Log.DEBUG)
                    .setHeader("Authorization", "Bearer " + token)
                    .onHeaders(new HeadersCallback() {
                        @Override
                        public void onHeaders(HeadersResponse headersResponse) {
                            if(headersResponse.code() != 200)
                            {
                                if(headersResponse.code() != 404)
                                    Log.e("ERROR", "GetCardTokensResponseCode: " + headersResponse.code() + " - " + headersResponse.message());

                                error = headersResponse.code() + " - " + headersResponse.message();
                            }
                        }
                    })
                    .asJsonArray()
                    .get();

            // Checked after get(), so a bad status is reported even when the body parsed as an
            // array.
            if(!error.isEmpty())
            {
                String msg = error;
                error = "";
                throw new Exception("Error response from API: " + msg);
            }

            return cardTokensResponse;
        }
        catch (Exception e)
        {
            // When parsing fails after a bad status, the status wins over the parse error. For
            // example, a 404 gives "Error response from API: 404 - Not Found".
            if(!error.isEmpty())
            {
                String msg = error;
                error = "";
                throw new Exception("Error response from API: " + msg);
            }
            Log.e("ERROR", "GetCardTokensTask Exception: " + e.getMessage(), e);
            throw new Exception("GetCardTokensTask Exception: " + e.getMessage());
        }
    }

    /**
     * Returns the raw body text without the quote stripping the login call applies, or null on
     * exception.
     */
    public static String GetOPCTask(Context context, String urlString, String token, String chid)
    {
        try{
            String chidQuery = "?chid=" + chid;
            String requestURL = (urlString + "GoogleOPC/GetGoogleOPC" + chidQuery);

            return Ion.with(context).load("GET", requestURL).noCache()
                    .setLogging("Ion", Log.DEBUG)
                    .setHeader("Authorization", "Bearer " + token)
                    .onHeaders(new HeadersCallback() {
                        @Override
                        public void onHeaders(HeadersResponse headersResponse) {
                            if(headersResponse.code() != 200)
                                Log.e("ERROR", "GetOPCResponseCode: " + headersResponse.code() + " - " + headersResponse.message());
                        }
                    })
                    .asString()
                    .get();
        }
        catch (Exception e)
        {
            Log.e("ERROR", "GetOPCTask Exception: " + e.getMessage(), e);
        }

        return null;
    }
}
