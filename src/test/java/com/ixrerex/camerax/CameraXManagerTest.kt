/*
 * Robolectric tests that drive CameraXManager the way the scanning SDK would. The ScanningSdk
 * harness registers fake cameras with addCamera, and setup binds the plug-in. Each test then calls
 * the manager and checks its flags and what the harness recorded: preview properties, callback
 * strings in received, and camera and torch states. Cameras open and close asynchronously, so
 * state changes are checked by passing a condition to sdk.await instead of asserting right after
 * the call. The plane and image helpers build in-memory ImageProxy objects, so the NV21 conversion
 * can be tested without a camera.
 */
package com.ixrerex.camerax

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.media.Image
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraState
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.Size
import com.ixrerex.sdk.enums.IxrerexCameraFacing
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class CameraXManagerTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own harness and plug-in.
     * The cast throws ClassCastException if the harness loads any other plug-in.
     */
    private val sdk = ScanningSdk()
    private val camera = sdk.plugin as CameraXManager

    @After
    fun shutDownCameraX() {
        if (sdk.preview != null) camera.destroy()
        // ProcessCameraProvider is a single instance per process, and shutdown resets it so that
        // the next test's setup starts from a fresh provider rather than this test's bindings.
        ProcessCameraProvider.shutdown()
        sdk.await { true }
    }

    /**
     * Camera "0" faces back and has a flash only when backFlash is true. Camera "1" faces front
     * and never has a flash. Both are registered before setup, so the manager sees two cameras.
     */
    private fun backAndFront(backFlash: Boolean = false) {
        sdk.addCamera("0", LENS_FACING_BACK, backFlash)
        sdk.addCamera("1", LENS_FACING_FRONT, false)
        sdk.setup()
    }

    /**
     * Sends a down and an up 50 ms apart at the same point to child 0 of the scan view, which
     * holds the preview. Child 1 is the view that changeCamera shows while it rebinds.
     */
    private fun tap(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val preview = sdk.scanView.getChildAt(0)
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        sdk.await { true }
    }

    @Test
    fun setupBindsTheBackCameraAndReportsIt() {
        backAndFront()
        // With the default backFlash of false, no flash is reported. The back camera gives a
        // sensor rotation of 90 and a portrait preview of 1080 by 1920, and the scan view ends up
        // with two children.
        assertEquals(false, sdk.flashSupported)
        assertFalse(sdk.preview!!.isFrontFacing)
        assertEquals(90, sdk.preview!!.sensorRotation)
        assertEquals(Size(1080, 1920), sdk.preview!!.preview)
        assertTrue(camera.hasMultipleCameras)
        assertEquals(2, sdk.scanView.childCount)
        sdk.await { sdk.cameraState(LENS_FACING_BACK) == CameraState.Type.OPEN }
    }

    @Test
    fun stopPreviewClosesTheCameraAndStartPreviewOpensIt() {
        backAndFront()
        camera.stopPreview(true)
        // isPausePreview changes as soon as stopPreview returns, while the camera reaches CLOSED
        // only later, hence the await.
        assertTrue(camera.isPausePreview)
        sdk.await { sdk.cameraState(LENS_FACING_BACK) == CameraState.Type.CLOSED }
        camera.startPreview()
        assertFalse(camera.isPausePreview)
        sdk.await { sdk.cameraState(LENS_FACING_BACK) == CameraState.Type.OPEN }
    }

    @Test
    fun getNv21BytesReadsPaddedPlanesThroughTheirStrides() {
        // 4x2 image: Y rows padded to 6 bytes; U and V share one buffer with a pixel stride of 2.
        val y = plane(byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0), rowStride = 6, pixelStride = 1)
        val u = plane(byteArrayOf(10, 20, 11, 21), rowStride = 4, pixelStride = 2)
        val v = plane(byteArrayOf(20, 10, 21, 11), rowStride = 4, pixelStride = 2)
        // NV21 holds all Y bytes, then V and U interleaved. Reading the Y rows through a stride of
        // 6 gives 1 2 3 4 and 5 6 7 8, dropping two padding bytes per row. A 4x2 image has 2x1
        // chroma samples: at pixel stride 2, V gives 20 and 21 and U gives 10 and 11, interleaved
        // as 20 10 21 11.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11),
            image(ImageFormat.YUV_420_888, arrayOf(y, u, v)).getNv21Bytes())
        // A JPEG image gives null rather than bytes.
        assertNull(image(ImageFormat.JPEG, arrayOf(y)).getNv21Bytes())
    }

    @Test
    fun tapFocusesWhereTappedUnlessPausedOrManual() {
        backAndFront()
        tap(40f, 60f)
        camera.stopPreview(true)
        tap(10f, 10f)
        // The tap at 40, 60 is logged in whole numbers. The tap made while paused adds no focus
        // message, so exactly one message remains.
        assertEquals(listOf("Focus requested on 40 60!"),
            ShadowLog.getLogsForTag("CameraXManager").map { it.msg }.filter { it.startsWith("Focus") })
        camera.startPreview()
        // With manualFocusEnabled set, a direct requestFocus call leaves focusing true.
        camera.manualFocusEnabled = true
        camera.requestFocus(5, 5)
        assertTrue(camera.focusing)
    }

    @Test
    fun flashTurnsOnTheTorchOfACameraThatHasOne() {
        backAndFront(backFlash = true)
        assertEquals(true, sdk.flashSupported)
        camera.setFlash(true)
        sdk.await { torch(LENS_FACING_BACK) == TorchState.ON }
    }

    @Test
    fun aBackCameraAloneWithoutFlashStaysBackAndUnlit() {
        sdk.addCamera("0", LENS_FACING_BACK, false)
        // enableFlashOnStart is set before setup, yet the only camera has no flash. So
        // setFlash(true) leaves isFlashOn false and the torch OFF, and with no front camera,
        // changeCamera keeps the back one.
        camera.enableFlashOnStart = true
        sdk.setup()
        camera.setFlash(true)
        assertFalse(camera.isFlashOn)
        assertEquals(TorchState.OFF, torch(LENS_FACING_BACK))
        camera.changeCamera()
        assertFalse(camera.isFrontFacing)
    }

    @Test
    fun changeCameraRebindsBehindASnapshotOfThePreview() {
        backAndFront()
        val freezeView = sdk.scanView.getChildAt(1)
        // Right after changeCamera, child 1 is VISIBLE over the preview. It turns GONE only after
        // the front camera opens and reports a sensor rotation of 270.
        camera.changeCamera()
        assertTrue(camera.isFrontFacing)
        assertEquals(View.VISIBLE, freezeView.visibility)
        sdk.await { sdk.preview!!.isFrontFacing && sdk.cameraState(LENS_FACING_FRONT) == CameraState.Type.OPEN }
        assertEquals(270, sdk.preview!!.sensorRotation)
        sdk.await { freezeView.visibility == View.GONE }
        camera.setCameraFacing(IxrerexCameraFacing.BACK)
        sdk.await { !sdk.preview!!.isFrontFacing }
    }

    @Test
    fun setCameraFacingWhilePausedOnlyStoresTheChoice() {
        backAndFront()
        camera.stopPreview(true)
        sdk.await { true }
        // received is cleared after the pause has settled, so the empty check below sees only what
        // setCameraFacing sends: nothing. The front camera stays CLOSED, although isFrontFacing
        // already holds the choice.
        sdk.received.clear()
        camera.setCameraFacing(IxrerexCameraFacing.FRONT)
        assertTrue(camera.isFrontFacing)
        sdk.await { true }
        assertEquals(emptyList<String>(), sdk.received)
        assertEquals(CameraState.Type.CLOSED, sdk.cameraState(LENS_FACING_FRONT))
    }

    @Test
    fun fillImageDataDescribesThePreview() {
        backAndFront()
        // The position is preset to FRONT, so reading BACK afterwards proves that fillImageData
        // wrote it. The size written is the portrait preview size.
        val imageData = ImageData().apply { cameraPosition = ImageData.CameraPosition.FRONT }
        camera.fillImageData(imageData)
        assertEquals(ImageData.CameraPosition.BACK, imageData.cameraPosition)
        assertEquals(Size(1080, 1920), imageData.imageSize)
        assertFalse(imageData.flashMode)
    }

    @Test
    fun reinitCameraBindsAgain() {
        backAndFront()
        // Clearing received first means only an onCameraAvailable sent by the rebind can satisfy
        // the await.
        sdk.received.clear()
        camera.reinitCamera()
        sdk.await { sdk.received.any { it.startsWith("onCameraAvailable") } }
    }

    @Test
    fun destroyLetsTheSdkSetUpAgain() {
        backAndFront()
        // requestedSize is set just before destroy to show that destroy clears it. After the back
        // camera closes, setup on the same manager opens it again.
        camera.requestedSize = Size(640, 480)
        camera.destroy()
        assertNull(camera.requestedSize)
        sdk.await { sdk.cameraState(LENS_FACING_BACK) == CameraState.Type.CLOSED }
        sdk.flashSupported = null
        sdk.setup()
        sdk.await { sdk.cameraState(LENS_FACING_BACK) == CameraState.Type.OPEN }
    }

    @Test
    fun previewSizesFollowTheScreenOrientation() {
        camera.previewSize = Size(1920, 1080)
        // computePreviewSize turns 1920x1080 into 1080x1920 for a portrait screen and keeps it as
        // it is for landscape.
        assertEquals(Size(1080, 1920), camera.computePreviewSize(true, 16f / 9))
        assertEquals(Size(1920, 1080), camera.computePreviewSize(false, 16f / 9))
        // computeScaledPreviewSize grows the preview at the given ratio until it covers the view.
        // Portrait at 16/9 over 1080x2160: the height 2160 gives a width of 2160*9/16 = 1215,
        // which covers 1080. At ratio 2 over 1080x1920, the width 1080 gives a height of 2160,
        // which covers 1920.
        assertEquals(Size(1215, 2160), camera.computeScaledPreviewSize(true, 16f / 9, 1080, 2160))
        assertEquals(Size(1080, 2160), camera.computeScaledPreviewSize(true, 2f, 1080, 1920))
        assertEquals(Size(2160, 1215), camera.computeScaledPreviewSize(false, 16f / 9, 2160, 1080))
        assertEquals(Size(2160, 1080), camera.computeScaledPreviewSize(false, 2f, 1920, 1080))
        camera.previewSize = Size(1080, 1080)
        assertEquals(Size(1080, 1080), camera.computePreviewSize(true, 1f))
        // A square preview at ratio 1 takes the longer side of the view for both sides: 1920x1920,
        // whether the view is 1920x1080 or 1080x1920.
        assertEquals(Size(1920, 1920), camera.computeScaledPreviewSize(false, 1f, 1920, 1080))
        assertEquals(Size(1920, 1920), camera.computeScaledPreviewSize(true, 1f, 1080, 1920))
    }

    /**
     * The current value of the torch-state LiveData for the camera with that lens facing. It is
     * null while the LiveData holds no value.
     */
    private fun torch(lensFacing: Int) = sdk.cameraInfo(lensFacing).torchState.value

    /**
     * ByteBuffer.wrap makes a new buffer at position 0 on every getBuffer call, so advancing one
     * buffer does not move the next.
     */
    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    /**
     * A fixed 4x2 frame with a full-size crop rect. getImageInfo throws, so the conversion test
     * fails if getNv21Bytes asks for image info.
     */
    private fun image(format: Int, planes: Array<ImageProxy.PlaneProxy>) = object : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, 4, 2)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = format
        override fun getHeight() = 2
        override fun getWidth() = 4
        override fun getPlanes() = planes
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage(): Image? = null
    }
}
