package com.obrevia.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.Surface
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @Test
    fun shotIsStoredSealedAndShownInTheEditor() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = launch().enter()
        a.click("New note")
        a.click("Camera")
        assertTrue(a.labelled("Switch")!!.isShown)
        a.click("Shoot")
        // The shot is handled off this thread, so the test waits until the editor with its Save
        // button is back.
        waitUntil { a.shows("Save") }
        // Exactly one note file exists, because attaching the photo saved the new note in order to
        // name the photo after it.
        assertEquals(1, filesEnding("lphoto").size)
        assertEquals(1, filesEnding("lnote").size)
        assertEquals(1, a.views().filterIsInstance<ImageView>().size)
    }

    @Test
    fun refusedPermissionGivesAMessageAndNoCamera() {
        val a = launch().enter()
        a.click("New note")
        a.click("Camera")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("The camera needs its permission", toast())
        assertFalse(a.shows("Shoot"))
    }

    @Test
    fun rotationFollowsTheQuadrantsAndShootBeforeBindFails() {
        val edges = mapOf(
            44 to Surface.ROTATION_0, 45 to Surface.ROTATION_270, 134 to Surface.ROTATION_270,
            135 to Surface.ROTATION_180, 224 to Surface.ROTATION_180, 225 to Surface.ROTATION_90,
            314 to Surface.ROTATION_90, 315 to Surface.ROTATION_0, -30 to Surface.ROTATION_0,
        )
        edges.forEach { (degrees, rotation) -> assertEquals("$degrees", rotation, NoteCamera.rotationFor(degrees)) }
        var errors = 0
        // Shooting without start leaves the capture unbound, and that must reach onError exactly
        // once.
        NoteCamera(launch(), { _, _ -> }, { errors++ }).shoot()
        assertEquals(1, errors)
    }
}
