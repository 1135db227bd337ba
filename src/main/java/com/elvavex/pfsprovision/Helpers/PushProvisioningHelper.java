/*
 * Connects Google's TapAndPay client with a card-issuer REST API, called through APITasks, to
 * push-provision Mastercard cards into Google Wallet and to query the tokens already there. init
 * must run first: it creates the client, registers a listener that re-lists tokens whenever wallet
 * data changes, and picks the API base URL. setAPIToken then logs in and keeps the returned
 * string, which every later API call receives. Wallet queries answer asynchronously through
 * listeners set by the matching setters. tokenInActiveWallet records the reference it finds in
 * thisTUR for setDefault, and setRequestData builds the request that tokenizeCard passes to Google
 * Wallet.
 */
package com.elvavex.pfsprovision.Helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elvavex.pfsprovision.CustomExceptions.MDESNotFoundException;
import com.elvavex.pfsprovision.CustomExceptions.PFSAPIException;
import com.elvavex.pfsprovision.Models.AddressInfo;
import com.elvavex.pfsprovision.Models.TokenInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Handles the pushProvisioning through Google TapAndPayClient.
 */
public class PushProvisioningHelper {

    /**
     * Base URL for every APITasks call; it stays empty until init runs.
     */
    private String APIUrl = "";
    /**
     * Set only by a successful setAPIToken and passed to each later API call, so API methods
     * called before login send an empty string.
     */
    private String token = "";
    /**
     * Written by the getActiveWalletID callback, and reset to "" when the wallet reports that no
     * active wallet exists.
     */
    private String walletID;
    private TapAndPayClient tapAndPayClient;
    /**
     * Holds the same object as tapAndPayClient and is only read in getActiveWalletID's
     * initialisation check.
     */
    private TapAndPay userTapAndPay;
    private Context userContext;
    /**
     * CHID most recently passed to tokenInActiveWallet; it is stored before that method validates
     * it.
     */
    private String thisChid = "";
    /**
     * Reference of the last token tokenInActiveWallet found in the wallet; setDefault falls back
     * to it when called without a reference.
     */
    private String thisTUR = "";
    /**
     * Each listener is null until its setter runs, and the matching callback calls it directly, so
     * it must be set before that query starts.
     */
    private OnWalletIdResultListener onWalletIdResultListener;
    private OnTokenCheckedListener onTokenCheckedListener;
    private OnGoogleTokensListedListener onGoogleTokensListedListener;
    private OnIsTokenizedCheckListener onIsTokenizedCheckListener;

    /**
     * Must be called before any other method, because every wallet method uses tapAndPayClient and
     * the API methods use APIUrl and userContext.
     */
    public void init(Context userApplicationContext, boolean isStaging) {
        userContext = userApplicationContext;
        tapAndPayClient = TapAndPay.getClient(userApplicationContext);
        userTapAndPay = tapAndPayClient;
        // Because this re-runs googleListTokens on every wallet change,
        // onGoogleTokensListedListener can receive lists the caller never asked for.
        tapAndPayClient.registerDataChangedListener(new TapAndPay.DataChangedListener() {
            @Override
            public void onDataChanged() {
                Log.i("TapAndPay", "OnDataChanged Listener");
                try {
                    googleListTokens();
                } catch (Exception e) {
                    // Errors while refreshing the token list are ignored
                }
            }
        });
        // isStaging only selects between the two built-in base URLs; the system property read next
        // can still replace either one.
        if (isStaging) {
            APIUrl = "https://staging-mdes.cardissuer.example/api/";
        }
        else {
            APIUrl = "https://mdes.cardissuer.example:443/api/";
        }
        // Set, the pfsprovision.apiUrl system property points the helper at another API server.
        APIUrl = System.getProperty("pfsprovision.apiUrl", APIUrl);
    }

