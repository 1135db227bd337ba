/*
 * Lets the native code run as if React Native's JavaScript were present. The shadows replace two
 * native calls, and JsSide, a ReactApplicationContext over MainActivity's application, builds the
 * TapAndPay module from the app's own packages. Calls go into module with Promise proxies from
 * promise(); resolves, rejects and device events come back, all recorded in order in received.
 * answerWallet answers the wallet screens the module opens, and idle runs whatever the main looper
 * holds.
 */
package com.valberel

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.soloader.SoLoader
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/** React Native's native maps cannot load on a JVM: Arguments.createMap() gives a JavaOnlyMap. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** Nor can its native marker log, which React Native calls once its bridge has been started. */
@Implements(ReactMarker::class)
class ShadowReactMarker {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeLogMarker(markerName: String, markerTime: Long) = Unit
    }
}

/**
 * JavaScript's part, which React Native's JS engine and bridge would do on a device: starts
 * MainActivity as the current activity (its JS engine cannot start on a JVM and stops on a
 * background thread), takes the TapAndPay module from MainApplication's own packages, calls it
 * with promises and records what reaches JS. Requires ShadowArguments and ShadowReactMarker.
 */
class JsSide private constructor(val activity: MainActivity) : ReactApplicationContext(activity.application) {
    /** Everything that reached JS, in order. */
    val received = mutableListOf<String>()
    /** Each call's outcome: the resolved value, or "rejected: <code>". */
    val settled = mutableMapOf<String, Any?>()
    /** The isCardAdded values of the "AndroidCardAdded" events. */
    val events = mutableListOf<Boolean>()

    /**
     * single throws unless exactly one module is named TapAndPay; the module gets this context, so
     * its events and current activity come from here.
     */
    val module = (activity.application as MainApplication).packages.filterIsInstance<TapAndPayPackage>()
        .flatMap { it.createNativeModules(this) }.single { it.name == "TapAndPay" } as TapAndPay

    init {
        // Makes MainActivity this context's current activity and resumes the host, as on a device.
        onHostResume(activity)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            received += "event $eventName $data"
            // Every event must carry a map holding an isCardAdded boolean, or this line throws.
            events += (data as ReadableMap).getBoolean("isCardAdded")
        }
    } as T

    /**
     * Any Promise method settles the call: resolve stores its value, and every other method, the
     * reject overloads, stores its first argument, the code. A second call under the same name
     * overwrites the first in settled.
     */
    fun promise(call: String): Promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        settled[call] = if (method.name == "resolve") args[0] else "rejected: ${args[0]}"
        received += "$call ${method.name} ${args.joinToString()}"
        // Promise's methods return nothing, so null is the result.
        null
    } as Promise

    /** Answers the Google Wallet screen that the module's last call opened, as the user would; returns its request code. */
    fun answerWallet(resultCode: Int = Activity.RESULT_OK): Int {
        // Takes the next screen started for a result off Robolectric's queue; it is null if
        // nothing was started, so this must follow a call that opens one.
        val screen = shadowOf(activity).nextStartedActivityForResult
        // Delivers the result to MainActivity.onActivityResult with the screen's own request code.
        shadowOf(activity).receiveResult(screen.intent, resultCode, null)
        idle()
        return screen.requestCode
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        fun start(): JsSide {
            // Stops SoLoader from loading native libraries, which creating the activity would
            // otherwise attempt.
            SoLoader.setInTestMode()
            return JsSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }
}
