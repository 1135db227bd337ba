package com.valberel

import com.elvavex.pfsprovision.CHID
import com.elvavex.pfsprovision.LAST_FOUR
import com.elvavex.pfsprovision.PASSWORD
import com.elvavex.pfsprovision.USER
import com.elvavex.pfsprovision.startIssuerApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start (README): MainApplication and MainActivity from the manifest, with the issuer
 * API's and Google Wallet's stand-ins; JavaScript's part calls initialise, alreadyRegistered and
 * addToWallet, the user accepts on the wallet's screen, and every result and event is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowReactMarker::class])
class AppStart {
    @Test
    fun run() {
        val api = startIssuerApi()
        val js = JsSide.start()
        js.module.initialise(USER, PASSWORD, true, js.promise("initialise"))
        js.module.alreadyRegistered(LAST_FOUR, js.promise("alreadyRegistered"))
        js.idle()
        js.module.addToWallet(CHID, "Ana", "Lima", js.promise("addToWallet"))
        js.answerWallet()
        js.received.forEach(::println)
        api.stop()
    }
}
