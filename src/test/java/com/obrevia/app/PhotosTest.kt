/*
 * Covers photos from picking to display, with the stored file sealed and bound to its note, photo
 * id and key. It also covers the file-name rules, and the size, sampling and turning rules used
 * before storing. pick answers the activity's content request with bytes registered under a
 * content URI.
 */
package com.obrevia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    private fun MainActivity.pick(bytes: ByteArray) {
        click("Add photo")
        val uri = Uri.parse("content://pictures/1")
        shadowOf(contentResolver).registerInputStream(uri, bytes.inputStream())
        val asked = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals("image/*", asked.type)
        shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        // Idling lets the activity handle the result and store the photo before the test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickedPictureIsSealedShownAndCounted() {
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val a = launch().enter()
        a.click("New note")
        a.field().setText("with a photo")
        a.pick(jpeg)
        val sealed = filesEnding("lphoto").single().readBytes()
        // No 16-byte window of the stored file matches the JPEG's first 16 bytes, so the picture
        // is not kept in the clear.
        assertTrue(sealed.toList().windowed(16).none { it == jpeg.take(16) })
        assertEquals(1, a.views().filterIsInstance<ImageView>().size)
        a.onBackPressed()
        assertTrue(a.shows("with a photo  · photos: 1"))
    }

    @Test
    fun bytesThatAreNoPictureGiveAMessageAndNoFile() {
        // As on a device: Robolectric otherwise decodes any bytes as a blank picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val a = launch().enter()
        a.click("New note")
        a.pick("not a picture".toByteArray())
        assertEquals("Could not read that picture", toast())
        // Decoding fails before attach runs, so neither a photo nor the note itself is written.
        assertTrue(notesDir().listFiles()!!.isEmpty())
    }

    @Test
    fun aSealedPhotoOpensOnlyForItsOwnNotePhotoAndKey() {
        val key = SecretKeySpec(ByteArray(32) { 1 }, "AES")
        val photo = byteArrayOf(9, 8, 7)
        val sealed = NotePhotos.seal(key, "n", "p", photo)
        assertArrayEquals(photo, NotePhotos.open(key, "n", "p", sealed))
        // Changing the note id to "m", the photo id to "q", or the key each makes open return
        // null.
        assertNull(NotePhotos.open(key, "m", "p", sealed))
        assertNull(NotePhotos.open(key, "n", "q", sealed))
        assertNull(NotePhotos.open(SecretKeySpec(ByteArray(32) { 2 }, "AES"), "n", "p", sealed))
        // Output made directly by encryptBytes, with the same key and associated data, is still
        // refused, so open needs more than a valid encryption.
        val unmarked = NotesCrypto.encryptBytes(key, ByteArray(12), photo, NotePhotos.aad("n", "p"))
        assertNull(NotePhotos.open(key, "n", "p", unmarked))
    }

    @Test
    fun photoNamesParseOnlyInTheirShape() {
        // Only note.photo.lphoto with two non-empty parts is accepted; a missing, empty or extra
        // part, or another extension, gives null.
        assertEquals("n" to "p", NotePhotos.parse("n.p.lphoto"))
        assertEquals("n", NotePhotos.parse(NotePhotos.fileName("n", NotePhotos.newPhotoId()))?.first)
        listOf("n.lphoto", "n.p.q.lphoto", ".p.lphoto", "n..lphoto", "n.p.tmp").forEach { assertNull(NotePhotos.parse(it)) }
    }

    @Test
    fun preparingFitsSamplesAndTurnsByTheRules() {
        // The longer side is scaled to 2048 while keeping the ratio: 4000×3000 becomes 2048×1536.
        // Pictures already within 2048 are left as they are.
        assertEquals(2048 to 1536, PhotoPrep.fit(4000, 3000, 2048))
        assertEquals(100 to 50, PhotoPrep.fit(100, 50, 2048))
        // The largest power of two that keeps the 4096 side at or above 1024: 4096/4 = 1024 still
        // reaches it, but 4095/4 does not, so that case gives 2.
        assertEquals(4, PhotoPrep.sampleSize(4096, 100, 1024))
        assertEquals(2, PhotoPrep.sampleSize(4095, 100, 1024))
        assertEquals(1, PhotoPrep.sampleSize(100, 100, 1024))
        assertEquals(90, PhotoPrep.degreesFor(ExifInterface.ORIENTATION_ROTATE_90))
        // The mirrored orientations give the degrees of their plain turn: transpose gives 90 and
        // transverse gives 270.
        assertEquals(90, PhotoPrep.degreesFor(ExifInterface.ORIENTATION_TRANSPOSE))
        assertEquals(180, PhotoPrep.degreesFor(ExifInterface.ORIENTATION_ROTATE_180))
        assertEquals(270, PhotoPrep.degreesFor(ExifInterface.ORIENTATION_ROTATE_270))
        assertEquals(270, PhotoPrep.degreesFor(ExifInterface.ORIENTATION_TRANSVERSE))
        assertEquals(0, PhotoPrep.degreesFor(ExifInterface.ORIENTATION_NORMAL))
    }
}