    /**
     * Null arguments raise NullPointerException and empty ones IllegalArgumentException, both
     * before any network request; a null API result raises PFSAPIException.
     */
    public void setAPIToken(String clientToken, String clientPin)
            throws NullPointerException, IllegalArgumentException, PFSAPIException {
        if (clientToken == null || clientPin == null) {
            throw new NullPointerException("setAPIToken: One or more arguments are null. Both are required.");
        }
        else if (clientToken.isEmpty() || clientPin.isEmpty()) {
            throw new IllegalArgumentException("setAPIToken: One or more arguments are empty. Both are required.");
        }
        else {
            // LoginTask returns the response text directly, so the token is known to be stored, or
            // an exception thrown, by the time this method returns.
            String result = APITasks.LoginTask(userContext, APIUrl, clientToken, clientPin);
            if (result != null) {
                // Any response containing the text Message, such as an error object from the API,
                // is rejected; any other text is kept whole as the token.
                if (result.contains("Message")) {
                    String errorMessage = "setAPIToken: Error obtaining API token: " + result;
                    throw new PFSAPIException(errorMessage);
                }
                else {
                    Log.i("TapAndPay", "Token Generated from setAPIToken.");
                    this.token = result;
                }
            }
            else {
                throw new PFSAPIException("Result is null on setAPIToken. Please check credentials.");
            }
        }
    }

    // Get Active Wallet ID
    public interface OnWalletIdResultListener {
        void onWalletIDResult(String walletID);
    }
    public void setOnWalletIdResultListener(OnWalletIdResultListener listener) {
        onWalletIdResultListener = listener;
    }

