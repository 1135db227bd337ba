// Stand-in for the device's Google Wallet (com.google.android.gms.tapandpay.issuer): what the
// issuer hands the wallet to add a card.
package com.google.android.gms.tapandpay.issuer;

public class PushTokenizeRequest {
    private UserAddress userAddress;
    private byte[] opaquePaymentCard;
    private int network;
    private int tokenServiceProvider;
    private String displayName;

    public UserAddress getUserAddress() { return userAddress; }
    public byte[] getOpaquePaymentCard() { return opaquePaymentCard; }
    public String getDisplayName() { return displayName; }

    public static class Builder {
        private final PushTokenizeRequest request = new PushTokenizeRequest();

        public Builder setUserAddress(UserAddress address) { request.userAddress = address; return this; }
        public Builder setOpaquePaymentCard(byte[] opc) { request.opaquePaymentCard = opc; return this; }
        public Builder setNetwork(int network) { request.network = network; return this; }
        public Builder setTokenServiceProvider(int tsp) { request.tokenServiceProvider = tsp; return this; }
        public Builder setDisplayName(String displayName) { request.displayName = displayName; return this; }
        public PushTokenizeRequest build() { return request; }
    }
}
