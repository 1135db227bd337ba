/*
 * Checked exception carrying only a message, for a failing API call.
 */
package com.elvavex.pfsprovision.CustomExceptions;

public class PFSAPIException extends Exception {
    public PFSAPIException (String message) {
        super(message);
    }
}
