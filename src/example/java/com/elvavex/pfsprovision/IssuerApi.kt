/*
 * Holds the sample login and card numbers that the examples and tests share, and starts the issuer
 * API they all call.
 */
package com.elvavex.pfsprovision

import issuerapi.IssuerApiStandIn
import java.nio.file.Paths

/** The sample data's user and cardholders, as the examples and tests use them. */
const val USER = "cardholder@cardissuer.example"
const val PASSWORD = "Wallet-2026"
const val CHID = "40001234"
const val LAST_FOUR = "4321"
const val VERIFY_CHID = "40005678"
const val VERIFY_LAST_FOUR = "8765"

/** Starts the issuer API's stand-in on a free loopback port and points the library at it. */
fun startIssuerApi(): IssuerApiStandIn =
    IssuerApiStandIn(0, Paths.get("stubs/issuer-api-data.json")).also {
        // The property is global to the JVM, so each start replaces the URL of the one before.
        System.setProperty("pfsprovision.apiUrl", it.apiUrl())
    }
