/*
 * Stores the typewriter and key-sound switches as two booleans in a private preference file, and
 * reads them with defaults when they are unset.
 */
package com.obrevia.app

import android.content.Context
import android.content.SharedPreferences

/** Writing preferences, kept in their own preference file. */
object WritingPrefs {
    private const val PREFS = "obrevia_writing"

    /** Whether the typewriter effect is on; on by default. */
    fun typewriter(context: Context): Boolean =
        prefs(context).getBoolean("typewriter", true)

    /** Whether key sounds are on; off by default. */
    fun keySound(context: Context): Boolean =
        prefs(context).getBoolean("key_sound", false)

    /**
     * Writes both switches in one edit; apply saves them in the background.
     */
    fun set(context: Context, typewriter: Boolean, keySound: Boolean) =
        prefs(context).edit().putBoolean("typewriter", typewriter).putBoolean("key_sound", keySound).apply()

    /**
     * The application context means every caller, whatever context it holds, reaches the same
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
