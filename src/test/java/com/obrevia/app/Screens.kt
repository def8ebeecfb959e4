package com.obrevia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity the way a user does: by what its screens show. */
const val PASSPHRASE = "correct horse battery"

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.views(): List<View> {
    val out = ArrayList<View>()
    fun walk(v: View) {
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(findViewById<View>(android.R.id.content)!!)
    return out
}

fun MainActivity.labelled(text: String): TextView? =
    views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

fun MainActivity.shows(text: String) = labelled(text) != null

fun MainActivity.click(text: String) {
    labelled(text)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.field(): EditText = views().filterIsInstance<EditText>().first()

/** Runs the main looper until [done], while the app's background work finishes. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Sets or unlocks with [passphrase] and waits for the notes list. */
fun MainActivity.enter(passphrase: String = PASSPHRASE): MainActivity {
    field().setText(passphrase)
    click(if (shows("Unlock")) "Unlock" else "Set passphrase")
    waitUntil { shows("New note") }
    return this
}

val app get() = RuntimeEnvironment.getApplication()

/** Sets the passphrase up as the app would and gives its key. */
fun keyed(): SecretKeySpec = PassphraseStore.setup(app, PASSPHRASE.toCharArray())

fun notesDir(): File = NotesStore.notesDir(app)

fun filesEnding(ext: String): List<File> = notesDir().listFiles().orEmpty().filter { it.extension == ext }
