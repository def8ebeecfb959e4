package com.obrevia.app

import android.content.Context
import java.io.File
import java.util.UUID
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted-at-rest note storage. Each note is one file under filesDir/notes/ containing a single
 * base64 blob (iv||ciphertext||tag) of its text. Encrypt-then-write with a write-tmp + rename commit;
 * unreadable files are skipped so one bad note never wipes the rest.
 */
object NotesStore {

    private const val DIR_NAME = "notes"
    const val EXT_LOCKED = "lnote"

    /** Legacy plaintext notes; encrypted, re-saved and then deleted by [migratePlainNotes]. */
    private const val EXT_PLAIN_LEGACY = "note"

    data class Note(val file: File, val lastModified: Long, val text: String)

    /** Load all notes, decrypted with [key]. An unreadable file is skipped (never wipes the rest). */
    fun loadAll(context: Context, key: SecretKeySpec): List<Note> =
        notesDir(context).listFiles()
            .orEmpty()
            .filter { it.extension == EXT_LOCKED }
            .mapNotNull { file ->
                runCatching { NotesCrypto.decrypt(key, file.readText(Charsets.UTF_8)) }
                    .getOrNull()
                    ?.let { text -> Note(file, file.lastModified(), text) }
            }
            .sortedByDescending { it.lastModified }

    /** Encrypt [plaintext] with [key] and persist it. Returns the file written. */
    fun save(context: Context, plaintext: String, existing: File?, key: SecretKeySpec): File {
        val name = existing?.nameWithoutExtension ?: UUID.randomUUID().toString()
        val target = File(notesDir(context), "$name.$EXT_LOCKED")
        val tmp = File(notesDir(context), "$name.tmp")
        // Encrypting first means a failure here leaves the existing target untouched.
        tmp.writeText(NotesCrypto.encrypt(key, plaintext), Charsets.UTF_8)
        // If rename fails, the content is copied instead; that fallback is not atomic.
        if (!tmp.renameTo(target)) {
            target.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8)
            tmp.delete()
        }
        // loadAll orders notes by this timestamp, so an edited note moves to the top.
        target.setLastModified(System.currentTimeMillis())
        // Only removes a file with a different name, such as a legacy .note original; re-saving a
        // .lnote keeps its name.
        if (existing != null && existing != target) existing.delete()
        return target
    }

    /**
     * Migrate legacy plaintext notes (.note files) into the encrypted store, then delete the originals.
     * Preserves each note's lastModified. Returns the number of notes migrated.
     */
    fun migratePlainNotes(context: Context, key: SecretKeySpec): Int {
        var migrated = 0
        notesDir(context).listFiles()
            .orEmpty()
            .filter { it.extension == EXT_PLAIN_LEGACY }
            .forEach { legacy ->
                val plain = runCatching { legacy.readText(Charsets.UTF_8) }.getOrNull() ?: return@forEach
                val ts = legacy.lastModified()
                // save stamps the current time, so the original timestamp is restored afterwards.
                save(context, plain, existing = null, key = key).setLastModified(ts)
                legacy.delete()
                migrated++
            }
        return migrated
    }

    fun delete(file: File) {
        file.delete()
    }

    fun deleteAll(context: Context) {
        // Removes every file in the directory, including .tmp and legacy files.
        notesDir(context).listFiles().orEmpty().forEach { it.delete() }
    }

    fun notesDir(context: Context): File =
        File(context.applicationContext.filesDir, DIR_NAME).also { it.mkdirs() }
}
