/*
 * Hosts a CameraX camera inside a scan view and streams its analysis frames to a callback as NV21
 * bytes with metadata. setup adds a preview view and a freeze image view, then the single-thread
 * executor configures CameraX and requests the provider. When the provider is ready, on the main
 * thread, a lens is chosen and preview, capture and analysis use cases are bound to a lifecycle
 * owner that this class drives by hand. The preview capture callback records ISO and exposure time
 * for each frame's metadata. When the lens is switched, a snapshot covers the preview until the
 * camera reports OPEN. The shared camera state is guarded by one lock, and setup must run before
 * any other call.
 */
package com.ixrerex.camerax

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.annotation.Keep
import androidx.camera.camera2.Camera2Config
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer

import com.google.common.util.concurrent.ListenableFuture
import com.ixrerex.commons.camera.CameraCallbackInterface
import com.ixrerex.commons.camera.CameraManagerInterface
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.DeviceRotationManager
import com.ixrerex.core.util.getDeviceUtil
import com.ixrerex.core.views.CameraScanView
import com.ixrerex.core.plugins.Plugin
import com.ixrerex.sdk.enums.IxrerexCameraFacing

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import ixrerex.camerax.defaultSize

/**
 * Use cases only run while the private lifecycle owner is at least STARTED. setup moves it to
 * CREATED, startPreview to RESUMED, stopPreview back to CREATED and destroy to DESTROYED, so
 * preview and preview pausing are states of that owner.
 */
@Keep
@SuppressLint("RestrictedApi")
class CameraXManager : CameraManagerInterface, View.OnTouchListener, View.OnClickListener, Plugin {
    /**
     * Shared monitor for provider init, focus, flash and preview notification. The locks nest, as
     * in CameraStarter then initCameraProvider, which works because Kotlin's synchronized is
     * reentrant.
     */
    private val lock = Object()
    private var context: Context? = null
    private var previewView: PreviewView? = null
    override var requestedSize: Size? = null
    private var freezeView: ImageView? = null
    override var enableFlashOnStart = false
    /**
     * Written by the preview capture callback and read by the analyzer on the executor; both stay
     * 0 until the first capture result arrives.
     */
    private var shutterSpeed: Long = 0
    private var iso = 0
    /**
     * Bitmap shown in the freeze view while the camera rebinds; it is recycled before being
     * replaced or cleared.
     */
    private var snapshot: Bitmap? = null
    /**
     * One thread runs provider init, frame analysis and torch-state waits in submission order, so
     * a pending torch wait delays the next analyzed frame.
     */
    var executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Replaced with a new instance in destroy, so the next setup starts from a fresh owner.
     */
    private var lifecycleOwner = CameraLifecycleOwner()
    private var cameraProvider: ProcessCameraProvider? = null
    private var previewUseCase: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    var cameraCallback: CameraCallbackInterface? = null
    private var camera: Camera? = null

    /**
     * Filled from the analysis use case's resolution in updatePreviewProperties; it keeps its last
     * values when no resolution is known.
     */
    var previewSize = Size(0, 0)
    var previewProperties = PreviewProperties()
    /**
     * Template holding orientation, format and portrait flag; each frame gets its own copy in
     * FrameAnalyzer.
     */
    var frameMetadata = Frame.MetaData()

    /**
     * Fires after each rebind once the new camera is open, so the freeze snapshot stays up until
     * frames flow again.
     */
    private val cameraStateObserver = Observer<CameraState> { state ->
        if (state.type == CameraState.Type.OPEN) {
            scheduleSnapshotClear()
        }
    }

