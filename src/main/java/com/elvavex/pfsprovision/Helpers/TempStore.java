/*
 * Stores the API token, an address string and the error text for each as strings in one private
 * SharedPreferences file, so values written through one TempStore instance can be read by later
 * ones. Every write or removal is committed before the method returns, and each getter returns ""
 * when its key is absent.
 */
package com.elvavex.pfsprovision.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tempstore API token for use with the push provisioning helper
 */
public class TempStore {
    // Shared Preferences reference
    private final SharedPreferences pref;

    // Editor reference for Shared preferences
    private final SharedPreferences.Editor edit;

    // Context
    private final Context _context;

    // Shared preferences file name
    private static final String PREF_NAME = "provTempStore";

    // variables
    private static final String USER_TOKEN = "token";
    private static final String USER_ADDR = "address";
    private static final String USER_ADDR_ERROR = "addrError";
    private static final String USER_TOKEN_ERROR = "tokenError";

    // Constructor
    public TempStore(Context context) {
        this._context = context;
        // MODE_PRIVATE keeps the file readable only by this app; every instance opens the same
        // file by name.
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // One editor is created per instance and reused for every write and removal.
        edit = pref.edit();
    }

    public void setToken(String token) {
        edit.putString(USER_TOKEN, token);
        // commit() writes synchronously, so the new value is saved before setToken returns.
        edit.commit();
    }

    /**
     * Returns "" when no token is stored, so an unset token cannot be told apart from a stored
     * empty string.
     */
    public String getToken() { return pref.getString(USER_TOKEN, ""); }

    public void removeToken() {
        edit.remove(USER_TOKEN);
        edit.commit();
    }

    public void setTokenError(String error) {
        edit.putString(USER_TOKEN_ERROR, error);
        edit.commit();
    }

    public String getTokenError() { return pref.getString(USER_TOKEN_ERROR, ""); }

    public void removeTokenError() {
        edit.remove(USER_TOKEN_ERROR);
        edit.commit();
    }

    public void setAddressError(String error) {
        edit.putString(USER_ADDR_ERROR, error);
        edit.commit();
    }

    public String getAddrError() {
        return pref.getString(USER_ADDR_ERROR, "");
    }

    public void removeAddrError() {
        edit.remove(USER_ADDR_ERROR);
        edit.commit();
    }

    public void setAddress(String address) {
        edit.putString(USER_ADDR, address);
        edit.commit();
    }

    public String getAddr() {
        return pref.getString(USER_ADDR, "");
    }

    public void removeAddr() {
        edit.remove(USER_ADDR);
        edit.commit();
    }
}
