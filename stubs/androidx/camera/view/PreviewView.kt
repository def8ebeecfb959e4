/*
 * Stand-in for CameraX on a machine with no camera: only the members that NoteCamera calls.
 * The viewfinder is a plain dark view.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.DKGRAY)
    }
}
