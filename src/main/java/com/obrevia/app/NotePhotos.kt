package com.obrevia.app

import java.io.File
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

/**
 * Photos attached to a note.
 *
 * A photo lives at `<noteId>.<photoId>.lphoto`, sealed with [NotesCrypto]
 * under the caller's key. The AAD binds the owning note and photo id and is
 * domain-separated from a note's payload, so a photo blob can't stand in for
 * another note's photo or for a note.
 */
object NotePhotos {
    const val EXT = "lphoto"

    /** File name for photo [photoId] of note [noteId]. */
    fun fileName(noteId: String, photoId: String): String = "$noteId.$photoId.$EXT"

    /** Split `<noteId>.<photoId>.lphoto` into its ids. */
    fun parse(name: String): Pair<String, String>? {
        val parts = name.split('.')
        if (parts.size != 3 || parts[2] != EXT || parts[0].isEmpty() || parts[1].isEmpty()) return null
        return parts[0] to parts[1]
    }

    /** A fresh photo id built from [now] and 4 random bytes. */
    fun newPhotoId(now: Long = System.currentTimeMillis()): String {
        val r = ByteArray(4).also { SecureRandom().nextBytes(it) }
        return "%x".format(now) + r.joinToString("") { b -> "%02x".format(b) }
    }

    /** Authenticates the owning note AND photo id, so a blob can't be
     *  moved to another note's slot. */
    fun aad(noteId: String, photoId: String) =
        "obrevia:photo:v1:$noteId:$photoId".toByteArray(Charsets.UTF_8)

    private const val IV_BYTES = 12

    /** Encrypt one photo's processed JPEG into a sealed blob: [MAGIC]
     *  followed by the ciphertext under a fresh random IV. */
    fun seal(key: SecretKeySpec, noteId: String, photoId: String, jpeg: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        return MAGIC + NotesCrypto.encryptBytes(key, iv, jpeg, aad(noteId, photoId))
    }

    /** Prefix marking a sealed photo blob. */
    private val MAGIC = "OVP1".toByteArray(Charsets.US_ASCII)

    /** Decrypt a photo blob, or null if it doesn't carry the [MAGIC] prefix. */
    fun open(key: SecretKeySpec, noteId: String, photoId: String, sealed: ByteArray): ByteArray? {
        if (sealed.size <= MAGIC.size ||
            !sealed.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        return NotesCrypto.decryptBytes(
            key, sealed.copyOfRange(MAGIC.size, sealed.size), aad(noteId, photoId))
    }

    fun list(dir: File, noteId: String): List<File> =
        dir.listFiles()?.filter { parse(it.name)?.first == noteId }?.sortedBy { it.name }
            ?: emptyList()

    /** noteId → photo count. */
    fun counts(dir: File): Map<String, Int> =
        dir.listFiles()?.mapNotNull { parse(it.name)?.first }?.groupingBy { it }?.eachCount()
            ?: emptyMap()

    /** Write one sealed photo through a `.tmp` file; if the rename fails,
     *  the bytes are copied over and the tmp file removed. */
    fun add(dir: File, noteId: String, jpeg: ByteArray, key: SecretKeySpec): File {
        val photoId = newPhotoId()
        val f = File(dir, fileName(noteId, photoId))
        val tmp = File(dir, "$noteId.$photoId.tmp")
        tmp.writeBytes(seal(key, noteId, photoId, jpeg))
        if (!tmp.renameTo(f)) { f.writeBytes(tmp.readBytes()); tmp.delete() }
        return f
    }

    fun read(file: File, key: SecretKeySpec): ByteArray? {
        val (nid, pid) = parse(file.name) ?: return null
        return runCatching { open(key, nid, pid, file.readBytes()) }.getOrNull()
    }

    /** Remove this note's photos and its leftover `.tmp` files, matched on
     *  each file's own name. */
    fun deleteFor(dir: File, noteId: String) {
        dir.listFiles()
            ?.filter { f ->
                parse(f.name)?.first == noteId ||
                    (f.extension == "tmp" &&
                        f.name.split('.').let { it.size == 3 && it[0] == noteId })
            }
            ?.forEach { it.delete() }
    }

    /** Delete photos whose note file (extension [noteExt]) is not in [dir]. */
    fun removeOrphans(dir: File, noteExt: String) {
        val files = dir.listFiles() ?: return
        val ids = files
            .filter { it.extension == noteExt }
            .map { it.nameWithoutExtension }.toSet()
        files
            .filter { parse(it.name)?.first?.let { id -> id !in ids } == true }
            .forEach { it.delete() }
    }
}
