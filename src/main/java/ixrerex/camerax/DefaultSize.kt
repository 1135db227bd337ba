package ixrerex.camerax

import com.ixrerex.commons.camera.Size

/** The camera size used when the SDK requests none. */
fun defaultSize() = Size(1920, 1080)
