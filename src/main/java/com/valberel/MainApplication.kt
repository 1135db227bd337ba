/*
 * Supplies React Native with its packages and JS entry point. The package list is kept as a
 * property, so the host and other code get the same instances.
 */
package com.valberel

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

/**
 * Must match the name under which the JavaScript registers its root component; MainActivity
 * returns it.
 */
const val MAIN_COMPONENT_NAME = "valberel"

/** The app's React Native host; React Native loads its native libraries itself when it starts. */
class MainApplication : Application(), ReactApplication {

    /** React Native's main package and the app's own, which makes the TapAndPay module. */
    val packages: List<ReactPackage> = listOf(MainReactPackage(), TapAndPayPackage())

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = this@MainApplication.packages

        override fun getJSMainModuleName(): String = "index"

        // Turned off, so no development server or developer menu is used.
        override fun getUseDeveloperSupport(): Boolean = false
    }
}