    /**
     * The wallet ID arrives asynchronously; the listener is called only on success, and failures
     * only update walletID or write a log entry.
     */
    public void getActiveWalletID() throws NullPointerException {
        if (userContext != null && tapAndPayClient != null && userTapAndPay != null) {
            tapAndPayClient.getActiveWalletId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        walletID = task.getResult();
                        Log.i("TapAndPay","PPH - Wallet ID: " + walletID);
                        onWalletIdResultListener.onWalletIDResult(walletID);
                    }
                    else {
                        // The task's failure is read as an ApiException so that its status code
                        // can be compared with the codes listed in getErrorMessage.
                        ApiException error = (ApiException) task.getException();
                        // 15002 is the code getErrorMessage labels No Active Wallet; 15009 only
                        // logs, and any other code is dropped without a log entry.
                        if (error.getStatusCode() == 15002) {
                            Log.e("TapAndPay", "GetActiveWalletID Error: No Active Wallet.");
                            walletID = "";
                        }
                        else if (error.getStatusCode() == 15009) {
                            Log.e("TapAndPay", "GetActiveWalletID Error: TapAndPay Unavailable.");
                        }
                    }
                }
            });
        }
        else {
            Log.e("TapAndPay","getWalletID: error in initialising context or Provisioning SDK.");
            throw new NullPointerException("getWalletID: error in initialising context or Provisioning SDK. One or more are null.");
        }
    }

    /* Lists the tokens in the Google Wallet */
    public interface OnGoogleTokensListedListener {
        void onTokensListed(boolean success, List<TokenInfo> tokens);
    }
    public void setOnGoogleTokensListedListener(OnGoogleTokensListedListener listener) {
        onGoogleTokensListedListener = listener;
    }

    /**
     * Converts each Google token into this module's TokenInfo. On success the flag is true only
     * when at least one token exists, so an empty wallet gives false with an empty list. On
     * failure the list holds one placeholder entry that describes the error.
     */
    public void googleListTokens() {
        tapAndPayClient.listTokens().addOnCompleteListener(new OnCompleteListener<List<com.google.android.gms.tapandpay.issuer.TokenInfo>>() {
            @Override
            public void onComplete(@NonNull Task<List<com.google.android.gms.tapandpay.issuer.TokenInfo>> task) {
                List<TokenInfo> tokenInfoList = new ArrayList<>();
                if (task.isSuccessful()) {
                    boolean tokenFound = false;
                    List<com.google.android.gms.tapandpay.issuer.TokenInfo> tokens = task.getResult();
                    for (com.google.android.gms.tapandpay.issuer.TokenInfo token : tokens) {
                        Log.d("TapAndPay", "Found token with ID: " + token.getIssuerTokenId());
                        TokenInfo tokenInfo = new TokenInfo();
                        tokenInfo.isDefault = token.getIsDefaultToken();
                        tokenInfo.StatusCode = token.getTokenState();
                        // Turns the numeric state into a label, for example state 5 becomes
                        // "Active".
                        tokenInfo.StatusText = getTokenState(tokenInfo.StatusCode);
                        tokenInfo.TUR = token.getIssuerTokenId();
                        tokenInfo.PanSuffix = token.getFpanLastFour();
                        tokenInfoList.add(tokenInfo);
                        tokenFound = true;
                    }
                    onGoogleTokensListedListener.onTokensListed(tokenFound, tokenInfoList);

                }
                else {
                    ApiException error = (ApiException) task.getException();
                    int errCode = error.getStatusCode();
                    Log.e("TapAndPay",
                            "Google's ListTokens unsuccessful, message: " +
                                    errCode + " - " + getErrorMessage(errCode));
                    TokenInfo errorToken = new TokenInfo();
                    // 999 is outside every state getTokenState names, which marks this entry as an
                    // error report rather than a real token.
                    errorToken.StatusCode = 999;
                    errorToken.TUR = "";
                    errorToken.StatusText = "Google's ListToken unsuccessful, message: " +
                            errCode + " - " + getErrorMessage(errCode);
                    errorToken.isDefault = false;
                    errorToken.PanSuffix = "";
                    tokenInfoList.add(errorToken);
                    onGoogleTokensListedListener.onTokensListed(false, tokenInfoList);
                }
            }
        });
    }

    /* Check to see if a set of identifiers is matched with a token */
    public interface OnIsTokenizedCheckListener {
        void onIsTokenizedChecked(boolean tokenized, String message);
    }
    public void setOnOnIsTokenizedCheckListener(OnIsTokenizedCheckListener listener) {
        onIsTokenizedCheckListener = listener;
    }

    /**
     * Network and token service provider are fixed to Mastercard, so only Mastercard tokens can
     * match the given identifier.
     */
    public void googleIsTokenizedCheck(String identifiers) {
        // Check if there is tokenState corresponding to any of the provided identifiers.
        // Returns true if Android Pay has any tokens that have a mapping from any of the identifiers.
        IsTokenizedRequest isTokenizedRequest = new IsTokenizedRequest.Builder()
                .setIdentifier(identifiers)
                .setNetwork(TapAndPay.CARD_NETWORK_MASTERCARD)
                .setTokenServiceProvider(TapAndPay.TOKEN_PROVIDER_MASTERCARD).build();
        tapAndPayClient.isTokenized(isTokenizedRequest).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    boolean isTokenized = task.getResult();
                    if (isTokenized) {
                        Log.d("TapAndPay", "IsTokenized found a matching token.");
                        // On success the message is always "Success" whether or not a match
                        // exists; only a failed call puts error text in the message, so callers
                        // must read the message to tell "no match" apart from a failure.
                        onIsTokenizedCheckListener.onIsTokenizedChecked(true, "Success");
                    }
                    else {
                        Log.d("TapAndPay", "IsTokenized - No matching token.");
                        onIsTokenizedCheckListener.onIsTokenizedChecked(false, "Success");
                    }
                }
                else {
                    ApiException error = (ApiException) task.getException();
                    int errCode = error.getStatusCode();
                    String errMsg = "Google's IsTokenized unsuccessful, message: " +
                            errCode + " - " + getErrorMessage(errCode);
                    Log.e("TapAndPay", errMsg);
                    onIsTokenizedCheckListener.onIsTokenizedChecked(false, errMsg);
                }
            }
        });
    }

    // Check for a token in the active wallet
    public interface OnTokenCheckedListener {
        void onTokenChecked(boolean result, TokenInfo token);
    }
    public void setOnTokenCheckedListener(OnTokenCheckedListener listener) {
        onTokenCheckedListener = listener;
    }

    /**
     * Validates the CHID, fetches that cardholder's token references from the API, then asks
     * Google Wallet for each one's status. The result arrives through onTokenCheckedListener, not
     * as a return value.
     */
    public void tokenInActiveWallet(String chid)
            throws NullPointerException, IllegalArgumentException, PFSAPIException, MDESNotFoundException {
        // Get user token token(s) from the API using the CHID.
        thisChid = chid;
        if (chid == null) {
            Log.e("TapAndPay","tokenInActiveWallet: Error - CHID is required. String is null.");
            throw new NullPointerException("tokenInActiveWallet: Error - CHID is required. String is null.");
        }
        else if (chid.isEmpty()) {
            Log.e("TapAndPay","tokenInActiveWallet: Error - CHID is required. String is empty.");
            throw new IllegalArgumentException("tokenInActiveWallet: Error - CHID is required. String is empty.");
        }
        else {
            JsonArray result = null;
            try {
                // A failure whose message contains 404 is reported as "not in wallet" through the
                // listener, and the method returns without throwing; any other failure becomes
                // PFSAPIException.
                result = APITasks.GetCardTokensTask(userContext , APIUrl, token, chid);
            } catch (Exception e) {
                Log.e("TapAndPay","tokenInActiveWallet: " + e.getMessage());
                if (e.getMessage().contains("404")) {
                    onTokenCheckedListener.onTokenChecked(false, new TokenInfo());
                    return;
                }
                else {
                    throw new PFSAPIException("tokenInActiveWallet: " + e.getMessage());
                }
            }
            if (result != null) {
                // The API knows no tokens for this CHID, so the answer is false at once and no
                // wallet lookups start.
                if (result.size() == 0) {
                    onTokenCheckedListener.onTokenChecked(false, new TokenInfo());
                }
                else {
                    List<TokenInfo> foundTokens = new ArrayList<>();
                    // Kept in a one-element array so the anonymous callbacks can decrement it.
                    // With three references and no match, the answers count 2, 1, 0, and only the
                    // third one reports false.
                    final int[] unanswered = {result.size()};
                    // Each element must be a JSON string holding a token reference. foundTokens is
                    // only filled inside the asynchronous callback, so a status lookup starts for
                    // every reference. onTokenChecked fires once: for the first reference found in
                    // the wallet, or else for the last lookup to answer.
                    for (JsonElement obj : result) {
                        if (foundTokens.isEmpty()) {
                            final String tokenReferenceId = obj.getAsString();
                            tapAndPayClient.getTokenStatus(TapAndPay.TOKEN_PROVIDER_MASTERCARD, tokenReferenceId)
                                    .addOnCompleteListener(new OnCompleteListener<TokenStatus>() {
                                        @Override
                                        public void onComplete(@NonNull Task<TokenStatus> task) {
                                            // Every answer decrements the counter, including ones
                                            // that are ignored afterwards, so the last answer is
                                            // always recognised.
                                            boolean lastAnswer = --unanswered[0] == 0;
                                            // Once one reference has been reported as found, later
                                            // answers stay silent so the listener fires only once.
                                            if (!foundTokens.isEmpty()) {
                                                return;
                                            }
                                            // An empty reference counts toward the total but is
                                            // never treated as a match.
                                            if (tokenReferenceId.isEmpty()) {
                                                if (lastAnswer) {
                                                    onTokenCheckedListener.onTokenChecked(false, new TokenInfo());
                                                }
                                                return;
                                            }
                                            TokenInfo tokenInfo = new TokenInfo();
                                            if (task.isSuccessful()) {
                                                int tokenState = task.getResult().getTokenState();
                                                // StatusCode and isDefault are filled before the
                                                // not-found check, but this object is only handed
                                                // out when the token counts as found.
                                                tokenInfo.StatusCode = tokenState;
                                                tokenInfo.StatusText = getTokenState(tokenState);
                                                tokenInfo.isDefault = task.getResult().isSelected();
                                                // 15003: token not found
                                                if (tokenState != 15003) {
                                                    Log.i("TapAndPay", "Token has been found in the wallet. Status: " + tokenInfo.StatusText);
                                                    thisTUR = tokenReferenceId;    //For use with setDefault
                                                    tokenInfo.TUR = tokenReferenceId;
                                                    tokenInfo.PanSuffix = "";
                                                    foundTokens.add(tokenInfo);
                                                    // Reported at once, without waiting for the
                                                    // remaining lookups; their answers then hit the
                                                    // early return above.
                                                    onTokenCheckedListener.onTokenChecked(true, tokenInfo);
                                                }
                                                else if (lastAnswer) {
                                                    Log.i("TapAndPay", "This token was not found in Active Wallet.");
                                                    onTokenCheckedListener.onTokenChecked(false, new TokenInfo());
                                                }
                                            }
                                            else {
                                                ApiException error = (ApiException) task.getException();
                                                int errCode = error.getStatusCode();
                                                // Google Wallet reports 15003 (token not found)
                                                // as a failed call.
                                                if (errCode == 15003) {
                                                    if (lastAnswer) {
                                                        Log.i("TapAndPay", "This token was not found in Active Wallet.");
                                                        onTokenCheckedListener.onTokenChecked(false, new TokenInfo());
                                                    }
                                                    return;
                                                }
                                                Log.e("TapAndPay",
                                                        "Google's GetTokenStatus unsuccessful, message: " +
                                                                errCode + " - " + getErrorMessage(errCode));
                                                // The error entry keeps the reference so the caller
                                                // can see which lookup failed.
                                                TokenInfo errorToken = new TokenInfo();
                                                errorToken.StatusCode = 999;
                                                errorToken.TUR = tokenReferenceId;
                                                errorToken.StatusText = "Google's GetTokenStatus unsuccessful, message: " +
                                                        errCode + " - " + getErrorMessage(errCode);
                                                errorToken.isDefault = false;
                                                errorToken.PanSuffix = "";
                                                // The error is reported only if this was the last
                                                // answer; an earlier failed lookup is dropped, and a
                                                // later answer decides the result.
                                                if (lastAnswer) {
                                                    onTokenCheckedListener.onTokenChecked(false, errorToken);
                                                }
                                            }
                                        }
                                    });
                        }
                        else {
                            // Reached only if a callback has already recorded a token while the
                            // loop is still running; the loop then stops starting new lookups.
                            Log.i("TapAndPay","Token has been found in Active Wallet.");
                            break;
                        }
                    }
                }
            }
            else {
                Log.e("TapAndPay","tokenInActiveWallet: API returned null.");
                // A null API result without an exception is treated as an API failure rather than
                // as "no tokens".
                throw new PFSAPIException("tokenInActiveWallet: API returned null.");
            }
        }
    }

    /* Builds the request object */
    public PushTokenizeRequest setRequestData(String chid, String clientName)
            throws PFSAPIException, UnsupportedEncodingException, JSONException {
        // Assigned in each branch that does not throw, so it is always set when the OPC step is
        // reached.
        UserAddress userAddress;
        // Used as the display name when clientName is empty and one of the fixed CHIDs skips the
        // address lookup.
        String displayName = "FNAME LNAME";
        // For these three CHIDs the GetAddress call is skipped and the fixed address below is
        // used; every other CHID needs a successful address lookup.
        if (!chid.equals("13131313") && !chid.equals("23232323") && !chid.equals("25252525")) {
            //User Address for push provisioning.
            //Gather the user session data from the API to get the user's address - API Call to GetAddress
            JsonObject addrResult = APITasks.GetAddressTask(userContext, APIUrl, token, chid);
            if (addrResult != null) {
                // An address response with a Message key is an API error; otherwise Gson maps the
                // JSON fields onto AddressInfo.
                if (!addrResult.has("Message")) {
                    AddressInfo addr = new Gson().fromJson(addrResult.toString(), AddressInfo.class);
                    //Create the address object
                    userAddress = UserAddress.newBuilder()
                            .setAddress1(addr.address1)
                            .setAddress2(addr.address2)
                            .setCountryCode(addr.countryCode)
                            .setLocality(addr.locality)
                            .setAdministrativeArea(addr.administrativeArea)
                            .setPostalCode(addr.postalCode)
                            .setName(addr.name)
                            .setPhoneNumber(addr.phoneNumber)
                            .build();
                    //Sets the display name to user name if provided, else use user address name.
                    if (clientName != null && !clientName.isEmpty()) {
                        // A non-empty clientName wins; otherwise the name from the address record
                        // becomes the card's display name.
                        displayName = clientName;
                    } else {
                        displayName = addr.name;
                    }
                }
                else {
                    Log.e("TapAndPay",addrResult.get("Message").getAsString());
                    throw new PFSAPIException("Error occurred during GetAddress API request. Message: " +
                            addrResult.get("Message").getAsString());
                }
            }
            else {
                // A null response is wrapped in a Message object so that the log entry and
                // exception text match the API-error branch.
                addrResult = new JsonObject();
                addrResult.addProperty("Message","Result was null.");
                Log.e("TapAndPay",addrResult.get("Message").getAsString());
                throw new PFSAPIException("Error occurred during GetAddress API request. Message: " +
                        addrResult.get("Message").getAsString());
            }
        }
        else {
            //Sets default values
            userAddress = UserAddress.newBuilder()
                    .setAddress1("Addr1")
                    .setAddress2("Addr2")
                    .setCountryCode("USA")
                    .setLocality("Maitland")
                    .setAdministrativeArea("FL")
                    .setPostalCode("32751")
                    .setName("FNAME LNAME")
                    .setPhoneNumber("4075550100")
                    .build();
            // In the fixed-address branch a non-empty clientName still replaces the default
            // display name.
            if (clientName != null && !clientName.isEmpty()) {
                displayName = clientName;
            }
        }
        //Get the OPC
        String OPC = APITasks.GetOPCTask(userContext, APIUrl, token, chid);
        if (OPC != null) {
            // As with login, any response containing the text Message is treated as an error, and
            // no request is built.
            if (!OPC.contains("Message")) {
                // Removes every double-quote character, for example the JSON string "abc" arrives
                // quoted and becomes abc.
                String strippedBase64 = OPC.replace("\"", "");
                Log.i("TapAndPay", "OPC base64 received.");
                byte[] OPCasBytes;
                try {
                    // The base64 text is not decoded: the card payload is the UTF-8 bytes of the
                    // base64 string itself.
                    OPCasBytes = strippedBase64.getBytes("UTF-8");
                    //Create request data
                    return new PushTokenizeRequest.Builder()
                                    .setUserAddress(userAddress)
                                    .setOpaquePaymentCard(OPCasBytes) // byte[] binary
                                    .setNetwork(TapAndPay.CARD_NETWORK_MASTERCARD) // Network code
                                    .setTokenServiceProvider(TapAndPay.TOKEN_PROVIDER_MASTERCARD) // Token service provider code
                                    .setDisplayName(displayName).build();
                } catch (UnsupportedEncodingException e) {
                    Log.e("TapAndPay","pushTokenizeRequest Error: " + e.getMessage());
                    // The exception is rethrown with a prefix so callers can tell which step
                    // failed.
                    throw new UnsupportedEncodingException("pushTokenizeRequest Error: " + e.getMessage());
                }
            } else {
                throw new PFSAPIException("OPC Generation: Error occurred during API request.");
            }
        }
        else {
            throw new PFSAPIException("OPC Generation: Error occurred during API request.");
        }
    }

    /* Go for pushProvisioning in the Google Wallet */
    public void tokenizeCard(Activity userActivity, PushTokenizeRequest request, int REQUEST_CODE) {
        // Opens Google Wallet's push-provisioning flow for the prepared request; its outcome
        // returns to userActivity under REQUEST_CODE, not to this helper.
        tapAndPayClient.pushTokenize(userActivity, request, REQUEST_CODE);
    }

    /* Retokenize from Google Wallet */
    public void retokenize(Activity userActivity, String TUR, String displayName, int REQUEST_CODE) {
        // Provisions from an existing token reference rather than from an OPC payload, so no API
        // call or address is needed.
        tapAndPayClient.tokenize(
                userActivity,
                TUR,
                TapAndPay.CARD_NETWORK_MASTERCARD,
                displayName,
                TapAndPay.TOKEN_PROVIDER_MASTERCARD,
                REQUEST_CODE);
    }

    /* SetDefault in Google Wallet */
    public void setDefault(Activity userActivity, String tur, int REQUEST_CODE)
            throws NullPointerException {
        // An explicit reference is used first; if it is null or empty, the reference found by the
        // last tokenInActiveWallet call is used, and if neither exists, NullPointerException is
        // thrown.
        String tokenRef = tur;
        if (tur == null || tur.isEmpty()) {
            if (thisTUR != null && !thisTUR.isEmpty()) {
                tokenRef = thisTUR;
            }
            else {
                throw new NullPointerException("Token Unique Reference not set.");
            }
        }
        tapAndPayClient.requestSelectToken(userActivity, tokenRef, TapAndPay.TOKEN_PROVIDER_MASTERCARD, REQUEST_CODE);
    }

    // Maps the token state code to a readable label.
    public String getTokenState(int tokenState) {
        // Codes 1 to 6 get fixed labels; any other code is returned as text, for example 999
        // becomes "Unknown: 999".
        String result;
        switch (tokenState) {
            case 1:
                result = "Untokenized";
                break;
            case 2:
                result = "Pending";
                break;
            case 3:
                result = "Awaiting Verification";
                break;
            case 4:
                result = "Suspended";
                break;
            case 5:
                result = "Active";
                break;
            case 6:
                result = "Felica Provisioning Pending";
                break;
            default:
                result = "Unknown: " + tokenState;
                break;
        }
        return result;
    }

    //Maps the error code to a string message
    public String getErrorMessage(int error) {
        // Gives fixed texts for the listed TapAndPay status codes; any other code is appended to a
        // generic message, for example 16 becomes "TapAndPay Unknown error: 16".
        String errMsg;
        switch (error) {
            case 4:
                errMsg = "Google Sign in required.";
                break;
            case 5:
                errMsg = "TapAndPay Invalid Account.";
                break;
            case 6:
                errMsg = "TapAndPay Resolution required.";
                break;
            case 7:
                errMsg = "Network Error";
                break;
            case 8:
                errMsg = "TapAndPay Internal Error";
                break;
            case 10:
                errMsg = "TapAndPay Developer Error";
                break;
            case 13:
                errMsg = "TapAndPay Error";
                break;
            case 14:
                errMsg = "TapAndPay Interrupted";
                break;
            case 17:
                errMsg = "TapAndPay API not connected.";
                break;
            case 15002:
                errMsg = "No Active Wallet";
                break;
            case 15003:
                errMsg = "Token not found";
                break;
            case 15004:
                errMsg = "Invalid Token state.";
                break;
            case 15005:
                errMsg = "TapAndPay Attestation Error.";
                break;
            case 15009:
                errMsg = "TapAndPay Unavailable";
                break;
            default:
                errMsg = "TapAndPay Unknown error: " + error;
                break;
        }
        return errMsg;
    }
}