    override fun setup(context: Context, scanView: CameraScanView, cameraCallback: CameraCallbackInterface) {
        Log.d(TAG, "Setting up ${CameraXManager::class.simpleName}")

        this.context = context
        // CREATED lets use cases be bound without streaming; streaming begins once startPreview
        // moves the owner to RESUMED.
        lifecycleOwner.setState(Lifecycle.State.CREATED)

        freezeView = ImageView(context).apply {
            visibility = View.GONE
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        previewView = PreviewView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setOnClickListener(this@CameraXManager)
            setOnTouchListener(this@CameraXManager)
        }
        // Index 0 then 1 stacks the freeze view above the preview, so a visible snapshot hides the
        // live image.
        scanView.addView(previewView, 0)
        scanView.addView(freezeView, 1)
        scanView.invalidate()

        this.cameraCallback = cameraCallback
        // Provider setup runs off the calling thread; binding itself continues later on the main
        // executor.
        executorService.submit(CameraStarter())
    }

    override fun destroy() {
        // Moving to DESTROYED first stops the bound use cases before unbindCamera detaches the
        // analyzer and unbinds them.
        lifecycleOwner.setState(Lifecycle.State.DESTROYED)
        unbindCamera()
        // freezeView is not nulled here, so the delayed clear can still hide and recycle any
        // snapshot.
        scheduleSnapshotClear()
        isPausePreview = false
        requestedSize = null
        context = null

        previewView?.setOnClickListener(null)
        previewView?.setOnTouchListener(null)
        previewView = null

        camera?.cameraInfo?.cameraState?.removeObserver(cameraStateObserver)
        camera = null
        cameraProvider = null

        lifecycleOwner = CameraLifecycleOwner()
    }

    private inner class CameraStarter : Runnable {
        override fun run() {
            synchronized(lock) {
                initCameraProvider()
            }
        }
    }

    private inner class FrameAnalyzer(
        private val callback: CameraCallbackInterface
    ) : ImageAnalysis.Analyzer {
        /**
         * Each frame gets a copy of the metadata template with the latest ISO and shutter values,
         * its own size, rotation and a wall-clock timestamp, so later template changes do not
         * touch frames already delivered.
         */
        override fun analyze(imageProxy: ImageProxy) {
            val image = imageProxy.image ?: return
            val metadata = frameMetadata.copy().also {
                it.iso = iso
                it.shutterSpeed = shutterSpeed
                it.size.width = image.width
                it.size.height = image.height
                it.rotation = imageProxy.imageInfo.rotationDegrees
                it.timeStamp = System.currentTimeMillis()
            }

            // A frame whose conversion yields null is dropped but still closed below.
            toNv21Bytes(imageProxy)?.let { bytes ->
                callback.onPreviewFrame(Frame(bytes, metadata))
            }

            // Closing hands the buffer back; with KEEP_ONLY_LATEST no new frame reaches analyze
            // until this one is closed.
            imageProxy.close()
        }

        private fun toNv21Bytes(imageProxy: ImageProxy) = imageProxy.getNv21Bytes()
    }

    /**
     * configureCameraX must come before getInstance so the log level is in place. The listener
     * runs on the main thread once the provider future completes.
     */
    private fun initCameraProvider() {
        synchronized(lock) {
            val context = context ?: return

            configureCameraX(context)

            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            cameraProviderFuture.addListener(
                { onCameraProviderReady(cameraProviderFuture) },
                ContextCompat.getMainExecutor(context)
            )
        }
    }

    /**
     * False until the provider is ready, because the camera count is treated as 0.
     */
    override val hasMultipleCameras: Boolean
        get() = (cameraProvider?.availableCameraInfos?.size ?: 0) > 1

    /**
     * KEEP_ONLY_LATEST drops frames that arrive while analyze is busy and keeps only the newest
     * for the next call.
     */
    private fun createImageAnalysis(): ImageAnalysis = ImageAnalysis.Builder()
        .setTargetResolution(targetResolution)
        .setOutputImageFormat(outputImageFormat)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()

