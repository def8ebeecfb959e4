/*
 * Stand-in for CameraX on a machine with no camera: only the members that NoteCamera calls.
 * A capture is a real JPEG of a plain grey frame.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    var targetRotation: Int = Surface.ROTATION_0

    /** On [executor]: the frame when bound to a camera, else an error. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            if (!bound) callback.onError(ImageCaptureException("not bound to a camera"))
            else callback.onCaptureSuccess(frame())
        }
    }

    private fun frame(): ImageProxy {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        bitmap.recycle()
        // A sensor mounted upright: the frame must turn back by the target's rotation.
        return ImageProxy(ByteBuffer.wrap(out.toByteArray()), (360 - 90 * targetRotation) % 360)
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) = Unit
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

class ImageCaptureException(message: String) : Exception(message)

/** One captured JPEG frame. */
class ImageProxy(jpeg: ByteBuffer, rotationDegrees: Int) : AutoCloseable {
    val planes = arrayOf(PlaneProxy(jpeg))
    val imageInfo = ImageInfo(rotationDegrees)

    /** The frame is a plain heap buffer: nothing to free. */
    override fun close() = Unit

    class PlaneProxy(val buffer: ByteBuffer)
    class ImageInfo(val rotationDegrees: Int)
}
