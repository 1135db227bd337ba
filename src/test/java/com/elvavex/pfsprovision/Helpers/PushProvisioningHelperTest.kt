/*
 * Checks PushProvisioningHelper's public calls against the local issuer API and Robolectric's
 * wallet, with a fresh helper and server for each test. Each test starts with listeners recording
 * into listed and checked and init already done, but with no API token, so tests that need the API
 * call setAPIToken or addCard first. Wallet answers wait on the main looper and reach the
 * listeners only on idle(). Status codes compared here are 5 with the text Active, 3 for the card
 * that waits for verification, and 0 when no token was found.
 */
package com.elvavex.pfsprovision.Helpers

import android.app.Activity
import android.os.Looper
import android.util.Base64
import com.elvavex.pfsprovision.CHID
import com.elvavex.pfsprovision.CustomExceptions.PFSAPIException
import com.elvavex.pfsprovision.LAST_FOUR
import com.elvavex.pfsprovision.Models.TokenInfo
import com.elvavex.pfsprovision.PASSWORD
import com.elvavex.pfsprovision.USER
import com.elvavex.pfsprovision.VERIFY_CHID
import com.elvavex.pfsprovision.startIssuerApi
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PushProvisioningHelperTest {
    /**
     * Property initializers run for each test instance before init, so the helper is pointed at
     * this instance's server.
     */
    private val api = startIssuerApi()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val helper = PushProvisioningHelper()
    private val listed = mutableListOf<Pair<Boolean, List<TokenInfo>>>()
    private val checked = mutableListOf<Pair<Boolean, TokenInfo>>()

    init {
        helper.setOnGoogleTokensListedListener { found, tokens -> listed += found to tokens }
        helper.setOnTokenCheckedListener { found, token -> checked += found to token }
        helper.init(activity.applicationContext, true)
    }

    @After
    fun stopApi() = api.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Adds the cardholder's card to the wallet and returns its token reference. */
    private fun addCard(chid: String = CHID): String {
        helper.setAPIToken(USER, PASSWORD)
        helper.tokenizeCard(activity, helper.setRequestData(chid, ""), 100)
        idle()
        return listed.last().second.last().TUR
    }

    private fun lastScreenRequestCode() = shadowOf(activity).nextStartedActivityForResult.requestCode

    @Test
    fun setAPITokenGetsATokenThatTheApiAccepts() {
        // With no API token yet, the issuer API refuses the request.
        assertThrows(PFSAPIException::class.java) { helper.setRequestData(CHID, "") }
        helper.setAPIToken(USER, PASSWORD)
        assertEquals("Ana Lima", helper.setRequestData(CHID, "").displayName)
    }

    @Test
    fun setAPITokenRejectsMissingOrRefusedCredentialsAndNoServer() {
        // A null user throws NullPointerException and an empty password throws
        // IllegalArgumentException, both before any request.
        assertThrows(NullPointerException::class.java) { helper.setAPIToken(null, PASSWORD) }
        assertThrows(IllegalArgumentException::class.java) { helper.setAPIToken(USER, "") }
        val refused = assertThrows(PFSAPIException::class.java) { helper.setAPIToken(USER, "wrong") }
        // The exception's text includes the API's answer, which has a Message key.
        assertTrue(refused.message!!.contains("Message"))
        api.stop()
        // With the server stopped, the helper reports a null result rather than the connection
        // error.
        val noServer = assertThrows(PFSAPIException::class.java) { helper.setAPIToken(USER, PASSWORD) }
        assertTrue(noServer.message!!.startsWith("Result is null"))
    }

    @Test
    fun getActiveWalletIdAnswersOnceTheWalletHasACard() {
        val ids = mutableListOf<String>()
        helper.setOnWalletIdResultListener { ids += it }
        // An empty wallet gives no answer at all, so ids stays empty rather than receiving an
        // empty string.
        helper.getActiveWalletID()
        idle()
        assertEquals(emptyList<String>(), ids)
        addCard()
        helper.getActiveWalletID()
        idle()
        assertTrue(ids.single().isNotEmpty())
        // A helper that was never given init throws here.
        assertThrows(NullPointerException::class.java) { PushProvisioningHelper().getActiveWalletID() }
    }

    @Test
    fun googleListTokensListsTheWalletAndReRunsWhenItChanges() {
        // An empty wallet still answers, with found false and an empty list.
        helper.googleListTokens()
        idle()
        assertEquals(false to emptyList<TokenInfo>(), listed.single())
        // Adding a card changes the wallet, and the helper lists the tokens again without being
        // asked.
        addCard()
        val (found, tokens) = listed.last()
        assertTrue(found)
        with(tokens.single()) {
            // The first card in the wallet becomes the default.
            assertEquals(listOf(LAST_FOUR, 5, "Active", true), listOf(PanSuffix, StatusCode, StatusText, isDefault))
        }
    }

    @Test
    fun googleIsTokenizedCheckMatchesTheLastFourDigits() {
        addCard()
        val answers = mutableListOf<Pair<Boolean, String>>()
        // Both answers arrive only on idle and in call order; the message is Success either way,
        // so only the flag tells them apart.
        helper.setOnOnIsTokenizedCheckListener { tokenized, message -> answers += tokenized to message }
        helper.googleIsTokenizedCheck(LAST_FOUR)
        helper.googleIsTokenizedCheck("0000")
        idle()
        assertEquals(listOf(true to "Success", false to "Success"), answers)
    }

    @Test
    fun tokenInActiveWalletFindsTheIssuersTokenInTheWallet() {
        val reference = addCard()
        // Looks up the card's references at the issuer API, then finds the matching one in the
        // wallet.
        helper.tokenInActiveWallet(CHID)
        idle()
        val (found, token) = checked.single()
        assertTrue(found)
        assertEquals(listOf(reference, "Active"), listOf(token.TUR, token.StatusText))
        checked.clear()
        val added = addCard("40009999") // the API lists the card's expired reference first
        helper.tokenInActiveWallet("40009999")
        idle()
        // The match has to pass over the expired reference and return the newly added one.
        assertEquals(true to added, checked.single().let { it.first to it.second.TUR })
    }

    @Test
    fun tokenInActiveWalletReportsMissingTokens() {
        // Null and empty chids throw before any request is made.
        assertThrows(NullPointerException::class.java) { helper.tokenInActiveWallet(null) }
        assertThrows(IllegalArgumentException::class.java) { helper.tokenInActiveWallet("") }
        helper.setAPIToken(USER, PASSWORD)
        // Both of these misses end in found false with a TokenInfo of status 0, not an exception.
        helper.tokenInActiveWallet(VERIFY_CHID) // the API has no token for this card: 404
        helper.tokenInActiveWallet("40009999") // the API's token is not in the wallet
        idle()
        // Both answers arrive, in call order, on the single idle.
        assertEquals(listOf(false, false), checked.map { it.first })
        assertEquals(listOf(0, 0), checked.map { it.second.StatusCode })
    }

    @Test
    fun tokenInActiveWalletReportsAnEmptyTokenList() {
        // This server answers every path under /api/ with 200 and an empty JSON array, the token
        // request included.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("[]".toByteArray()) } }
            start()
        }
        // Replaces this test's URL; init runs again so the helper takes it up, and the next test's
        // startIssuerApi sets it back.
        System.setProperty("pfsprovision.apiUrl", "http://127.0.0.1:${server.address.port}/api/")
        helper.init(activity.applicationContext, true)
        helper.tokenInActiveWallet(CHID)
        server.stop(0)
        // No idle is needed here: an empty list is reported as soon as the call returns.
        assertFalse(checked.single().first)
    }

    @Test
    fun setRequestDataBuildsTheRequestFromTheIssuersData() {
        helper.setAPIToken(USER, PASSWORD)
        // A non-empty display name replaces the issuer's name, while the address still comes from
        // the API.
        val request = helper.setRequestData(CHID, "A. Lima")
        assertEquals("A. Lima", request.displayName)
        assertEquals(listOf("12 Harbour Street", "Orlando", "32801", "Ana Lima"),
            with(request.userAddress) { listOf(address1, locality, postalCode, name) })
        // opaquePaymentCard is Base64-encoded JSON built from the issuer's data; this card needs
        // no identity verification.
        val card = String(Base64.decode(request.opaquePaymentCard, Base64.DEFAULT))
        assertTrue(card, card.contains("\"lastFour\":\"$LAST_FOUR\"") && card.contains("\"identityVerification\":false"))
    }

    @Test
    fun setRequestDataUsesTheFixedAddressAndReportsApiFailures() {
        helper.setAPIToken(USER, PASSWORD)
        // For chid 13131313 the helper returns a fixed name and address instead of the issuer's,
        // even with a null display name.
        val fixed = helper.setRequestData("13131313", null)
        assertEquals(listOf("FNAME LNAME", "Addr1", "Maitland"), listOf(fixed.displayName, fixed.userAddress.address1, fixed.userAddress.locality))
        // An unknown chid's failure carries the API's own text.
        val unknown = assertThrows(PFSAPIException::class.java) { helper.setRequestData("99999999", "") }
        assertTrue(unknown.message!!.contains("No cardholder with chid 99999999"))
        api.stop()
        // With the server stopped, the message ends in Result was null.
        val noAnswer = assertThrows(PFSAPIException::class.java) { helper.setRequestData(CHID, "") }
        assertTrue(noAnswer.message!!.endsWith("Result was null."))
    }

    @Test
    fun tokenizeCardAddsTheCardAndOpensTheWalletScreen() {
        addCard()
        // The request code given to tokenizeCard is passed to the wallet screen unchanged.
        assertEquals(100, lastScreenRequestCode())
        assertEquals(LAST_FOUR, listed.last().second.single().PanSuffix)
    }

    @Test
    fun retokenizeActivatesATokenAwaitingVerification() {
        // VERIFY_CHID's card enters the wallet with status 3; retokenize with its reference, a
        // display name and request code 101 brings it to 5 after idle.
        val reference = addCard(VERIFY_CHID)
        assertEquals(3, listed.last().second.single().StatusCode)
        helper.retokenize(activity, reference, "Ben Ortiz", 101)
        idle()
        assertEquals(101, lastScreenRequestCode())
        assertEquals(5, listed.last().second.single().StatusCode)
    }

    @Test
    fun setDefaultSelectsTheGivenOrLastFoundToken() {
        val first = addCard()
        val second = addCard(VERIFY_CHID)
        // The given reference becomes the default and the other card loses it, as the listing
        // keyed by TUR shows.
        helper.setDefault(activity, second, 102)
        idle()
        assertEquals(102, lastScreenRequestCode())
        assertEquals(mapOf(first to false, second to true), listed.last().second.associate { it.TUR to it.isDefault })
        // An empty reference throws NullPointerException; only null falls back to a found token.
        assertThrows(NullPointerException::class.java) { helper.setDefault(activity, "", 102) }
        // tokenInActiveWallet keeps the token it found, here the first card's, and
        // setDefault(null) then uses it.
        helper.tokenInActiveWallet(CHID)
        idle()
        helper.setDefault(activity, null, 102)
        idle()
        assertEquals(mapOf(first to true, second to false), listed.last().second.associate { it.TUR to it.isDefault })
    }
}
