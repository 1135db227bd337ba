// Stand-in for the device's Google Wallet (com.google.android.gms.tapandpay), which no registry
// serves: the members that the provisioning library calls, over one in-memory wallet.
package com.google.android.gms.tapandpay;

import android.content.Context;

public interface TapAndPay {
    int CARD_NETWORK_MASTERCARD = 3;
    int TOKEN_PROVIDER_MASTERCARD = 3;

    interface DataChangedListener {
        void onDataChanged();
    }

    static TapAndPayClient getClient(Context context) {
        // Unlike the real client, which reaches the device's wallet through Google Play services,
        // this returns one in-memory wallet per application.
        return TapAndPayClient.forApplication(context.getApplicationContext());
    }
}
