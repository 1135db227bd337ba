// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// whether the app is a debug build, from its debuggable flag.
package com.ixrerex.core.util

import android.content.Context
import android.content.pm.ApplicationInfo

object DeviceUtil {
    fun isDebug(context: Context) = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

fun getDeviceUtil() = DeviceUtil
