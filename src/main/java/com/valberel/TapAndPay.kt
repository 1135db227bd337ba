/*
 * Exposes a React Native module named TapAndPay that lets JavaScript set up push provisioning, add
 * a card to Google Wallet and check whether a card is already there. initialise must run first: it
 * copies the helper held by MainActivity into a lateinit field that addToWallet and
 * alreadyRegistered both use. Those two hand the work to TapAndPayAdapter with callbacks that
 * settle the promise and also emit an AndroidCardAdded event. JavaScript therefore hears each
 * outcome twice, once through the promise and once through the event stream.
 */
package com.valberel

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.elvavex.pfsprovision.Helpers.PushProvisioningHelper

const val TAP_AND_PAY_LOG_TAG = "GooglePayLogs"


class TapAndPay(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Set only by initialise. Reading it before that throws, so addToWallet and alreadyRegistered
     * depend on initialise having run first.
     */
    private lateinit var pushProvisioningHelper: PushProvisioningHelper

    /**
     * Holds the digits from the latest alreadyRegistered call and starts empty.
     */
    private var last4Digits : String = ""

    override fun getName(): String {
        return "TapAndPay"
    }

    @ReactMethod
    fun initialise(userName: String, password: String, isSandBox: Boolean, onComplete: Promise): Boolean {
        try {
            // Only MainActivity exposes the helper. Without it the catch below rejects the promise.
            val mainActivity = currentActivity as? MainActivity
                ?: throw IllegalStateException("FIXME: failed to obtain PushProvisioningHelper from MainActivity")
            pushProvisioningHelper = mainActivity.pushProvisioningHelper
            // A failed setup or login resolves with false rather than rejecting, because
            // initialisePushProvisioningHelper catches its own exceptions.
            onComplete.resolve(
                initialisePushProvisioningHelper(
                userName,
                password,
                isSandBox
            ))
        } catch (e: Exception) {
            onComplete.reject("Error during initialise", e)
        }
        // Always returns true, so callers must read the promise for the outcome.
        return true
    }

    @ReactMethod
    fun addToWallet(cardHolderId: String, firstName: String, lastName: String, onComplete: Promise) {

        // Both flows need an activity to launch the wallet UI from. Without one, the promise is
        // rejected before any helper call.
        val launchActivity = currentActivity ?: return onComplete.reject("Error during card tokenization", "Required value was null.")

        // If we have a token unique reference, then the card is already in the wallet and is re-tokenized
        val tur = TapAndPayAdapter.tokenUniqueReference

        // A blank or absent reference means a fresh tokenization. A stored reference is set only
        // when a prior check found this card needing identity verification, and it sends the card
        // through re-tokenization instead.
        if (tur.isNullOrBlank()) {
            TapAndPayAdapter.tokenizeCard(
                cardHolderId,
                "$firstName $lastName",
                pushProvisioningHelper,
                launchActivity,
                { isCardAdded ->
                    updateWalletState(isCardAdded)
                    // The result map copies isCardAdded into each device flag.
                    onComplete.resolve(createWalletStatusMap(isCardAdded))
                },
                { message ->
                    updateWalletState(false)
                    onComplete.reject("Error during card tokenization", message)
                }
            )
        } else {
            TapAndPayAdapter.reTokenizeCard(
                tur,
                "$firstName $lastName",
                pushProvisioningHelper,
                launchActivity,
                { isCardAdded ->
                    updateWalletState(isCardAdded)
                    onComplete.resolve(createWalletStatusMap(isCardAdded))
                },
                { message ->
                    updateWalletState(false)
                    onComplete.reject("Error during card re-tokenization", message)
                }
            )
        }
    }

    @ReactMethod
    fun alreadyRegistered(last4Digits: String, onComplete: Promise): Boolean {
        // Each call checks the card whose digits it passes
        this.last4Digits = last4Digits
        TapAndPayAdapter.verifyCardAddedToWallet(
            pushProvisioningHelper,
            this.last4Digits,
            { isAdded -> updateWalletState(isAdded); onComplete.resolve(createWalletStatusMap(isAdded)) },
            { message -> updateWalletState(false); onComplete.reject("Error during alreadyRegistered", message) }
        )

        // The result of the check is delivered through the promise; the return value is always true.
        return true
    }

    //////
    // A utility method for sending events to the JS side rather than calling back to the client.
    private fun sendEvent(reactContext: ReactApplicationContext,
                          eventName: String,
                          params: WritableMap)
    {
        // Emits on the device event emitter, so any JavaScript listener for eventName receives
        // params; nothing is returned to the caller.
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * JavaScript can also call this directly. Every call, including those from the wallet flows
     * here, emits AndroidCardAdded with the given flag.
     */
    @ReactMethod
    fun updateWalletState(isCardAdded: Boolean) {
        val isCardAddedChanged = Arguments.createMap()
        isCardAddedChanged.putBoolean("isCardAdded", isCardAdded)
        sendEvent(context, "AndroidCardAdded", isCardAddedChanged)
    }

    // Reports the same result for every device flag; the card is always treated as eligible.
    private fun createWalletStatusMap(isCardAddedResult: Boolean): WritableMap {
        // For example, createWalletStatusMap(false) yields isAnyDeviceAdded, isCardOnWalletPhone
        // and isCardOnWalletWatch all false, while eligibleForDigitalWallet stays true.
        return Arguments.createMap().apply {
            putBoolean("isAnyDeviceAdded", isCardAddedResult)
            putBoolean("isCardOnWalletPhone", isCardAddedResult)
            putBoolean("isCardOnWalletWatch", isCardAddedResult)
            putBoolean("eligibleForDigitalWallet", true)
        }
    }

    /**
     * Needs pushProvisioningHelper to be assigned already; initialise sets it just before calling
     * this.
     */
    private fun initialisePushProvisioningHelper(userName: String, password: String, isSandBox: Boolean) : Boolean {
        return try {
            with (pushProvisioningHelper) {
                // requireNotNull throws when no activity is current. The catch below turns that,
                // like any failure from init or setAPIToken, into a false result.
                init(requireNotNull(currentActivity?.applicationContext), isSandBox)
                setAPIToken(userName, password)
            }
            true
        } catch (e: Exception) {
            Log.d(TAP_AND_PAY_LOG_TAG, "Failed to initialise API token, cause: $e")
            false
        }
    }
}
