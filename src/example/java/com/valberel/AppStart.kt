/*
 * Runs the app's native side as its JavaScript would: JsSide calls the TapAndPay module with
 * recording promises, against the local issuer API. The shadows in @Config replace React Native
 * calls that cannot run on the JVM. Each toJs() prints and clears what reached JavaScript since
 * the previous one.
 */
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
        fun toJs() = js.received.onEach { println("  to JS: $it") }.clear()
        println("initialise($USER, isSandBox=true)")
        js.module.initialise(USER, PASSWORD, true, js.promise("initialise"))
        toJs()
        println("alreadyRegistered($LAST_FOUR)")
        js.module.alreadyRegistered(LAST_FOUR, js.promise("alreadyRegistered"))
        // Runs answers queued on the main looper so they reach the promise before printing.
        js.idle()
        toJs()
        println("addToWallet($CHID, Ana, Lima)")
        js.module.addToWallet(CHID, "Ana", "Lima", js.promise("addToWallet"))
        // answerWallet sends RESULT_OK to MainActivity, which asks TapAndPayAdapter to verify the
        // card through the helper.
        println("the user accepts on Google Wallet's screen (request code ${js.answerWallet()})")
        toJs()
        api.stop()
    }
}
