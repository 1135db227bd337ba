/*
 * Logs in on a background thread by POSTing a JSON body of Email and Password to Token/GetToken
 * with HttpURLConnection. doInBackground writes the body, records the status code and any
 * exception message, and returns the response with quotes removed. onPostExecute then branches on
 * those fields on the main thread. On success the token is stored through TempStore.setToken,
 * while an exception or a status other than 200 stores an error text through setTokenError. Either
 * way the listener receives true or false, so it must be registered before the task completes.
 */
package com.elvavex.pfsprovision.Helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.elvavex.pfsprovision.CustomExceptions.PFSAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LoginTask extends AsyncTask<Void, Void, String> {
    private String URLString;
    private Context pContext;
    private String Email;
    private String Password;
    /**
     * Stays 0 when an exception occurs before the server answers.
     */
    private int respCode;
    private String exceptionMsg;
    private OnLoginResponseReceived onLoginResponseReceived;
    public interface OnLoginResponseReceived {
        public void onLoginResult(Boolean result) throws PFSAPIException;
    }
    public void setOnLoginResponseReceivedListener(OnLoginResponseReceived onLoginResponseReceived)
    {
        this.onLoginResponseReceived = onLoginResponseReceived;
    }

    LoginTask(Context ctx, String urlString, String eMail, String password){
        this.URLString = urlString;
        this.Email = eMail;
        this.Password = password;
        this.pContext = ctx;
    }

    protected String doInBackground(Void... params) {
        String result = "";
        exceptionMsg = "";
        try {
            URL url = new URL(URLString + "Token/GetToken");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty("Accept", "application/json");
            // Enables the request body; without it, getOutputStream throws.
            con.setDoOutput(true);

            JsonObject jsonLogin = new JsonObject();
            jsonLogin.addProperty("Email", Email);
            jsonLogin.addProperty("Password", Password);
            String jsonLoginString = jsonLogin.toString();
            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and waits for the reply.
            try (OutputStream os = con.getOutputStream()) {
                // Encoded as UTF-8 to match the charset named in Content-Type.
                byte[] input = jsonLoginString.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            respCode = con.getResponseCode();
            // Only a 200 body is read, so result stays empty for any other status.
            if (respCode == HttpURLConnection.HTTP_OK) {
                try (InputStream in = con.getInputStream()) {
                    if(in != null)
                        result = convertInputStreamToString(in).replace("\"", "");
                }
            }
            con.disconnect();
        }
        catch (Exception e)
        {
            Log.e("LoginTask", String.valueOf(e.getMessage()));
            exceptionMsg = e.getMessage();
        }

        return result;
    }

    protected void onPostExecute(String result) {
        // The result is the access token, so only its length is logged
        Log.i("LoginTask", "Response length: " + result.length());
        Boolean response = false;
        TempStore tempStore = new TempStore(pContext);

        // The exception case is checked first, because a failed connection also leaves respCode at
        // 0, which would otherwise be reported as a status.
        if(exceptionMsg != "")
        {
            tempStore.setTokenError("LoginTask Exception: " + exceptionMsg);
            try {
                onLoginResponseReceived.onLoginResult(response);
            } catch (PFSAPIException e) {
                 e.printStackTrace();
            }
        }
        else if(respCode != HttpURLConnection.HTTP_OK)
        {
            // result is empty here, so the text reads, for example, "LoginTask response: 401".
            tempStore.setTokenError("LoginTask response: " + Integer.toString(respCode) + result);
            try {
                onLoginResponseReceived.onLoginResult(response);
            } catch (PFSAPIException e) {
                e.printStackTrace();
            }
        }
        else {
            tempStore.setToken(result);
            response = true;
            try {
                onLoginResponseReceived.onLoginResult(response);
            } catch (PFSAPIException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1, then decodes all the bytes at once as UTF-8,
     * so characters split across chunks stay intact.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }
}
