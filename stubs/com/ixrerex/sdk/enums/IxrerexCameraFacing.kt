// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// the camera facings that it asks a camera plug-in for.
package com.ixrerex.sdk.enums

enum class IxrerexCameraFacing { FRONT, BACK }
