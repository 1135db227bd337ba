// Stand-in for the device's Google Wallet (com.google.android.gms.tapandpay.issuer): the
// cardholder's address that goes with a push tokenize request.
package com.google.android.gms.tapandpay.issuer;

public class UserAddress {
    private String address1;
    private String address2;
    private String countryCode;
    private String locality;
    private String administrativeArea;
    private String postalCode;
    private String name;
    private String phoneNumber;

    /**
     * Unlike Play services' UserAddress, which also reads back address2, country code,
     * administrative area and phone number, this stub has getters for only these four.
     */
    public String getAddress1() { return address1; }
    public String getLocality() { return locality; }
    public String getPostalCode() { return postalCode; }
    public String getName() { return name; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final UserAddress address = new UserAddress();

        public Builder setAddress1(String value) { address.address1 = value; return this; }
        public Builder setAddress2(String value) { address.address2 = value; return this; }
        public Builder setCountryCode(String value) { address.countryCode = value; return this; }
        public Builder setLocality(String value) { address.locality = value; return this; }
        public Builder setAdministrativeArea(String value) { address.administrativeArea = value; return this; }
        public Builder setPostalCode(String value) { address.postalCode = value; return this; }
        public Builder setName(String value) { address.name = value; return this; }
        public Builder setPhoneNumber(String value) { address.phoneNumber = value; return this; }
        public UserAddress build() { return address; }
    }
}
