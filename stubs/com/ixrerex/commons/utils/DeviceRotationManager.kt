// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// the screen's orientation as the plug-in reads it; the SDK sets the display's rotation.
package com.ixrerex.commons.utils

import android.content.res.Configuration
import android.content.res.Resources
import android.view.Surface

class DeviceRotationManager {
    val screenOrientation: Int
        get() = Resources.getSystem().configuration.orientation

    val isScreenPortrait: Boolean
        get() = screenOrientation == Configuration.ORIENTATION_PORTRAIT

    var displayRotation: Int = Surface.ROTATION_0
}
