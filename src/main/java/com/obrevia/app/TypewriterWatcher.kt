/*
 * Turns the three TextWatcher callbacks into keystroke detection. beforeTextChanged copies the
 * text about to be replaced, onTextChanged compares it with what replaced it and leaves a range in
 * pending, and afterTextChanged sounds and marks that range. Each hand-off field is cleared as it
 * is read, so a stale value never carries into the next edit. Animated spans go into live, and
 * tick, posted on animation frames, eases them and drops them once settled.
 */
package com.obrevia.app

import android.os.SystemClock
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Watches an edit for keystrokes: each one plays a strike sound, if there is
 * one, and when animating is marked with an [InkSpan] that settles over a few
 * frames. Inserts of more than [Typewriter.MAX_ANIMATED] characters are ignored.
 */
class TypewriterWatcher private constructor(
    private val edit: EditText,
    private val animate: Boolean,
    private val sound: KeySound?,
    private val ink: Int,
    private val fresh: Int,
) : TextWatcher {

    /**
     * Lets the span's peak and rise be given in dp and applied in pixels.
     */
    private val density = edit.resources.displayMetrics.density

    /** Each live span with the time it was typed. */
    private val live = ArrayList<Pair<InkSpan, Long>>()
    /**
     * True while a tick is posted, so at most one frame loop runs at a time.
     */
    private var ticking = false
    private var replaced: String? = null
    private var pending: IntRange? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Remember the replaced text only for small growing edits that may be keystrokes.
        replaced = if (after > count && after - count <= Typewriter.MAX_ANIMATED && count <= 64) {
            s.subSequence(start, start + count).toString()
        } else null
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val r = replaced.also { replaced = null } ?: return
        pending = Typewriter.newlyTyped(r, s.subSequence(start, start + count), start)
    }

    override fun afterTextChanged(s: Editable) {
        // Returns when the edit was not a keystroke. A typed range that contains a newline plays
        // the return strike.
        val typed = pending?.also { pending = null } ?: return
        // Sound plays whether or not animation is on.
        sound?.strike(if (s.subSequence(typed.first, typed.last + 1).contains('\n')) Typewriter.Strike.RETURN else Typewriter.Strike.KEY)
        if (!animate) return
        val span = InkSpan(ink, fresh, dropPx = 1.4f * density, bleedPx = 3f * density)
        s.setSpan(span, typed.first, typed.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        live += span to SystemClock.uptimeMillis()
        // Only the first live span starts the loop; later spans join the tick that is already
        // running.
        if (!ticking) { ticking = true; edit.postOnAnimation(tick) }
    }

    private val tick = object : Runnable {
        override fun run() {
            val s = edit.text
            val now = SystemClock.uptimeMillis()
            val it = live.iterator()
            while (it.hasNext()) {
                val (span, t0) = it.next()
                // Start is -1 once the span is no longer in the text, and start >= end means its
                // characters were deleted.
                val start = s.getSpanStart(span)
                val end = s.getSpanEnd(span)
                val t = Typewriter.settle(now - t0)
                // Re-set the span at its own current coordinates so the change
                // redraws; settled or emptied spans are removed from both the
                // text and the list.
                if (start < 0 || start >= end || t >= 1f) {
                    s.removeSpan(span)
                    it.remove()
                } else {
                    span.settled = t
                    s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // The loop stops when nothing is live or the edit has left the window. The next
            // keystroke posts it again.
            ticking = live.isNotEmpty() && edit.isAttachedToWindow
            if (ticking) edit.postOnAnimation(this)
        }
    }

    companion object {
        /**
         * Attaches a watcher when there is animation or sound to provide;
         * returns whether one was attached.
         */
        fun attach(edit: EditText, animate: Boolean, sound: KeySound?, ink: Int, fresh: Int): Boolean {
            // With neither animation nor sound, no watcher is added.
            if (!animate && sound == null) return false
            edit.addTextChangedListener(TypewriterWatcher(edit, animate, sound, ink, fresh))
            return true
        }
    }
}
