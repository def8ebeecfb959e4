package com.obrevia.app

import android.content.Context
import android.util.Base64
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase setup and verification. Uses its own prefs file ("obrevia_passphrase") holding the
 * salt, an encrypted canary and which KDF variant was used; the key itself is never stored.
 */
object PassphraseStore {
    private const val PREFS_NAME = "obrevia_passphrase"
    private const val KEY_SALT = "salt"
    private const val KEY_CANARY = "canary"
    private const val KEY_ANDROID_7_KDF = "android7_kdf"
    /**
     * Decrypting this with the derived key proves the passphrase without storing the key; changing
     * it makes existing setups fail verify.
     */
    private const val CANARY_PLAINTEXT = "obrevia-v1-ok"

    /** Minimum passphrase length, in characters. */
    const val MINIMUM_PASSPHRASE_LENGTH = 12

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The canary is the marker that setup has run.
     */
    fun isConfigured(context: Context): Boolean = prefs(context).contains(KEY_CANARY)

    /** First-time setup: generate salt, derive key, store salt, canary and the KDF variant used. */
    fun setup(context: Context, passphrase: CharArray): SecretKeySpec {
        val salt = NotesCrypto.randomSalt()
        val android7Kdf = NotesCrypto.needsAndroid7Kdf()
        val key = NotesCrypto.deriveKey(passphrase, salt, android7Kdf)
        val canary = NotesCrypto.encrypt(key, CANARY_PLAINTEXT)
        // apply updates the in-memory prefs at once, so isConfigured sees the new values before
        // they reach disk.
        prefs(context).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_CANARY, canary)
            .putBoolean(KEY_ANDROID_7_KDF, android7Kdf)
            .apply()
        return key
    }

    /** Verify passphrase and return the key, or null on wrong passphrase. */
    fun verify(context: Context, passphrase: CharArray): SecretKeySpec? {
        val p = prefs(context)
        val saltB64 = p.getString(KEY_SALT, null) ?: return null
        val canaryBlob = p.getString(KEY_CANARY, null) ?: return null
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        // A missing flag means the SHA-256 variant.
        val key = NotesCrypto.deriveKey(passphrase, salt, p.getBoolean(KEY_ANDROID_7_KDF, false))
        return if (NotesCrypto.decrypt(key, canaryBlob) == CANARY_PLAINTEXT) key else null
    }

    /** Wipe all passphrase state. */
    fun reset(context: Context) {
        // The salt goes too, so the old key cannot be re-derived and notes encrypted with it stay
        // unreadable.
        prefs(context).edit().clear().apply()
    }
}
