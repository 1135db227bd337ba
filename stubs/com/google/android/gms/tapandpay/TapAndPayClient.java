// Stand-in for the device's Google Wallet (com.google.android.gms.tapandpay), which no registry
// serves. One wallet for each application process, kept in memory; failures come as
// ApiException(new Status(code)), and the wallet's screen answers through the calling activity.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.IsTokenizedRequest;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class TapAndPayClient implements TapAndPay {
    static final int STATUS_NO_ACTIVE_WALLET = 15002;
    static final int STATUS_TOKEN_NOT_FOUND = 15003;
    static final int STATE_NEEDS_IDENTITY_VERIFICATION = 3;
    static final int STATE_ACTIVE = 5;
    private static final String WALLET_SCREEN = "com.google.android.gms.tapandpay.WALLET_SCREEN";
    private static final Map<Context, TapAndPayClient> WALLETS = new WeakHashMap<>();

    private final List<TokenInfo> tokens = new ArrayList<>();
    private final List<DataChangedListener> listeners = new ArrayList<>();
    private String walletId;

    static synchronized TapAndPayClient forApplication(Context application) {
        TapAndPayClient wallet = WALLETS.get(application);
        if (wallet == null) {
            wallet = new TapAndPayClient();
            WALLETS.put(application, wallet);
        }
        return wallet;
    }

    public void registerDataChangedListener(DataChangedListener listener) {
        listeners.add(listener);
    }

    public Task<String> getActiveWalletId() {
        return walletId == null ? failure(STATUS_NO_ACTIVE_WALLET) : Tasks.forResult(walletId);
    }

    public Task<List<TokenInfo>> listTokens() {
        return Tasks.forResult(new ArrayList<>(tokens));
    }

    public Task<Boolean> isTokenized(IsTokenizedRequest request) {
        for (TokenInfo token : tokens) {
            if (token.getFpanLastFour().equals(request.getIdentifier())) {
                return Tasks.forResult(true);
            }
        }
        return Tasks.forResult(false);
    }

    public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String issuerTokenId) {
        TokenInfo token = find(issuerTokenId);
        return token == null ? failure(STATUS_TOKEN_NOT_FOUND)
                : Tasks.forResult(new TokenStatus(token.getTokenState(), token.getIsDefaultToken()));
    }

    /** The opaque payment card is the base64 text of a JSON object issued by the card's issuer. */
    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        // Google Wallet passes the opaque card on unread and adds the card only after the user
        // finishes its screens. This stub instead parses the card as base64 JSON and stores the
        // token before opening its screen, so the token stays even when the activity then gets
        // RESULT_CANCELED.
        JSONObject card;
        try {
            card = new JSONObject(new String(Base64.decode(request.getOpaquePaymentCard(), Base64.DEFAULT),
                    StandardCharsets.UTF_8));
            tokens.add(new TokenInfo(card.getString("tokenReference"), card.getString("lastFour"),
                    card.getBoolean("identityVerification") ? STATE_NEEDS_IDENTITY_VERIFICATION : STATE_ACTIVE,
                    tokens.isEmpty()));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Unreadable opaque payment card", e);
        }
        if (walletId == null) {
            walletId = UUID.randomUUID().toString();
        }
        changed(activity, requestCode);
    }

    public void tokenize(Activity activity, String issuerTokenId, int network, String displayName,
                         int tokenServiceProvider, int requestCode) {
        // Unlike the real wallet's verification flow, the token turns ACTIVE at once here, and the
        // network, display name and provider arguments are ignored.
        TokenInfo token = existing(issuerTokenId);
        tokens.set(tokens.indexOf(token), new TokenInfo(issuerTokenId, token.getFpanLastFour(), STATE_ACTIVE,
                token.getIsDefaultToken()));
        changed(activity, requestCode);
    }

    public void requestSelectToken(Activity activity, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        existing(issuerTokenId);
        for (int i = 0; i < tokens.size(); i++) {
            TokenInfo token = tokens.get(i);
            tokens.set(i, new TokenInfo(token.getIssuerTokenId(), token.getFpanLastFour(), token.getTokenState(),
                    token.getIssuerTokenId().equals(issuerTokenId)));
        }
        changed(activity, requestCode);
    }

    private TokenInfo find(String issuerTokenId) {
        for (TokenInfo token : tokens) {
            if (token.getIssuerTokenId().equals(issuerTokenId)) {
                return token;
            }
        }
        return null;
    }

    private TokenInfo existing(String issuerTokenId) {
        TokenInfo token = find(issuerTokenId);
        if (token == null) {
            throw new IllegalArgumentException(new ApiException(new Status(STATUS_TOKEN_NOT_FOUND)));
        }
        return token;
    }

    /** Tells the listeners, then opens the wallet's screen, whose answer reaches the activity. */
    private void changed(Activity activity, int requestCode) {
        for (DataChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged();
        }
        activity.startActivityForResult(new Intent(WALLET_SCREEN), requestCode);
    }

    private static <T> Task<T> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
