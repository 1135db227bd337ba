/*
 * Checked exception carrying only a message, for an MDES lookup failure.
 */
package com.elvavex.pfsprovision.CustomExceptions;

public class MDESNotFoundException extends Exception {

    public MDESNotFoundException(String message) {
        super(message);
    }
}
