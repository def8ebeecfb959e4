/*
 * Covers notes through the list and the store: newest-first order, sealed text on disk, edits
 * written back to the same file, deletion together with photos, and skipping of files that don't
 * open. Helpers type into the editor, save, and go back to the list.
 */
package com.obrevia.app

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private fun MainActivity.write(text: String) {
        field().setText(text)
        click("Save")
        // Spaces out the saves of successive notes, since the list order is checked newest first.
        Thread.sleep(20)
        onBackPressed()
    }

    /**
     * The note rows are the clickable TextViews that are not Buttons, which also leaves out the
     * switches, since they are Buttons too.
     */
    private fun MainActivity.rows() = views().filterIsInstance<TextView>()
        .filter { it.hasOnClickListeners() && it !is Button }.map { it.text.toString() }

    @Test
    fun savedNotesListNewestFirstAndStayEncryptedOnDisk() {
        val a = launch().enter()
        a.click("New note")
        a.write("first note")
        a.click("New note")
        a.write("second note\nwith a second line")
        assertEquals(listOf("second note", "first note"), a.rows())
        assertEquals(2, filesEnding("lnote").size)
        // The word "note" appears in every typed text, so finding it in no file shows that the
        // text is never written in the clear.
        assertTrue(filesEnding("lnote").none { it.readText().contains("note") })
    }

    @Test
    fun editingSavesIntoTheSameFileAndMovesTheNoteOnTop() {
        val key = keyed()
        // The early modification time puts draft below other in the list until it is edited.
        val file = NotesStore.save(app, "draft", null, key).apply { setLastModified(1_000L) }
        NotesStore.save(app, "other", null, key)
        val a = launch().enter()
        assertEquals(listOf("other", "draft"), a.rows())
        a.click("draft")
        a.field().setText("draft, edited")
        a.click("Save")
        a.write("draft, edited twice")
        assertEquals(listOf("draft, edited twice", "other"), a.rows())
        assertEquals(2, filesEnding("lnote").size)
        // Two files before and after, with the original still present, show that both saves went
        // into the existing file.
        assertTrue(file.exists())
    }

    @Test
    fun deleteRemovesTheNoteAndItsPhotos() {
        val key = keyed()
        val id = NotesStore.save(app, "to go", null, key).nameWithoutExtension
        NotePhotos.add(notesDir(), id, byteArrayOf(1, 2, 3), key)
        // The folder must end up empty, so deleting the note also removes this leftover temporary
        // file named for its id.
        File(notesDir(), "$id.abc.tmp").writeBytes(byteArrayOf(4))
        val a = launch().enter()
        a.click("to go  · photos: 1")
        a.click("Delete")
        assertTrue(a.shows("New note"))
        assertTrue(notesDir().listFiles()!!.isEmpty())
    }

    @Test
    fun loadAllSkipsANoteThatDoesNotDecrypt() {
        val key = keyed()
        NotesStore.save(app, "readable", null, key)
        File(notesDir(), "broken.lnote").writeText("not a sealed note")
        // A note sealed under a key derived from another passphrase must be skipped, just like the
        // malformed file.
        NotesStore.save(app, "under another key", null, NotesCrypto.deriveKey("x".toCharArray(), ByteArray(16)))
        assertEquals(listOf("readable"), NotesStore.loadAll(app, key).map { it.text })
        // Skipped files stay on disk; loadAll only leaves them out of the list.
        assertEquals(3, filesEnding("lnote").size)
    }
}
