/*
 * Stand-in for CameraX on a machine with no camera: only the members that NoteCamera calls.
 * No frames reach the preview here.
 */
package androidx.camera.core

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    /** Where preview frames would be drawn. */
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}
