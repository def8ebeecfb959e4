/*
 * Stand-in for CameraX on a machine with no camera: only the members that NoteCamera calls.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<UseCase>()

    /**
     * Accepts both default lenses without asking the device, unlike CameraX, which reports only
     * lenses the device actually has.
     */
    fun hasCamera(selector: CameraSelector): Boolean =
        selector === CameraSelector.DEFAULT_BACK_CAMERA || selector === CameraSelector.DEFAULT_FRONT_CAMERA

    fun unbindAll() {
        bound.forEach { it.bound = false }
        bound.clear()
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        useCases.forEach { it.bound = true }
        bound += useCases
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
