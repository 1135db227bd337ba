/*
 * Plays the host for the CameraX plug-in: an activity showing a CameraScanView, cameras registered
 * with Robolectric's camera manager, and this class as the plug-in's callback. The plug-in is
 * built by reflection from its class name with the no-argument constructor, so that class must
 * keep one. Callbacks append to received and keep the latest values in flashSupported and preview,
 * which setup and other callers poll through await.
 */
package com.ixrerex.camerax

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size as AndroidSize
import androidx.camera.lifecycle.ProcessCameraProvider
import com.ixrerex.commons.camera.CameraCallbackInterface
import com.ixrerex.commons.camera.CameraManagerInterface
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.core.views.CameraScanView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/**
 * The scanning SDK's part, which the SDK does on a device: an activity showing a CameraScanView,
 * the device's cameras (Robolectric's ShadowCameraManager), the plug-in made by its class name as
 * the SDK loads plug-ins, and a callback that records what the plug-in reports.
 */
class ScanningSdk : CameraCallbackInterface {
    /**
     * setup() takes the activity through to resumed, so the scan view is attached to a window.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val scanView = CameraScanView(activity).also { activity.setContentView(it) }
    val plugin = Class.forName("com.ixrerex.camerax.CameraXManager").getDeclaredConstructor().newInstance() as CameraManagerInterface
    /** What the plug-in reported, in order. */
    val received = mutableListOf<String>()
    /**
     * Stays null until onCameraAvailable; setup waits on this field and on preview.
     */
    var flashSupported: Boolean? = null
    var preview: PreviewProperties? = null

    /** Registers a camera: "0" faces back with a sensor at 90 degrees, "1" front at 270. */
    fun addCamera(id: String, lensFacing: Int, hasFlash: Boolean) {
        // The object starts empty, so every key the camera offers is set below.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, lensFacing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) 270 else 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                // The preview is kept within Robolectric's 320x470 display.
                for (size in listOf(AndroidSize(1920, 1080), AndroidSize(320, 240))) {
                    // Each size is offered in the formats CameraX's preview, analysis and capture
                    // use cases ask for.
                    addOutputSize(ImageFormat.YUV_420_888, size)
                    addOutputSize(ImageFormat.PRIVATE, size)
                    addOutputSize(0x21, size) // JPEG, as the camera HAL names it
                }
            }.build())
        }
        // The id given here is the one CameraX lists the camera under.
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    fun setup() {
        // The plug-in answers through this object's overrides, some of them from its own threads.
        plugin.setup(activity, scanView, this)
        // Returns only once both onCameraAvailable and onPreviewAvailable have arrived; otherwise
        // await throws.
        await { flashSupported != null && preview != null }
    }

    /** Lets the main looper, its clock and the camera's threads run until the condition holds. */
    fun await(condition: () -> Boolean) {
        // At most 500 rounds of 20 ms of looper time plus 20 ms of real sleep, so it gives up
        // after about 10 s on the looper clock and 10 s of real time.
        repeat(500) {
            // Advances the paused main looper's clock and runs the main-thread tasks that fall due
            // within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // CameraX's threads run outside the looper, so they need real time to progress.
            Thread.sleep(20)
        }
        throw AssertionError("The camera did not answer")
    }

    /** CameraX's information on the camera facing that way. */
    fun cameraInfo(lensFacing: Int) = ProcessCameraProvider.getInstance(activity).get().availableCameraInfos
        .single { it.lensFacing == lensFacing }

    /** The state of the camera facing that way, as CameraX reports it. */
    fun cameraState(lensFacing: Int) = cameraInfo(lensFacing).cameraState.value?.type

    /** The plug-in's last log line. */
    fun lastLog(): String = ShadowLog.getLogsForTag("CameraXManager").last().msg

    override fun onPreviewFrame(frame: Frame) {
        received += "frame ${frame.bytes.size} bytes"
    }

    override fun onCameraAvailable(flashSupported: Boolean) {
        this.flashSupported = flashSupported
        received += "onCameraAvailable flashSupported=$flashSupported"
    }

    override fun onPreviewAvailable(previewProperties: PreviewProperties) {
        preview = previewProperties
        received += "onPreviewAvailable frontFacing=${previewProperties.isFrontFacing} sensorRotation=" +
            "${previewProperties.sensorRotation} preview=${previewProperties.preview} surface=${previewProperties.surface}"
    }
}
