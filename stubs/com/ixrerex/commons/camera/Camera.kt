// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// the camera types that CameraXManager implements, calls and fills.
package com.ixrerex.commons.camera

import android.content.Context
import com.ixrerex.commons.utils.DeviceRotationManager
import com.ixrerex.core.views.CameraScanView
import com.ixrerex.sdk.enums.IxrerexCameraFacing

interface CameraManagerInterface {
    var requestedSize: Size?
    var enableFlashOnStart: Boolean
    val hasMultipleCameras: Boolean
    val isFlashSupported: Boolean
    var isFlashOn: Boolean
    var isPausePreview: Boolean
    var focusing: Boolean
    var isFrontFacing: Boolean
    var rotationManager: DeviceRotationManager

    fun setup(context: Context, scanView: CameraScanView, cameraCallback: CameraCallbackInterface)
    fun destroy()
    fun reinitCamera()
    fun changeCamera()
    fun setCameraFacing(facing: IxrerexCameraFacing)
    fun setFlash(turnFlashOn: Boolean)
    fun startPreview()
    fun stopPreview(pause: Boolean)
    fun fillImageData(imageData: ImageData)
}

interface CameraCallbackInterface {
    fun onPreviewFrame(frame: Frame)
    fun onCameraAvailable(flashSupported: Boolean)
    fun onPreviewAvailable(previewProperties: PreviewProperties)
}

data class Size(var width: Int, var height: Int)

class Frame(val bytes: ByteArray, val metaData: MetaData) {
    class MetaData(
        var iso: Int = 0,
        var shutterSpeed: Long = 0,
        var size: Size = Size(0, 0),
        var rotation: Int = 0,
        var timeStamp: Long = 0,
        var orientation: Int = 0,
        var imageFormat: Int = 0,
        var isPortrait: Boolean = false
    ) {
        /** A copy with its own size, so that a frame's changes stay in that frame. */
        fun copy() = MetaData(iso, shutterSpeed, size.copy(), rotation, timeStamp, orientation, imageFormat, isPortrait)
    }
}

class PreviewProperties {
    var surface = Size(0, 0)
    var preview = Size(0, 0)
    var scaledPreview = Size(0, 0)
    var isFrontFacing = false
    var sensorRotation = 0
}

class ImageData {
    enum class CameraPosition { FRONT, BACK }

    var cameraPosition = CameraPosition.BACK
    var orientationMode = 0
    var imageSize = Size(0, 0)
    var flashMode = false
}
