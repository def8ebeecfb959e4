package com.obrevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Prepare a photo once at attach time: downsample via power-of-two
 * `inJustDecodeBounds`, cap the long edge at [MAX_EDGE], honour EXIF rotation,
 * re-encode JPEG at [QUALITY].
 *
 * Decode failures of ANY kind degrade to `null` rather than propagating.
 */
object PhotoPrep {
    const val MAX_EDGE = 2048
    private const val QUALITY = 85
    // Cap on the source bytes read from a picked URI.
    private const val MAX_INPUT_BYTES = 48 * 1024 * 1024

    /** Largest power-of-two divisor keeping the decoded edge >= [target]. */
    fun sampleSize(width: Int, height: Int, target: Int): Int {
        var s = 1
        while (max(width, height) / (s * 2) >= target) s *= 2
        return s
    }

    /** Fit (w,h) into [maxEdge] preserving aspect. Never upscales. */
    fun fit(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
        val longEdge = max(width, height)
        if (longEdge <= maxEdge) return width to height
        val k = maxEdge.toDouble() / longEdge
        return max(1, (width * k).roundToInt()) to max(1, (height * k).roundToInt())
    }

    /** Prepare a picked image, reading EXIF orientation off the (capped)
     *  source bytes before [prepare] runs. */
    fun fromUri(context: Context, uri: Uri): ByteArray? {
        val bytes = runCatching { readCapped(context, uri) }.getOrNull() ?: return null
        val exifDegrees = runCatching {
            val exif = ExifInterface(bytes.inputStream())
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            degreesFor(orientation)
        }.getOrDefault(0)
        try {
            return prepare(bytes, exifDegrees)
        } finally {
            // Clear the source bytes once they are no longer needed.
            bytes.fill(0)
        }
    }

    /** Prepare bytes straight off the camera, rotated by [rotationDegrees];
     *  the input is cleared afterwards. */
    fun fromCamera(jpeg: ByteArray, rotationDegrees: Int): ByteArray? {
        try {
            return prepare(jpeg, rotationDegrees)
        } finally {
            jpeg.fill(0)
        }
    }

    private fun prepare(bytes: ByteArray, rotationDegrees: Int): ByteArray? {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_EDGE)
            }
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
            val (tw, th) = fit(decoded.width, decoded.height, MAX_EDGE)
            val m = Matrix().apply {
                postScale(tw.toFloat() / decoded.width, th.toFloat() / decoded.height)
                if (rotationDegrees != 0) postRotate(rotationDegrees.toFloat())
            }
            val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
            val baos = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos)
            if (out !== decoded) out.recycle()
            decoded.recycle()
            return baos.toByteArray()
        } catch (_: Throwable) {
            // OOM included: a photo that can't be prepared is "no photo", not a crash.
            return null
        }
    }

    /** Decode a prepared blob for display, downsampling harder for small
     *  viewports. */
    fun decodeForView(jpeg: ByteArray, longEdge: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, longEdge)
        }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
    } catch (_: Throwable) {
        null // a corrupt blob degrades to no preview, not a crash
    }

    private fun readCapped(context: Context, uri: Uri): ByteArray? {
        val stream = context.contentResolver.openInputStream(uri) ?: return null
        return stream.use {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (out.size() > MAX_INPUT_BYTES) return null
            }
            out.toByteArray()
        }
    }

    fun degreesFor(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90,
        ExifInterface.ORIENTATION_TRANSPOSE -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_TRANSVERSE -> 270
        else -> 0
    }
}
