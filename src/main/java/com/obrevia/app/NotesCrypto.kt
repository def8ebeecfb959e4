package com.obrevia.app

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase-based encryption for notes. AES-256-GCM provides both confidentiality and integrity
 * (a wrong key fails the tag check).
 */
object NotesCrypto {

    private const val AES_KEY_LENGTH_BITS = 256
    private const val GCM_IV_LENGTH_BYTES = 12
    private const val GCM_TAG_LENGTH_BITS = 128

    // Preferred KDF, and the SHA-1 variant used where the preferred one is not available.
    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * The two variants give different keys for the same passphrase and salt, so the variant used
     * at setup has to be reused to verify.
     */
    private const val PBKDF2_ANDROID_7_ALGORITHM = "PBKDF2WithHmacSHA1"
    /**
     * Changing this changes every derived key, so existing canaries and notes would stop
     * decrypting.
     */
    const val PBKDF2_ITERATIONS = 200_000
    const val SALT_LENGTH_BYTES = 16

    /**
     * True when the device has no PBKDF2WithHmacSHA256 SecretKeyFactory, so [deriveKey] has to be
     * asked for the SHA-1 variant instead.
     */
    fun needsAndroid7Kdf(): Boolean =
        runCatching { SecretKeyFactory.getInstance(PBKDF2_ALGORITHM) }.isFailure

    fun randomSalt(): ByteArray = ByteArray(SALT_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }

    /**
     * Derives an AES-256 key from a passphrase with PBKDF2, using HmacSHA1 when [android7Kdf] is set
     * and HmacSHA256 otherwise. Clears the key spec's copy of the passphrase afterwards.
     */
    fun deriveKey(passphrase: CharArray, salt: ByteArray, android7Kdf: Boolean = false): SecretKeySpec {
        val algorithm = if (android7Kdf) PBKDF2_ANDROID_7_ALGORITHM else PBKDF2_ALGORITHM
        // 256 bits gives a 32-byte AES key. PBEKeySpec keeps its own copy of the passphrase, which
        // clearPassword wipes; the caller's array is left as is.
        val spec = PBEKeySpec(passphrase, salt, PBKDF2_ITERATIONS, AES_KEY_LENGTH_BITS)
        try {
            val factory = SecretKeyFactory.getInstance(algorithm)
            val raw = factory.generateSecret(spec).encoded
            return SecretKeySpec(raw, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    /** Encrypts [plaintext] and returns base64(iv || ciphertext || tag). */
    fun encrypt(key: SecretKeySpec, plaintext: String): String {
        // A fresh random IV per call, since GCM must never reuse an IV under the same key.
        val iv = ByteArray(GCM_IV_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val ciphertextAndTag = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // For a 15-byte plaintext: 12 IV + 15 ciphertext + 16 tag = 43 bytes, encoding to 60
        // base64 characters.
        val packed = iv + ciphertextAndTag
        return Base64.encodeToString(packed, Base64.NO_WRAP)
    }

    /** Decrypts a blob produced by [encrypt]; returns null on any failure (e.g. wrong key). */
    fun decrypt(key: SecretKeySpec, blob: String): String? = runCatching {
        val packed = Base64.decode(blob, Base64.NO_WRAP)
        val iv = packed.copyOfRange(0, GCM_IV_LENGTH_BYTES)
        // A blob under 12 bytes makes copyOfRange throw, which runCatching turns into null.
        val ciphertextAndTag = packed.copyOfRange(GCM_IV_LENGTH_BYTES, packed.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        String(cipher.doFinal(ciphertextAndTag), Charsets.UTF_8)
    }.getOrNull()

    /** Encrypts [plaintext] under [iv], authenticating [aad], and returns iv || ciphertext || tag. */
    fun encryptBytes(key: SecretKeySpec, iv: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        cipher.updateAAD(aad)
        return iv + cipher.doFinal(plaintext)
    }

    /** Decrypts bytes packed by [encryptBytes] under the same [aad]; returns null on any failure. */
    fun decryptBytes(key: SecretKeySpec, packed: ByteArray, aad: ByteArray): ByteArray? = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key,
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, packed.copyOfRange(0, GCM_IV_LENGTH_BYTES)))
        cipher.updateAAD(aad)
        cipher.doFinal(packed, GCM_IV_LENGTH_BYTES, packed.size - GCM_IV_LENGTH_BYTES)
    }.getOrNull()
}
