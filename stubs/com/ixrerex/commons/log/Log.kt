// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// its log, over android.util.Log.
package com.ixrerex.commons.log

object Log {
    fun d(tag: String, message: Any?) = android.util.Log.d(tag, message.toString())
    fun v(tag: String, message: String) = android.util.Log.v(tag, message)
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)
    fun w(tag: String, message: String, error: Throwable? = null) = android.util.Log.w(tag, message, error)
    fun e(tag: String, message: String) = android.util.Log.e(tag, message)
    fun printStackTrace(error: Throwable) = android.util.Log.e("ixrerex", error.toString(), error)
}