    private fun createImageCapture() = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .setTargetResolution(targetResolution)
        .setFlashMode(if (enableFlashOnStart) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
        .build()

    /**
     * A Camera2 session callback on the preview records sensor sensitivity (ISO) and exposure
     * time, which Camera2 gives in nanoseconds, for each completed capture. A missing key leaves
     * the previous value.
     */
    private fun createPreview() = Preview.Builder().apply {
        Camera2Interop.Extender(this).setSessionCaptureCallback(object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                super.onCaptureCompleted(session, request, result)
                result.get(TotalCaptureResult.SENSOR_SENSITIVITY)?.let {
                    iso = it
                }
                result.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME)?.let {
                    shutterSpeed = it
                }
                Log.v(TAG, "Camera settings: ISO:$iso Shutter speed:$shutterSpeed")
            }
        })
    }
        .setTargetResolution(targetResolution)
        .build()

    /**
     * False while no camera is bound.
     */
    override val isFlashSupported: Boolean
        get() = synchronized(lock) {
            camera?.cameraInfo?.hasFlashUnit() ?: false
        }

    override var isFlashOn: Boolean = false

    override var isPausePreview: Boolean = false

    /**
     * A click focuses the view's center; for a 1080x1920 view that is (540, 960). With no view it
     * is (0, 0).
     */
    override fun onClick(v: View) {
        requestFocus((previewView?.width ?: 0) / 2, (previewView?.height ?: 0) / 2)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // While paused, returning false lets the click listener fire. Otherwise the touch is
        // consumed, so no click after it moves the focus away from the tapped point.
        if (isPausePreview) {
            return false
        }

        val x = event.x.toInt()
        val y = event.y.toInt()
        // Only ACTION_DOWN starts focusing; move and up events are consumed without effect.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> requestFocus(x, y)
        }
        return true
    }

    override var focusing = false

    /**
     * Drops the request while paused, with no camera, or while focusing is set. Exceptions from
     * focusing are logged, not thrown.
     */
    fun requestFocus(x: Int, y: Int) {
        if (isPausePreview) {
            return
        }

        Log.d(TAG, "Focus requested on $x $y!")

        synchronized(lock) {
            try {
                camera ?: return
                if (focusing) {
                    return
                }
                // With manual focus enabled no metering action starts; only the focusing flag is
                // set.
                if (manualFocusEnabled) {
                    focusing = true
                    return
                }
                startFocusAt(x, y)
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
        }
    }

    /**
     * Runs the whole start sequence again: configure, fetch the provider, choose a lens and
     * rebind.
     */
    override fun reinitCamera() {
        executorService.submit(CameraStarter())
    }

    override var isFrontFacing: Boolean = false

    override fun changeCamera() {
        setCameraFacing(!isFrontFacing)
    }

    override fun setCameraFacing(facing: IxrerexCameraFacing) {
        setCameraFacing(facing == IxrerexCameraFacing.FRONT)
    }

    fun setCameraFacing(frontFacing: Boolean) {
        // Before the provider is ready hasCamera falls back to true, so a front request is kept
        // and checked again in onCameraProviderReady.
        isFrontFacing = frontFacing && hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA, true)

        // While paused, unbound or not STARTED, only the flag changes and the next bind uses it.
        if (isPausePreview || camera == null || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }

        try {
            // The snapshot goes up before rebinding so the freeze view covers the switch; the OPEN
            // observer clears it afterwards.
            captureSnapshot()
            setFlash(false)

            val lensFacing = if (isFrontFacing) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            bindUseCases(lensFacing)
            notifyPreviewAvailable(lensFacing)
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
    }

    /**
     * A camera without a flash unit forces isFlashOn to false. With no camera, the check fails,
     * the future is null and updateTorchState then also reads false.
     */
    override fun setFlash(turnFlashOn: Boolean) {
        Log.i(TAG, "Flash is tuned on is $turnFlashOn")

        synchronized(lock) {
            if (camera?.cameraInfo?.hasFlashUnit() == false) {
                isFlashOn = false
                return
            }

            val enableTorchFuture = camera?.cameraControl?.enableTorch(turnFlashOn)
            // update torch state in the background once the torch request has completed
            executorService.execute { updateTorchState(enableTorchFuture) }
        }
    }

    override fun startPreview() {
        Log.i(TAG, "Starting preview")

        synchronized(lock) {
            isPausePreview = false
            lifecycleOwner.setState(Lifecycle.State.RESUMED)
        }
    }

    /**
     * pause=false still stops streaming but leaves focus and lens changes allowed, since those
     * check only isPausePreview.
     */
    override fun stopPreview(pause: Boolean) {
        Log.i(TAG, "Stopping preview")

        setFlash(false)
        lifecycleOwner.setState(Lifecycle.State.CREATED)
        isPausePreview = pause
    }

    override fun fillImageData(imageData: ImageData) {
        val size = previewProperties.preview

        imageData.cameraPosition = if (isFrontFacing) ImageData.CameraPosition.FRONT else ImageData.CameraPosition.BACK
        imageData.orientationMode = rotationManager.screenOrientation
        imageData.imageSize.width = size.width
        imageData.imageSize.height = size.height
        imageData.flashMode = isFlashOn
    }

    override val version = "4.7.1 (10)"

    override var rotationManager = DeviceRotationManager()
    var manualFocusEnabled = false

    /**
     * default is what is returned when no provider is known yet.
     */
    private fun hasCamera(cameraSelector: CameraSelector, default: Boolean = false) = cameraProvider?.hasCamera(cameraSelector) ?: default

    // focus and meter at the given view coordinates
    fun startFocusAt(x: Int, y: Int) {
        // Without a preview view there is no metering point factory, so nothing is done.
        val pv = previewView ?: return

        // The preview view's factory maps view coordinates onto the sensor, through the preview's
        // rotation and scaling.
        val meteringPoint = pv.meteringPointFactory.createPoint(x.toFloat(), y.toFloat())

        try {
            camera?.cameraControl?.let {
                // FLAG_AF meters autofocus only; exposure and white balance are not metered at the
                // point.
                val builder = FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AF)
                // Without auto-cancel, focus stays locked on the point instead of returning to
                // continuous focus after the builder's default duration.
                builder.disableAutoCancel()
                it.startFocusAndMetering(builder.build())
            }
        } catch (e: CameraInfoUnavailableException) {
            Log.w(TAG, "Cannot access camera", e)
        }
    }

    /**
     * The requested (or default) size is given with width as the longer side; portrait swaps it,
     * e.g. 1920x1080 becomes 1080x1920.
     */
    private val targetResolution: android.util.Size
        get() {
            var size = requestedSize ?: defaultSize()

            var width = size.width
            var height = size.height

            if (rotationManager.isScreenPortrait) {
                width = size.height
                height = size.width
            }

            return android.util.Size(width, height)
        }

    private val outputImageFormat: Int
        @Suppress("DEPRECATION")
        get() = ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888

    /**
     * The analyzer is detached before unbinding so no callback runs on a use case that is being
     * dropped.
     */
    private fun unbindCamera() {
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        cameraProvider?.unbindAll()
    }

    /**
     * Runs 200 ms later on the freeze view's handler; with no freeze view nothing is scheduled.
     */
    private fun scheduleSnapshotClear() {
        freezeView?.postDelayed({ clearSnapshot() }, SNAPSHOT_RESET_TIMEOUT.toLong())
    }

    /**
     * Debug builds log CameraX at DEBUG, others at ERROR. On a later run, such as reinitCamera,
     * configureInstance throws if a configuration is already set; the exception is logged and the
     * earlier configuration stays.
     */
    private fun configureCameraX(context: Context) {
        val logLevel = if (getDeviceUtil().isDebug(context)) android.util.Log.DEBUG else android.util.Log.ERROR
        try {
            val builder = CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setMinimumLoggingLevel(logLevel)
            ProcessCameraProvider.configureInstance(builder.build())
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
    }

    /**
     * Unbinds everything, then binds all three new use cases in one call for the chosen lens. The
     * state observer moves from the old camera to the new one. If binding fails, the error is
     * logged and this.camera keeps its previous value.
     */
    private fun bindUseCases(lensFacing: Int) {
        val cameraProvider = cameraProvider ?: return

        unbindCamera()

        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        previewUseCase = createPreview().also { preview ->
            previewView?.surfaceProvider?.let { preview.setSurfaceProvider(it) }
        }
        imageCapture = createImageCapture()
        imageAnalysis = createImageAnalysis().also { analysis ->
            cameraCallback?.let { analysis.setAnalyzer(executorService, FrameAnalyzer(it)) }
        }

        try {
            val camera = cameraProvider.bindToLifecycle(lifecycleOwner, selector, previewUseCase, imageCapture, imageAnalysis)
            this.camera?.cameraInfo?.cameraState?.removeObserver(cameraStateObserver)
            camera.cameraInfo.cameraState.observe(lifecycleOwner, cameraStateObserver)
            this.camera = camera
            // Posted to the preview view's thread so onCameraAvailable runs after this bind
            // returns, with the flash check against the new camera.
            previewView?.post {
                cameraCallback?.onCameraAvailable(isFlashSupported)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Use case binding failed $e")
        }
    }

    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // The listener runs only after the future is done, so get() does not block here.
        val cameraProvider = cameraProviderFuture.get() ?: return
        this.cameraProvider = cameraProvider

        // Lens order: front if requested and present, then back, then front as a fallback. A
        // back-only device asked for front binds back; a device with neither throws.
        val canCaptureFrontCamera = isFrontFacing && hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        val lensFacing = if (canCaptureFrontCamera) {
            CameraSelector.LENS_FACING_FRONT
        } else if (hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
            CameraSelector.LENS_FACING_BACK
        } else if (hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            throw IllegalStateException("Back and front camera are unavailable")
        }

        bindUseCases(lensFacing)
        notifyPreviewAvailable(lensFacing)

        if (!isPausePreview) {
            startPreview()
        }

        // Turns the torch on at start only when the bound camera has a flash unit.
        if (isFlashSupported && enableFlashOnStart) {
            setFlash(true)
        }
    }

    /**
     * Maps Surface rotation constants to degrees and combines them with the sensor angle. Back
     * lens: sensor 90 with ROTATION_90 gives (90-90+360)%360 = 0. Front lens: sensor 270 with
     * ROTATION_0 gives (360-270)%360 = 90.
     */
    private fun computeRotation(lensFacing: Int, sensorRotation: Int, deviceRotation: Int): Int {
        val deviceRotationDegrees = when (deviceRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        return when (lensFacing) {
            CameraSelector.LENS_FACING_FRONT -> ((360 - (sensorRotation + deviceRotationDegrees) % 360) % 360)
            else -> (sensorRotation - deviceRotationDegrees + 360) % 360
        }
    }

    private fun updatePreviewProperties(isScreenPortrait: Boolean) {
        val pv = previewView ?: return

        imageAnalysis
            ?.resolutionInfo
            ?.resolution
            ?.also { cameraResolution ->
                previewSize.width = cameraResolution.width
                previewSize.height = cameraResolution.height
            }

        val surfaceWidth = pv.width
        val surfaceHeight = pv.height

        // Width over height of the camera resolution, e.g. 1280x720 gives about 1.778.
        val sizeRatio = previewSize.width.toFloat() / previewSize.height.toFloat()

        previewProperties.surface = getSurfaceSize(pv)
        previewProperties.preview = computePreviewSize(isScreenPortrait, sizeRatio)
        previewProperties.scaledPreview = computeScaledPreviewSize(isScreenPortrait, sizeRatio, surfaceWidth, surfaceHeight)
    }

    fun getSurfaceSize(previewView: PreviewView) = Size(previewView.width, previewView.height)

    /**
     * A square size is kept as is; otherwise portrait swaps the sides, so 1280x720 becomes
     * 720x1280.
     */
    fun computePreviewSize(isScreenPortrait: Boolean, sizeRatio: Float): Size {
        if (sizeRatio == 1f) {
            return Size(previewSize.width, previewSize.height)
        } else if (isScreenPortrait) {
            return Size(previewSize.height, previewSize.width)
        } else {
            return Size(previewSize.width, previewSize.height)
        }
    }

    /**
     * Grows one surface side so the camera aspect covers the surface. Portrait 1080x2160 with
     * ratio 1.778: the limit is 2.0, the ratio is below it, so the width becomes 2160/1.778 =
     * 1215, giving 1215x2160. Landscape 2160x1080 gives 2160x1215. A square camera uses the longer
     * side for both.
     */
    fun computeScaledPreviewSize(isScreenPortrait: Boolean, sizeRatio: Float, rawSurfaceWidth: Int, rawSurfaceHeight: Int): Size {
        var surfaceWidth = rawSurfaceWidth
        var surfaceHeight = rawSurfaceHeight
        val longer = Integer.max(surfaceWidth, surfaceHeight).toFloat()
        val shorter = Integer.min(surfaceWidth, surfaceHeight).toFloat()
        val maxScaledValue = longer / shorter

        if (sizeRatio == 1f) {
            if (surfaceWidth > surfaceHeight) {
                surfaceHeight = surfaceWidth
            } else {
                surfaceWidth = surfaceHeight
            }
        } else {
            if (isScreenPortrait) {
                if (sizeRatio >= maxScaledValue) {
                    surfaceHeight = (sizeRatio * surfaceWidth).toInt()
                } else {
                    surfaceWidth = (surfaceHeight / sizeRatio).toInt()
                }
            } else {
                if (sizeRatio <= maxScaledValue) {
                    surfaceHeight = (surfaceWidth / sizeRatio).toInt()
                } else {
                    surfaceWidth = (sizeRatio * surfaceHeight).toInt()
                }
            }
        }

        return Size(surfaceWidth, surfaceHeight)
    }

    /**
     * Runs after each bind. It refreshes preview geometry and frame orientation, then sends
     * previewProperties to the callback. Without a bound camera it does nothing.
     */
    private fun notifyPreviewAvailable(lensFacing: Int) {
        synchronized(lock) {
            val camera = camera ?: return
            val sensorRotation = camera.cameraInfo.sensorRotationDegrees
            val isScreenPortrait = rotationManager.isScreenPortrait
            updatePreviewProperties(isScreenPortrait)

            val rotation = computeRotation(lensFacing, sensorRotation, rotationManager.displayRotation)
            frameMetadata.orientation = rotation
            // NV21 matches the byte layout FrameAnalyzer passes on.
            frameMetadata.imageFormat = ImageFormat.NV21
            frameMetadata.isPortrait = isScreenPortrait

            previewProperties.isFrontFacing = isFrontFacing
            previewProperties.sensorRotation = sensorRotation

            cameraCallback?.onPreviewAvailable(previewProperties)
        }
    }

    /**
     * The previous snapshot is recycled before the new one is taken. previewView.bitmap can be
     * null before the preview shows a frame, and the freeze view is shown either way.
     */
    private fun captureSnapshot() {
        snapshot?.recycle()
        snapshot = previewView?.bitmap
        freezeView?.let {
            it.background = BitmapDrawable(it.context?.resources, snapshot)
            it.visibility = View.VISIBLE
            it.invalidate()
        }
    }

    /**
     * Hides the freeze view and detaches the bitmap before recycling it, so the view no longer
     * draws a recycled bitmap.
     */
    private fun clearSnapshot() {
        val freezeView = freezeView
        if (freezeView != null) {
            freezeView.visibility = View.GONE
            freezeView.background = null
        }
        snapshot?.recycle()
        snapshot = null
    }

    /**
     * Runs on the executor and waits for the torch request to finish, logging any failure.
     * isFlashOn is then taken from the camera's reported torch state rather than the requested
     * value.
     */
    private fun updateTorchState(enableTorchFuture: ListenableFuture<Void>?) {
        try {
            enableTorchFuture?.get()
        } catch (e: Exception) {
            Log.d(TAG, e)
        }

        isFlashOn = camera?.cameraInfo?.torchState?.value == TorchState.ON
    }

    companion object {
        private const val TAG = "CameraXManager"
        private const val SNAPSHOT_RESET_TIMEOUT = 200 // time in ms to hide freeze view
    }
}
