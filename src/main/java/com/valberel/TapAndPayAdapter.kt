/*
 * Drives the Google Wallet add, re-add and lookup flows through a PushProvisioningHelper, keeping
 * state across them in a singleton. tokenizeCard and reTokenizeCard store the caller's success and
 * failure callbacks before launching the helper with a request code. Later code can then finish
 * the flow through onAddToWalletCancelled or through the default callbacks of
 * verifyCardAddedToWallet. verifyCardAddedToWallet lists the wallet's tokens, matches the card by
 * its last four digits and maps its status to a registered flag. It also records a token reference
 * when the card needs identity verification.
 */
package com.valberel

import android.app.Activity
import android.util.Log
import com.elvavex.pfsprovision.Helpers.PushProvisioningHelper

/**
 * Tokenization and re-tokenization are launched with different request codes.
 */
const val REQUEST_CODE_TOKENIZE = 100
const val REQUEST_CODE_RE_TOKENIZE = 101

/**
 * After a failed listing, a first token carrying this status code is reported as an error rather
 * than as "not added".
 */
private const val GOOGLE_GET_TOKEN_UNSUCCESSFUL_ERROR_CODE = 999

// Encapsulates the various TokenStatus values used by the PFS Provisioning SDK. This is also used to
// parse the status returned from Google's GetTokens()
private const val TOKEN_STATUS_UNKNOWN =999
private const val TOKEN_STATUS_UNTOKENIZED = 1
private const val TOKEN_STATUS_PENDING = 2
private const val TOKEN_STATUS_NEEDS_IDENTITY_VERIFICATION = 3
private const val TOKEN_STATUS_SUSPENDED = 4
private const val TOKEN_STATUS_ACTIVE = 5


object TapAndPayAdapter {

    // If the card is found in the wallet needing identity verification, its token unique reference is stored here
    var tokenUniqueReference: String? = null
    /**
     * Only this object writes it; TapAndPay reads it to choose re-tokenization over a fresh add.
     */
    private set

    /**
     * Holds the digits from the most recent verification. The default argument of
     * verifyCardAddedToWallet falls back to it.
     */
    var cardLast4Digits: String = ""

    /**
     * Callbacks of the latest add or re-add request. Each new request overwrites them, so only the
     * most recent caller is notified.
     */
    private var onAddToWalletSuccess: ((Boolean) -> Unit)? = null
    private var onAddToWalletError: ((String) -> Unit)? = null

    // Attempts to add the card to the user device's Google Wallet
    fun tokenizeCard (
        cardHolderId: String,
        displayName: String,
        pushProvisioningHelper: PushProvisioningHelper,
        activity: Activity,
        onSuccess: (isCardAdded: Boolean) -> Unit,
        onFailure: (message: String) -> Unit
    ) {
        // Stored before the launch so that a later cancellation or verification still reaches this
        // caller.
        onAddToWalletSuccess = onSuccess
        onAddToWalletError = onFailure
        try {
            val requestData = pushProvisioningHelper.setRequestData(cardHolderId, displayName)
            Log.d(TAP_AND_PAY_LOG_TAG, "tokenizeCard() called, requestData generated, calling PushProvisioningHelper to tokenize card")
            // Nothing here calls onSuccess; only the stored callbacks can report success
            // afterwards.
            pushProvisioningHelper.tokenizeCard(activity, requestData, REQUEST_CODE_TOKENIZE)
        } catch (e: Exception) {
            Log.d(TAP_AND_PAY_LOG_TAG, "Exception occurred during tokenization: $e")
            onFailure("Exception occurred during tokenization: $e")
        }
    }
    fun reTokenizeCard(tur: String, displayName: String, pushProvisioningHelper: PushProvisioningHelper, activity: Activity,
                       onSuccess: (isCardAdded: Boolean) -> Unit,
                       onFailure: (message: String) -> Unit) {
        onAddToWalletSuccess = onSuccess
        onAddToWalletError = onFailure
        try {
            pushProvisioningHelper.retokenize(activity, tur, displayName, REQUEST_CODE_RE_TOKENIZE)
        } catch (e: Exception) {
            Log.d(TAP_AND_PAY_LOG_TAG, "Exception occurred during re-tokenization: $e")
            onFailure("Exception occurred during re-tokenization: $e")
        }
    }

    /**
     * Does nothing if no add or re-add has been started, since the stored callback is then still
     * null.
     */
    fun onAddToWalletCancelled() {
        onAddToWalletError?.invoke("User cancelled the 'Add to Google Wallet' flow")
    }

    /**
     * JvmOverloads makes the defaulted forms callable from Java. Those defaults forward to the
     * stored add-to-wallet callbacks.
     */
    @JvmOverloads
    fun verifyCardAddedToWallet(
        pushProvisioningHelper: PushProvisioningHelper,
        cardLast4Digits: String = this.cardLast4Digits,
        onSuccess: (isRegistered: Boolean) -> Unit = { isCardAdded -> onAddToWalletSuccess?.invoke(isCardAdded) },
        onError: (message: String) -> Unit = { message -> onAddToWalletError?.invoke(message)}
    ) {
        // Stored so that a later call made without digits reuses them.
        this.cardLast4Digits = cardLast4Digits
        pushProvisioningHelper.googleListTokens()
        // The outcome arrives through this listener rather than as a return value.
        pushProvisioningHelper.setOnGoogleTokensListedListener { getGoogleTokensSuccess, tokens ->
            if (getGoogleTokensSuccess) {
                // A listing clears the stored reference; only a card needing verification sets it.
                tokenUniqueReference = null
                // Only the first token whose PanSuffix equals the digits counts. For example,
                // status 3 for "1234" gives isRegistered false and stores that token's TUR.
                tokens?.firstOrNull { it.PanSuffix == cardLast4Digits }?.let {
                    val isCardRegistered = checkIsCardRegistered(it.StatusCode)
                    if (it.StatusCode == TOKEN_STATUS_NEEDS_IDENTITY_VERIFICATION) {
                        // Only this status records the reference.
                        tokenUniqueReference = it.TUR
                    }
                    Log.i(TAP_AND_PAY_LOG_TAG, "Card found in Google Wallet, isRegistered status: $isCardRegistered")
                    onSuccess(isCardRegistered)

                } ?: run {
                    Log.i(TAP_AND_PAY_LOG_TAG, "Card not found in Google Wallet")
                    onSuccess(false)
                }
            } else {
                // On failure, the first token, if any, carries the error details. A null or empty
                // list falls through to onSuccess(false).
                val err = tokens?.firstOrNull()
                if (err?.StatusCode == GOOGLE_GET_TOKEN_UNSUCCESSFUL_ERROR_CODE) {
                    Log.d(TAP_AND_PAY_LOG_TAG, "GetTokenStatus unsuccessful, cause: \$${err.StatusText}")
                    onError("GetTokenStatus was unsuccessful, cause: ${err.StatusText}")
                }
                else {
                    onSuccess(false)
                }
            }
        }
    }

    /**
     * For example, status 2, 4 or 5 gives true, while 1, 3 and any unlisted code give false.
     */
    private fun checkIsCardRegistered(cardTokenStatusCode: Int) : Boolean {
        return when (cardTokenStatusCode) {
            TOKEN_STATUS_UNTOKENIZED,
            TOKEN_STATUS_NEEDS_IDENTITY_VERIFICATION -> false

            TOKEN_STATUS_PENDING, TOKEN_STATUS_SUSPENDED, TOKEN_STATUS_ACTIVE -> true

            else -> false
        }
    }

}
