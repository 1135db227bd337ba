/*
 * Robolectric tests of the wallet module that JsSide exposes, run against an issuer API started
 * for each test and against the in-memory wallet of the TapAndPayClient stub. JsSide stores each
 * promise's outcome in settled under the name given to js.promise. A rejection is stored as a
 * "rejected: message" string, and wallet-state events go into events. The usual order is
 * initialise, then alreadyRegistered, then addToWallet, whose wallet screen js.answerWallet
 * answers with a result code.
 */
package com.valberel

import android.app.Activity
import com.elvavex.pfsprovision.CHID
import com.elvavex.pfsprovision.LAST_FOUR
import com.elvavex.pfsprovision.PASSWORD
import com.elvavex.pfsprovision.USER
import com.elvavex.pfsprovision.VERIFY_CHID
import com.elvavex.pfsprovision.VERIFY_LAST_FOUR
import com.elvavex.pfsprovision.startIssuerApi
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowReactMarker::class])
class TapAndPayTest {
    /**
     * Each test instance starts its own issuer API, and stopApi stops it after the test.
     */
    private val api = startIssuerApi()
    private val js = JsSide.start()
    private val module = js.module

    init {
        // The adapter is one object for the process: a card stored by an earlier test is forgotten.
        storeReference(null)
    }

    /**
     * Reflection reaches the private field, with the TapAndPayAdapter object passed as the
     * receiver. Renaming the property makes this throw NoSuchFieldException at run time.
     */
    private fun storeReference(reference: String?) =
        TapAndPayAdapter::class.java.getDeclaredField("tokenUniqueReference").apply { isAccessible = true }.set(TapAndPayAdapter, reference)

    @After
    fun stopApi() = api.stop()

    /**
     * Valid only for a resolved call. A rejection is stored as a string, and the cast to
     * ReadableMap then throws.
     */
    private fun added(call: String) = (js.settled[call] as ReadableMap).getBoolean("isCardOnWalletPhone")

    private fun initialise(password: String = PASSWORD) = module.initialise(USER, password, true, js.promise("initialise"))

    private fun register(lastFour: String) {
        module.alreadyRegistered(lastFour, js.promise("alreadyRegistered"))
        js.idle()
    }

    /**
     * Answers the wallet screen with resultCode and returns the request code the screen was
     * started with. The re-tokenize test compares that code with REQUEST_CODE_TOKENIZE and
     * REQUEST_CODE_RE_TOKENIZE.
     */
    private fun addToWallet(chid: String, resultCode: Int = Activity.RESULT_OK): Int {
        module.addToWallet(chid, "Ana", "Lima", js.promise("addToWallet"))
        return js.answerWallet(resultCode)
    }

    @Test
    fun initialiseResolvesTrueWithGoodCredentialsAndFalseWithRefused() {
        initialise("wrong")
        assertEquals(false, js.settled["initialise"])
        initialise()
        assertEquals(true, js.settled["initialise"])
    }

    @Test
    fun alreadyRegisteredTellsWhetherTheCardIsInTheWallet() {
        initialise()
        register(LAST_FOUR)
        // The card counts as registered only after addToWallet has added it for CHID. The
        // VERIFY_LAST_FOUR card is never added in this test, so it stays false.
        assertEquals(false, added("alreadyRegistered"))
        addToWallet(CHID)
        register(LAST_FOUR)
        assertEquals(true, added("alreadyRegistered"))
        assertEquals(true, js.events.last())
        register(VERIFY_LAST_FOUR)
        assertEquals(false, added("alreadyRegistered"))
    }

    @Test
    fun addToWalletAddsTheCardWhenTheUserAccepts() {
        initialise()
        register(LAST_FOUR)
        addToWallet(CHID)
        assertEquals(true, added("addToWallet"))
        assertEquals(listOf(false, true), js.events.distinct())
    }

    @Test
    fun addToWalletRejectsWhenTheUserCancels() {
        initialise()
        register(LAST_FOUR)
        // Events are cleared first, so the first event afterwards is the one this cancelled add
        // sends.
        js.events.clear()
        addToWallet(CHID, Activity.RESULT_CANCELED)
        assertEquals("rejected: Error during card tokenization", js.settled["addToWallet"])
        assertEquals(false, js.events.first())
    }

    @Test
    fun addToWalletReTokenizesACardThatNeedsIdentityVerification() {
        initialise()
        register(VERIFY_LAST_FOUR)
        // The first add goes out with REQUEST_CODE_TOKENIZE, resolves false and keeps a token
        // reference. The second, with that reference stored, goes out with
        // REQUEST_CODE_RE_TOKENIZE and resolves true.
        assertEquals(REQUEST_CODE_TOKENIZE, addToWallet(VERIFY_CHID))
        assertEquals(false, added("addToWallet"))
        assertNotNull(TapAndPayAdapter.tokenUniqueReference)
        assertEquals(REQUEST_CODE_RE_TOKENIZE, addToWallet(VERIFY_CHID))
        assertEquals(true, added("addToWallet"))
    }

    @Test
    fun addToWalletRejectsWhenTheWalletRefusesTheStoredReference() {
        initialise()
        storeReference("DWSPMC-NOT-IN-WALLET") // a reference that the wallet no longer holds
        // No initialise-time card was added, so the stub wallet holds no token with this
        // reference, and the call is rejected.
        module.addToWallet(VERIFY_CHID, "Ben", "Ortiz", js.promise("addToWallet"))
        assertEquals("rejected: Error during card re-tokenization", js.settled["addToWallet"])
    }

    @Test
    fun callsWithoutTheAppsActivityReject() {
        // Destroying the host first leaves the module without the app's activity, so both calls
        // reject.
        js.onHostDestroy()
        initialise()
        assertEquals("rejected: Error during initialise", js.settled["initialise"])
        module.addToWallet(CHID, "Ana", "Lima", js.promise("addToWallet"))
        assertEquals("rejected: Error during card tokenization", js.settled["addToWallet"])
    }

    @Test
    fun updateWalletStateSendsTheEvent() {
        // updateWalletState needs no initialise, and each call adds one event, in the order made.
        module.updateWalletState(true)
        module.updateWalletState(false)
        assertEquals(listOf(true, false), js.events)
    }
}
