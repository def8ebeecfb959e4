/*
 * Stand-in for CameraX on a machine with no camera: only the members that NoteCamera calls.
 */
package androidx.camera.core

/** Which lens to use; the stand-in has a back and a front one. */
class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}
