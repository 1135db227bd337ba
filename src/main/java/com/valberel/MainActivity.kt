/*
 * Passes the results of the two tokenize request codes to TapAndPayAdapter, which on RESULT_OK
 * checks the wallet through this activity's helper.
 */
package com.valberel

import android.app.Activity
import android.content.Intent
import com.elvavex.pfsprovision.Helpers.PushProvisioningHelper
import com.facebook.react.ReactActivity

/**
 * The app's React activity. It holds the provisioning helper that the TapAndPay module uses, and
 * receives the answers of the Google Wallet screens that the helper opens.
 */
class MainActivity : ReactActivity() {

    /**
     * Created once with the activity, so every user of it shares the same instance's listeners and
     * state.
     */
    val pushProvisioningHelper = PushProvisioningHelper()

    override fun getMainComponentName(): String = MAIN_COMPONENT_NAME

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_TOKENIZE || requestCode == REQUEST_CODE_RE_TOKENIZE) {
            // Any other result code does nothing here, and any other request code goes straight to
            // super.
            when (resultCode) {
                Activity.RESULT_OK -> TapAndPayAdapter.verifyCardAddedToWallet(pushProvisioningHelper)
                Activity.RESULT_CANCELED -> TapAndPayAdapter.onAddToWalletCancelled()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
