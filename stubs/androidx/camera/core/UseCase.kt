/*
 * Stand-in for CameraX on a machine with no camera: only the members that NoteCamera calls.
 */
package androidx.camera.core

/** Something bound to a camera; true between bindToLifecycle and unbindAll. */
abstract class UseCase {
    var bound = false
}
