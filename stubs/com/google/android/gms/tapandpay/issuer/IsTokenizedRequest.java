// Stand-in for the device's Google Wallet (com.google.android.gms.tapandpay.issuer): asks whether
// a card, named by its identifier, has a token.
package com.google.android.gms.tapandpay.issuer;

public class IsTokenizedRequest {
    private String identifier;
    private int network;
    private int tokenServiceProvider;

    public String getIdentifier() { return identifier; }

    public static class Builder {
        private final IsTokenizedRequest request = new IsTokenizedRequest();

        public Builder setIdentifier(String identifier) { request.identifier = identifier; return this; }
        public Builder setNetwork(int network) { request.network = network; return this; }
        public Builder setTokenServiceProvider(int tsp) { request.tokenServiceProvider = tsp; return this; }
        public IsTokenizedRequest build() { return request; }
    }
}
