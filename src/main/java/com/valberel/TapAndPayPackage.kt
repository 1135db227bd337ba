/*
 * Creates a new TapAndPay module bound to the given context each time React Native asks for
 * modules, and no views; JsSide relies on this to pass its own context.
 */
package com.valberel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the TapAndPay module with React Native. */
class TapAndPayPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TapAndPay(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
