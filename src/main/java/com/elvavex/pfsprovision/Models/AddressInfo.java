/*
 * Holds one address in public fields, so Gson fills each one whose name matches a key in the body.
 */
package com.elvavex.pfsprovision.Models;

/**
 * The cardholder's address from the API's GetAddress body, filled by Gson by field name.
 */
public class AddressInfo {
    public String address1;
    public String address2;
    public String countryCode;
    public String locality;
    public String administrativeArea;
    public String postalCode;
    public String name;
    public String phoneNumber;
}
