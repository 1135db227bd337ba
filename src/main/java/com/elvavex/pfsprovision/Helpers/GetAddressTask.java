/*
 * Fetches the address for a chid on a background thread with a plain HttpURLConnection GET,
 * sending the token as a bearer header. doInBackground records the status code and any exception
 * message in fields, and onPostExecute reads them on the main thread to pick the outcome. On
 * success the body is stored through TempStore.setAddress; on an exception or a status other than
 * 200, an error text is stored through setAddressError. Each path then calls the listener with
 * true or false, so the listener must be set before the task finishes.
 */
package com.elvavex.pfsprovision.Helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvavex.pfsprovision.CustomExceptions.PFSAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GetAddressTask extends AsyncTask<Void, Void, String> {
    private String URLString;
    private Context pContext;
    private String Token;
    private String CHID;
    /**
     * Stays 0 when an exception occurs before the server answers.
     */
    private int respCode;
    private String exceptionMsg;
    private OnAddrResponseReceived onAddrResponseReceived;
    public interface OnAddrResponseReceived{
        public void onAddressResult(Boolean result) throws PFSAPIException;
    }
    public void setOnAddrResponseReceivedListener(OnAddrResponseReceived onAddrResponseReceived)
    {
        this.onAddrResponseReceived = onAddrResponseReceived;
    }

    GetAddressTask(Context ctx, String urlString, String token, String CHID){
        this.URLString = urlString;
        this.pContext = ctx;
        this.Token = token;
        this.CHID = CHID;
    }

    protected String doInBackground(Void... params) {
        String result = "";
        // Reset on each run, and replaced only in the catch block.
        exceptionMsg = "";
        try {
            String chidQuery = "?chid=" + CHID;
            URL url = new URL(URLString + "GoogleOPC/GetAddress" + chidQuery);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", "Bearer " + Token);

            respCode = con.getResponseCode();
            // The body is read only for 200, so result stays empty for any other status.
            if (respCode == HttpURLConnection.HTTP_OK) {
                try (InputStream in = con.getInputStream()) {
                    if(in != null)
                        result = convertInputStreamToString(in);
                }
            }
            con.disconnect();
        }
        catch (Exception e)
        {
            Log.e("GetAddressTask", String.valueOf(e.getMessage()));
            exceptionMsg = e.getMessage();
        }

        return result;
    }

    protected void onPostExecute(String result) {
        Log.i("GetAddressTask", result);
        Boolean response = false;
        TempStore tempStore = new TempStore(pContext);

        // The exception case is checked first, so a failure before any status arrives is not
        // reported as status 0.
        if(exceptionMsg != "")
        {
            tempStore.setAddressError("AddressTask Exception: " + exceptionMsg);
            try {
                onAddrResponseReceived.onAddressResult(response);
            } catch (PFSAPIException e) {
                e.printStackTrace();
            }
        }
        else if(respCode != HttpURLConnection.HTTP_OK)
        {
            // result is empty here, so the text reads, for example, "AddressTask response: 401".
            tempStore.setAddressError("AddressTask response: " + Integer.toString(respCode) + result);
            try {
                onAddrResponseReceived.onAddressResult(response);
            } catch (PFSAPIException e) {
                e.printStackTrace();
            }
        }
        else {
            tempStore.setAddress(result);
            response = true;
            try {
                onAddrResponseReceived.onAddressResult(response);
            } catch (PFSAPIException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the stream in 1024-byte chunks and decodes only at the end, so a multi-byte UTF-8
     * character split across two reads still decodes correctly.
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
