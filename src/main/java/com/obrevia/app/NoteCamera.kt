/*
 * Shows a CameraX preview and captures single frames into memory, handing the bytes and their
 * rotation to onShot on the UI thread. start obtains the provider asynchronously and binds preview
 * and capture through bind, which switchCamera reuses after flipping the lens. shoot needs a prior
 * successful bind. An orientation listener keeps the capture's target rotation matched to how the
 * phone is held. close stops everything and makes later callbacks drop their results.
 */
package com.obrevia.app

import android.view.OrientationEventListener
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * La cámara dentro del hilo: un visor y un obturador sobre CameraX. No
 * escribe nada en disco: el fotograma llega a memoria y se entrega al
 * llamador. Los permisos no se piden aquí.
 */
class NoteCamera(
    private val activity: AppCompatActivity,
    private val onShot: (jpeg: ByteArray, degrees: Int) -> Unit,
    private val onError: () -> Unit,
) {
    /** El visor de la cámara. */
    val view: PreviewView = PreviewView(activity).apply {
        // Llena el visor recortando, sin barras.
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }

    private var provider: ProcessCameraProvider? = null
    private var capture: ImageCapture? = null
    /**
     * This is the lens bind uses. start sets it to whether a back camera exists, so a device
     * without one starts on the front camera.
     */
    private var back = true
    /**
     * Last known device rotation, kept so that a freshly bound capture starts with it.
     */
    private var turn = Surface.ROTATION_0
    /**
     * Once true it stays true. Late provider, capture and error callbacks check it and do nothing.
     */
    private var closed = false
    private val worker = Executors.newSingleThreadExecutor()

    // La rotación del sensor respecto a la pantalla cambia al girar el
    // móvil; el ImageCapture hay que decírselo o las fotos salen de lado.
    private val tilt = object : OrientationEventListener(activity) {
        override fun onOrientationChanged(degrees: Int) {
            // A phone lying flat reports an unknown orientation, and the previous rotation is
            // kept.
            if (degrees == ORIENTATION_UNKNOWN) return
            turn = rotationFor(degrees)
            capture?.targetRotation = turn
        }
    }

    /** Pide el proveedor y enciende la cámara. [twoCameras] = hay cámara trasera y frontal. */
    fun start(onReady: (twoCameras: Boolean) -> Unit) {
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            // The provider can arrive after close, and then nothing is bound.
            if (closed) return@addListener
            val provider = runCatching { future.get() }.getOrNull()
            if (provider == null) {
                onError(); return@addListener
            }
            this.provider = provider
            back = runCatching { provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }
                .getOrDefault(false)
            if (!bind()) { onError(); return@addListener }
            // Both lenses must exist for the caller to offer switching, and a failed query counts
            // as false.
            val twoCameras = runCatching {
                provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) &&
                        provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            }.getOrDefault(false)
            onReady(twoCameras)
        }, ContextCompat.getMainExecutor(activity))
    }

    private fun bind(): Boolean {
        val provider = this.provider ?: return false
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        val image = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        val selector = if (back) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
        return runCatching {
            // Unbinding first leaves only the newly selected camera attached to the activity's
            // lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(activity, selector, preview, image)
            image.targetRotation = turn
            capture = image
            // The listener is enabled here and disabled only in close.
            if (tilt.canDetectOrientation()) tilt.enable()
        }.isSuccess
    }

    /** La otra cara. */
    fun switchCamera() {
        if (closed) return
        back = !back
        if (!bind()) onError()
    }

    /** Dispara el obturador interno. Los bytes viajan por memoria; en disco, nada. */
    fun shoot() {
        // Without a successful bind there is nothing to capture, so the error callback runs at
        // once.
        val image = capture ?: run { onError(); return }
        image.takePicture(worker, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val jpeg = try {
                    // The first plane's buffer is copied out whole before the proxy is closed,
                    // because the bytes must outlive the image.
                    val buffer = image.planes[0].buffer
                    ByteArray(buffer.remaining()).also { buffer.get(it) }
                } catch (e: Exception) {
                    null
                }
                val degrees = image.imageInfo.rotationDegrees
                // Closing on the worker thread, before the hop to the UI thread, frees the frame
                // even when the result is then discarded.
                image.close()
                activity.runOnUiThread {
                    // Tras cerrar, los bytes se borran en lugar de entregarse.
                    if (closed) { jpeg?.fill(0); return@runOnUiThread }
                    if (jpeg == null) { this@NoteCamera.onError(); return@runOnUiThread }
                    onShot(jpeg, degrees)
                }
            }

            override fun onError(exception: ImageCaptureException) {
                activity.runOnUiThread { if (!closed) this@NoteCamera.onError() }
            }
        })
    }

    /** Apaga la cámara y los hilos. Es idempotente. */
    fun close() {
        if (closed) return
        closed = true
        tilt.disable()
        runCatching { provider?.unbindAll() }
        worker.shutdown()
    }

    /**
     * rotationFor first wraps degrees into 0..359, so -30 becomes 330 and maps to ROTATION_0,
     * while 90 falls in 45..134 and maps to ROTATION_270.
     */
    companion object {
        /** Grados de giro del móvil a la rotación que entiende la cámara. */
        fun rotationFor(degrees: Int): Int = when (((degrees % 360) + 360) % 360) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
    }
}
