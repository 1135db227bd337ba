// Stand-in for the device's Google Wallet (com.google.android.gms.tapandpay.issuer): a token as
// the wallet lists it.
package com.google.android.gms.tapandpay.issuer;

/**
 * Unlike Play services' TokenInfo, this stub has no network or token service provider.
 */
public class TokenInfo {
    private final String issuerTokenId;
    private final String fpanLastFour;
    private final int tokenState;
    private final boolean isDefaultToken;

    public TokenInfo(String issuerTokenId, String fpanLastFour, int tokenState, boolean isDefaultToken) {
        this.issuerTokenId = issuerTokenId;
        this.fpanLastFour = fpanLastFour;
        this.tokenState = tokenState;
        this.isDefaultToken = isDefaultToken;
    }

    public String getIssuerTokenId() { return issuerTokenId; }
    public String getFpanLastFour() { return fpanLastFour; }
    public int getTokenState() { return tokenState; }
    public boolean getIsDefaultToken() { return isDefaultToken; }
}
