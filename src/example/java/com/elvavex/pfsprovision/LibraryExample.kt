/*
 * Runs the provisioning helper's calls end to end on Robolectric and prints each answer: set the
 * listeners, init, log in, build the push request from the issuer's data, open the wallet screen,
 * then check the wallet. Wallet answers wait on the main looper until it is idled, so the
 * listeners must be set before the calls whose answers they print.
 */
package com.elvavex.pfsprovision

import android.app.Activity
import android.os.Looper
import com.elvavex.pfsprovision.Helpers.PushProvisioningHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library example (README): init, setAPIToken, setRequestData, tokenizeCard and
 * tokenInActiveWallet for a cardholder of the sample data, against the issuer API's and Google
 * Wallet's stand-ins, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        val api = startIssuerApi()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = PushProvisioningHelper()
        helper.setOnGoogleTokensListedListener { found, tokens ->
            println("wallet tokens listed: found=$found " + tokens.map { "${it.PanSuffix} ${it.StatusText}" })
        }
        helper.setOnTokenCheckedListener { found, token ->
            println("tokenInActiveWallet: found=$found status=${token.StatusText} TUR=${token.TUR}")
        }

        helper.init(activity.applicationContext, true)
        helper.setAPIToken(USER, PASSWORD)
        println("setAPIToken: token received")
        // An empty display name makes the request carry the issuer's name, which is Ana Lima for
        // CHID.
        val request = helper.setRequestData(CHID, "")
        println("setRequestData: displayName=${request.displayName} address=${request.userAddress.address1}, " +
            "${request.userAddress.locality} ${request.userAddress.postalCode}, OPC ${request.opaquePaymentCard.size} bytes")
        // The wallet screen is started for a result with request code 100, which the next print
        // reads back.
        helper.tokenizeCard(activity, request, 100)
        println("tokenizeCard: wallet screen opened with request code " +
            shadowOf(activity).nextStartedActivityForResult.requestCode)
        // Runs the queued wallet answers, so the token listing reaches its listener.
        shadowOf(Looper.getMainLooper()).idle()
        // Uses the API token from setAPIToken to look up CHID's token at the issuer, then in the
        // wallet; the answer arrives on the next idle.
        helper.tokenInActiveWallet(CHID)
        shadowOf(Looper.getMainLooper()).idle()
        api.stop()
    }
}
