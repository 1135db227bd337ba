// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// the view that the SDK shows and that the camera plug-in adds its preview to.
package com.ixrerex.core.views

import android.content.Context
import android.widget.RelativeLayout

class CameraScanView(context: Context) : RelativeLayout(context)
