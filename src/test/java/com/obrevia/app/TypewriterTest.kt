/*
 * Checks the typewriter editor: fresh ink fades and its span is removed, the block cursor has the
 * size of one character, the switches store the settings the next editor reads, and the rules for
 * keystrokes and settling are checked.
 */
package com.obrevia.app

import android.os.Looper
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TypewriterTest {
    private fun MainActivity.inkSpans() = field().text.let { it.getSpans(0, it.length, InkSpan::class.java) }

    @Test
    fun typedInkSettlesAndIsRemovedUnderABlockCursor() {
        val a = launch().enter()
        a.click("New note")
        val edit = a.field()
        edit.text.append("a")
        val span = a.inkSpans().single()
        // A new span starts unsettled; after 40 ms it is partly settled, and 200 ms later it is
        // gone.
        assertEquals(0f, span.settled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        assertTrue(span.settled > 0f && span.settled < 1f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0, a.inkSpans().size)
        val cursor = edit.textCursorDrawable as BlockCursor
        // The cursor is the width of "M", but at least 2 px, and it spans the font's ascent to
        // descent.
        assertEquals(maxOf(2, edit.paint.measureText("M").toInt()), cursor.intrinsicWidth)
        assertEquals(edit.paint.fontMetricsInt.let { it.descent - it.ascent }, cursor.intrinsicHeight)
    }

    @Test
    fun switchesSaveThePrefsThatTheNextEditorReads() {
        val a = launch().enter()
        // Clicking both switches turns the typewriter off and key sounds on, as the two asserts
        // show.
        a.views().filterIsInstance<Switch>().forEach { it.performClick() }
        assertFalse(WritingPrefs.typewriter(app))
        assertTrue(WritingPrefs.keySound(app))
        a.click("New note")
        val edit = a.field()
        edit.text.append("a\n")
        // With the typewriter off, no ink spans appear, but the watcher is still attached for key
        // sounds.
        assertEquals(0, a.inkSpans().size)
        assertTrue(shadowOf(edit).watchers.any { it is TypewriterWatcher })
    }

    @Test
    fun keystrokesAndSettlingFollowTheirRules() {
        // Appending one or two characters gives their range, shifted by the third argument ("" to
        // "a" with 5 gives 5..5). Four characters at once, a changed start or a deletion gives
        // null.
        assertEquals(5..5, Typewriter.newlyTyped("", "a", 5))
        assertEquals(2..3, Typewriter.newlyTyped("ab", "abcd", 0))
        assertNull(Typewriter.newlyTyped("", "abcd", 0))
        assertNull(Typewriter.newlyTyped("ab", "xbc", 0))
        assertNull(Typewriter.newlyTyped("ab", "a", 0))
        // Settling goes from 0 at 0 ms, through 0.875 at 55 ms, to 1 at SETTLE_MILLIS.
        assertEquals(0f, Typewriter.settle(0))
        assertEquals(0.875f, Typewriter.settle(55), 1e-6f)
        assertEquals(1f, Typewriter.settle(Typewriter.SETTLE_MILLIS))
    }
}
