/*
 * Covers the passphrase screens and the lockout: the minimum length, the wait earned by the fifth
 * failure, the migration and cleanup done at unlock, erase, and the schedule of waits. Unlock
 * checks run in the background, so the tests wait for each result's toast.
 */
package com.obrevia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PassphraseTest {
    @Test
    fun shortPassphraseIsRefusedThenALongOneOpensTheList() {
        val a = launch()
        a.field().setText("too short")
        a.click("Set passphrase")
        assertEquals("The passphrase needs at least 12 characters", toast())
        assertFalse(PassphraseStore.isConfigured(app))
        a.enter()
        assertTrue(PassphraseStore.isConfigured(app))
    }

    @Test
    fun fifthFailureEarnsAWaitAndTheNextTryIsNotChecked() {
        keyed()
        val a = launch()
        repeat(5) { n ->
            a.field().setText("wrong $n")
            a.click("Unlock")
            // Each wrong try shows exactly one toast, so the count tells when that try's check has
            // finished.
            waitUntil { ShadowToast.shownToastCount() == n + 1 }
            assertEquals("Wrong passphrase", toast())
        }
        a.field().setText(PASSPHRASE)
        a.click("Unlock")
        // The fifth failure started a 30000 ms wait, shown as 30 s, and even the right passphrase
        // goes unchecked.
        assertEquals("Too many tries: wait 30 s", toast())
        Thread.sleep(500)
        a.click("Unlock")
        assertTrue(a.shows("Unlock"))
        // 5 wrong-passphrase toasts plus 2 wait toasts make 7, and the screen is still the unlock
        // screen.
        assertEquals(7, ShadowToast.shownToastCount())
    }

    @Test
    fun unlockEncryptsLegacyNotesAndDropsOrphanPhotos() {
        keyed()
        val legacy = File(notesDir(), "old.note").apply { writeText("written before encryption") }
        val orphan = File(notesDir(), "gone.1a2b.lphoto").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val a = launch().enter()
        assertTrue(a.shows("written before encryption"))
        assertFalse(legacy.exists())
        assertFalse(orphan.exists())
        assertFalse(filesEnding("lnote").single().readText().contains("written"))
    }

    @Test
    fun eraseBringsBackSetupWithTheNotesGone() {
        NotesStore.save(app, "a secret", null, keyed())
        // Five failures would normally lock unlocking; erase must clear them as well.
        repeat(5) { Lockout.recordFailure(app) }
        val a = launch()
        a.click("Erase everything")
        assertTrue(a.shows("Set passphrase"))
        assertFalse(PassphraseStore.isConfigured(app))
        assertTrue(notesDir().listFiles()!!.isEmpty())
        assertEquals(0L, Lockout.remainingMillis(app))
    }

    @Test
    fun lockoutWaitsAndGateAtTheirEdges() {
        // No wait up to 4 failures, 30 s at 5, then doubling per failure (60 s at 6, 240 s at 8),
        // capped at 300 s from 9 on.
        assertEquals(0L, Lockout.waitFor(4))
        assertEquals(30_000L, Lockout.waitFor(5))
        assertEquals(60_000L, Lockout.waitFor(6))
        assertEquals(240_000L, Lockout.waitFor(8))
        assertEquals(300_000L, Lockout.waitFor(9))
        assertEquals(300_000L, Lockout.waitFor(200))
        // A try may begin only with a false flag and no time left; a true flag, or even 1 ms left,
        // refuses it.
        assertTrue(Lockout.mayBegin(false, 0L))
        assertFalse(Lockout.mayBegin(true, 0L))
        assertFalse(Lockout.mayBegin(false, 1L))
    }
}
