/*
 * Drives the CameraX plug-in through its interface as the scanning SDK would, on two Robolectric
 * cameras, and prints each step. Camera work runs on CameraX's own threads, so each change is
 * followed by sdk.await, which idles until the new state holds; a print made straight after the
 * call would show the old state. callbacks() prints and clears whatever the plug-in reported since
 * its last call.
 */
package com.ixrerex.camerax

import android.hardware.camera2.CameraCharacteristics
import android.os.SystemClock
import android.view.MotionEvent
import androidx.camera.core.CameraState
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.core.plugins.Plugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The camera example (README): the scanning SDK's part on Robolectric's camera, printing each
 * callback and value of the plug-in from setup to destroy.
 */
@RunWith(RobolectricTestRunner::class)
class CameraExample {
    @Test
    fun run() {
        val sdk = ScanningSdk()
        // Two cameras make hasMultipleCameras true and give changeCamera a camera to switch to;
        // neither has a flash.
        sdk.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, hasFlash = false)
        sdk.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, hasFlash = false)
        val camera = sdk.plugin
        fun callbacks() = sdk.received.onEach { println("  callback: $it") }.clear()
        // The plug-in must also implement Plugin, or this cast throws.
        println("plug-in ${camera.javaClass.simpleName} version ${(camera as Plugin).version}")

        sdk.setup()
        println("setup: multiple cameras=${camera.hasMultipleCameras} flash supported=${camera.isFlashSupported}")
        callbacks()

        val time = SystemClock.uptimeMillis()
        // A tap at (40, 60) on the scan view's first child; the plug-in's answer is read from its
        // last log line.
        sdk.scanView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 40f, 60f, 0))
        println("tap to focus: ${sdk.lastLog()}")

        camera.changeCamera()
        // Waits until both the plug-in and a fresh onPreviewAvailable report the front camera.
        sdk.await { camera.isFrontFacing && sdk.preview?.isFrontFacing == true }
        println("changeCamera: front facing=${camera.isFrontFacing}, snapshot shown=${sdk.scanView.getChildAt(1).isShown}")
        // The second child is the snapshot that stays shown during the switch; it hides only once
        // the front camera delivers.
        sdk.await { !sdk.scanView.getChildAt(1).isShown }
        println("changeCamera: front camera open, snapshot cleared")
        callbacks()

        // true is the pausing form, as isPausePreview shows; CameraX then reports the front camera
        // CLOSED.
        camera.stopPreview(true)
        sdk.await { sdk.cameraState(CameraCharacteristics.LENS_FACING_FRONT) == CameraState.Type.CLOSED }
        println("stopPreview(pause): paused=${camera.isPausePreview}, front camera CLOSED")
        camera.startPreview()
        sdk.await { sdk.cameraState(CameraCharacteristics.LENS_FACING_FRONT) == CameraState.Type.OPEN }
        println("startPreview: paused=${camera.isPausePreview}, front camera OPEN")

        val imageData = ImageData()
        // Writes the current camera's position, size and flash mode into the given object.
        camera.fillImageData(imageData)
        println("fillImageData: ${imageData.cameraPosition} size=${imageData.imageSize} flash=${imageData.flashMode}")

        camera.destroy()
        println("destroy: paused=${camera.isPausePreview} requested size=${camera.requestedSize}")
        callbacks()
    }
}
