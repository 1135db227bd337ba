/*
 * Carries one wallet token to the listeners; until set, its fields hold false, 0 and null.
 */
package com.elvavex.pfsprovision.Models;

/**
 * A wallet token as the helper reports it: its state code and text, its unique reference (TUR),
 * whether it is the default card and the card's last four digits.
 */
public class TokenInfo {
    public boolean isDefault;
    public int StatusCode;
    public String StatusText;
    public String TUR;
    public String PanSuffix;

    public TokenInfo() {
    }
}
