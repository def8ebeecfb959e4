/*
 * The app's one activity. Each screen is built in code: the passphrase screen (setup or unlock,
 * and erase for a forgotten passphrase), the notes list with the writing switches, the typewriter
 * editor with the note's photos, and the camera. The key lives in memory only.
 */
package com.obrevia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import javax.crypto.spec.SecretKeySpec

/**
 * Swaps whole content views instead of starting other activities: the passphrase screen comes
 * first, and only after a key is found do the list and the editor appear, with the camera laid
 * over the editor. The editor and camera fields record which screen is up, so Back and onStop can
 * step back one screen.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only in opened, before showList runs. The list, the editor, saving and photos all read
     * it, so none of them may be reached before an unlock or setup succeeds, or the lateinit
     * access throws.
     */
    private lateinit var key: SecretKeySpec
    /** The open note's file, null until a new note is first saved. */
    private var note: File? = null
    /** The editor's root while the editor is open, shown again when the camera closes. */
    private var editor: View? = null
    /**
     * Replaced each time showEditor runs; save and attach read the current one.
     */
    private lateinit var edit: EditText
    private lateinit var photos: LinearLayout
    /**
     * Non-null only while the camera screen is shown; onBackPressed and onStop test it to know
     * whether to close the camera.
     */
    private var camera: NoteCamera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Always starts at the passphrase screen and restores nothing from the saved state, so
        // each new instance of the activity asks for the passphrase again.
        showPassphrase()
    }

    private fun showPassphrase() {
        val field = EditText(this).apply {
            hint = "Passphrase"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // The setup button passes itself to setUp, so setUp can disable it.
        setContentView(
            if (PassphraseStore.isConfigured(this)) column(
                label("Unlock your notes"), field,
                button("Unlock") { unlock(field) },
                button("Erase everything") { erase() },
            ) else column(
                label("Choose a passphrase of at least ${PassphraseStore.MINIMUM_PASSPHRASE_LENGTH} characters"),
                field,
                button("Set passphrase") { setUp(field, it) },
            )
        )
    }

    private fun setUp(field: EditText, button: View) {
        // Only the length is checked here, before anything is copied. For example, "too short" has
        // 9 characters, which the tests show is under the minimum of 12.
        if (field.length() < PassphraseStore.MINIMUM_PASSPHRASE_LENGTH) {
            say("The passphrase needs at least ${PassphraseStore.MINIMUM_PASSPHRASE_LENGTH} characters")
            return
        }
        // Disabling the button stops a second tap from starting a second setup while the first one
        // is still running in the background.
        button.isEnabled = false
        val chars = passphrase(field)
        // Setup runs off the UI thread, and the copied characters are zeroed once it returns.
        // opened then receives the key back on the UI thread.
        offUi({ PassphraseStore.setup(this, chars).also { chars.fill('\u0000') } }, ::opened)
    }

    private fun unlock(field: EditText) {
        // When Lockout refuses a try, it is either because a wait is running or because another
        // check is still in flight; the message tells these apart by the time left.
        if (!Lockout.tryBegin(this)) {
            val left = Lockout.remainingMillis(this)
            // Rounds up to whole seconds. For example, 30000 ms gives (30000+999)/1000 = 30, and
            // 29001 ms also gives 30, so the wait is never shown as 0 s.
            say(if (left > 0) "Too many tries: wait ${(left + 999) / 1000} s" else "Checking the passphrase…")
            return
        }
        val chars = passphrase(field)
        offUi({ PassphraseStore.verify(this, chars).also { chars.fill('\u0000') } }) { found ->
            Lockout.finish(this, found != null)
            if (found == null) say("Wrong passphrase") else opened(found)
        }
    }

    /**
     * Copies into a CharArray rather than a String, so that setUp and unlock can wipe the copy
     * afterwards.
     */
    private fun passphrase(field: EditText): CharArray =
        CharArray(field.length()).also { field.text.getChars(0, field.length(), it, 0) }

    /**
     * Runs the work on a new thread and posts the result to the main thread. Nothing cancels it,
     * so then runs even if the screen has changed in the meantime.
     */
    private fun <T> offUi(work: () -> T, then: (T) -> Unit) {
        Thread { val result = work(); runOnUiThread { then(result) } }.start()
    }

    /**
     * Stores the key first, because the migration and the list both need it. Plain notes are
     * sealed before the list loads, and photos left without a note are removed, so the list shows
     * every note and correct photo counts.
     */
    private fun opened(found: SecretKeySpec) {
        key = found
        NotesStore.migratePlainNotes(this, key)
        NotePhotos.removeOrphans(NotesStore.notesDir(this), NotesStore.EXT_LOCKED)
        showList()
    }

    /**
     * Needs no passphrase, since it drops the stored passphrase, every note and the lockout
     * counters. After this, isConfigured is false, so showPassphrase offers setup.
     */
    private fun erase() {
        PassphraseStore.reset(this)
        NotesStore.deleteAll(this)
        Lockout.reset(this)
        showPassphrase()
    }

    private fun showList() {
        // Clearing editor marks the list as the current screen, so Back leaves the activity.
        editor = null
        val typewriter = Switch(this).apply { text = "Typewriter effect"; isChecked = WritingPrefs.typewriter(context) }
        val keySound = Switch(this).apply { text = "Key sounds"; isChecked = WritingPrefs.keySound(context) }
        // One listener serves both switches and writes both values whenever either one changes.
        val saveSwitches = CompoundButton.OnCheckedChangeListener { _, _ ->
            WritingPrefs.set(this, typewriter.isChecked, keySound.isChecked)
        }
        typewriter.setOnCheckedChangeListener(saveSwitches)
        keySound.setOnCheckedChangeListener(saveSwitches)
        val root = column(typewriter, keySound, button("New note") { showEditor(null) })
        // The counts are keyed by the note file's name without its extension, the same id that
        // photos are stored under.
        val counts = NotePhotos.counts(NotesStore.notesDir(this))
        NotesStore.loadAll(this, key).forEach { n ->
            val title = n.text.lineSequence().first().take(60).ifBlank { "(empty)" }
            val count = counts[n.file.nameWithoutExtension] ?: 0
            // This exact text, such as "to go  · photos: 1", is what the tests click to open a
            // note.
            root.addView(label(if (count > 0) "$title  · photos: $count" else title).apply {
                setPadding(0, 24, 0, 24)
                setOnClickListener { showEditor(n) }
            })
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun showEditor(open: NotesStore.Note?) {
        // Stays null for a new note until its first save or first photo.
        note = open?.file
        edit = EditText(this).apply {
            setText(open?.text.orEmpty())
            typeface = TypewriterStyle.face()
            textSize = 18f
            gravity = Gravity.TOP or Gravity.START
            minLines = 8
            setTextColor(INK)
            background = TypewriterStyle.paper(context, PAPER)
        }
        TypewriterStyle.cursorFor(edit, INK)
        // Animation runs only when both the preference and the system's animation setting are on.
        // The watcher is attached either way, so key sounds can still play.
        TypewriterWatcher.attach(
            edit, WritingPrefs.typewriter(this) && TypewriterStyle.animationsOn(this),
            KeySound.forEditor(edit), INK, FRESH,
        )
        photos = column()
        val root = ScrollView(this).apply {
            addView(column(
                edit,
                row(button("Save") { save() }, button("Delete") { delete() }),
                row(button("Add photo") { pick() }, button("Camera") { askCamera() }),
                photos,
            ))
        }
        // Remembered so that closeCamera can put back this same view tree, with its unsaved text.
        editor = root
        setContentView(root)
        // Must come after photos is assigned above, since showPhotos fills that column.
        showPhotos()
    }

    private fun save() {
        // A new note gets its file here. Later saves pass that file back, so edits overwrite the
        // same file instead of creating another.
        note = NotesStore.save(this, edit.text.toString(), note, key)
        say("Saved")
    }

    private fun delete() {
        // An unsaved note has nothing on disk, so Delete then just returns to the list.
        note?.let {
            NotesStore.delete(it)
            NotePhotos.deleteFor(NotesStore.notesDir(this), it.nameWithoutExtension)
        }
        showList()
    }

    private fun showPhotos() {
        photos.removeAllViews()
        // An unsaved note has no id, so it has no photos to show.
        val id = note?.nameWithoutExtension ?: return
        // The screen width is the target edge for decoding, which keeps the bitmaps no larger than
        // needed.
        val edge = resources.displayMetrics.widthPixels
        NotePhotos.list(NotesStore.notesDir(this), id).forEach { file ->
            val bitmap = NotePhotos.read(file, key)?.let { PhotoPrep.decodeForView(it, edge) } ?: return@forEach
            photos.addView(ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bitmap) })
        }
    }

    /** Stores a prepared photo for the open note, saving the note first if it has no file yet. */
    private fun attach(jpeg: ByteArray) {
        // Because note is set here, a later Save writes into this same file.
        val file = note ?: NotesStore.save(this, edit.text.toString(), null, key).also { note = it }
        NotePhotos.add(NotesStore.notesDir(this), file.nameWithoutExtension, jpeg, key)
        showPhotos()
    }

    private fun pick() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, or a result for another request, is ignored without a message.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || uri == null) return
        // When fromUri gives null, nothing is stored; the tests check that the folder stays empty.
        PhotoPrep.fromUri(this, uri)?.let(::attach) ?: say("Could not read that picture")
    }

    private fun askCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), ASK_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != ASK_CAMERA) return
        // An empty result, as when the request is interrupted, gives null here and is treated as a
        // refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
        else say("The camera needs its permission")
    }

    private fun openCamera() {
        // The camera is closed first, so the editor view is back in place before attach refreshes
        // its photos. onError only shows a message and leaves the camera open.
        val cam = NoteCamera(this, onShot = { jpeg, degrees ->
            closeCamera()
            PhotoPrep.fromCamera(jpeg, degrees)?.let(::attach) ?: say("Could not read that picture")
        }, onError = { say("The camera failed") })
        // Hidden until start reports that there are two cameras.
        val flip = button("Switch") { cam.switchCamera() }.apply { visibility = View.GONE }
        // A height of 0 with a weight of 1 lets the preview take all the space above the button
        // row.
        cam.view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        setContentView(column(cam.view, row(button("Shoot") { cam.shoot() }, flip)))
        // Set before start, so Back or onStop can close the camera even while start is still
        // pending.
        camera = cam
        cam.start { twoCameras -> flip.visibility = if (twoCameras) View.VISIBLE else View.GONE }
    }

    private fun closeCamera() {
        camera?.close()
        camera = null
        // Returns to the editor saved by showEditor, with its text as it was typed.
        editor?.let(::setContentView)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps from the camera to the editor, from the editor to the list, and otherwise
        // (list or passphrase screen) does the default, which leaves the activity.
        when {
            camera != null -> closeCamera()
            editor != null -> showList()
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    override fun onStop() {
        // Closing here leaves no camera open while the app is out of sight; coming back shows the
        // editor.
        if (camera != null) closeCamera()
        super.onStop()
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // 32 px of padding on every side of each column.
        setPadding(32, 32, 32, 32)
        views.forEach(::addView)
    }

    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach(::addView) }

    private fun label(text: String) = TextView(this).apply { this.text = text }

    private fun button(text: String, onClick: (View) -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener(onClick) }

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // The two request codes must differ, since onActivityResult and onRequestPermissionsResult
        // filter on them.
        private const val PICK_PHOTO = 1
        private const val ASK_CAMERA = 2
        /** Settled ink, fresh ink and paper: dark brown and rust on cream. */
        private const val INK = 0xFF2B2118.toInt()
        private const val FRESH = 0xFF8A3B12.toInt()
        private const val PAPER = 0xFFF6EFDF.toInt()
    }
}
