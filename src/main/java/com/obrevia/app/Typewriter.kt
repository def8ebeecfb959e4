/*
 * Pure arithmetic behind the typewriter effect, with no Android types. It decides whether an edit
 * is a keystroke, synthesises a short strike sound as float samples, builds a grain tile of ARGB
 * pixels and eases a glyph into place. The watcher calls newlyTyped on each edit and settle on
 * each frame, and the style code turns grain into the paper bitmap.
 */
package com.obrevia.app

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * Typewriter arithmetic: which characters count as a keystroke ([newlyTyped]),
 * the sound of a strike ([strike]), the paper grain ([grain]) and how a glyph
 * lands ([settle]).
 */
object Typewriter {

    /** Inserts longer than this are treated as a paste, not a keystroke. */
    const val MAX_ANIMATED = 3

    /** How long a freshly typed glyph takes to settle. */
    const val SETTLE_MILLIS = 110L

    /**
     * The range of characters appended after [replaced], offset by [start], or
     * null when [inserted] does not extend [replaced] by 1 to [MAX_ANIMATED]
     * characters.
     */
    fun newlyTyped(replaced: CharSequence, inserted: CharSequence, start: Int): IntRange? {
        if (inserted.length <= replaced.length) return null
        var i = 0
        // Walks the common prefix. The loop stops at replaced.length, so inserted[i] is always in
        // range, because inserted is strictly longer by this point.
        while (i < replaced.length && replaced[i] == inserted[i]) i++
        if (i < replaced.length) return null
        val count = inserted.length - i
        // For example, replaced "" and inserted "ab" at start 5 give i = 0, count = 2 and the
        // range 5..6.
        if (count !in 1..MAX_ANIMATED) return null
        return (start + i) until (start + inserted.length)
    }

    /** The kind of keystroke being sounded. */
    enum class Strike { KEY, RETURN }

    /**
     * The strike sound for [kind]: 28 ms for a key, 60 ms for a return. A
     * decaying mix of filtered noise and a tone, faded in and out at the ends.
     */
    fun strike(kind: Strike, sampleRate: Int, seed: Int = 7): FloatArray {
        // At 44100 Hz a key gives 28 * 44100 / 1000 = 1234 samples.
        val n = (if (kind == Strike.KEY) 28 else 60) * sampleRate / 1000
        val out = FloatArray(n)
        val rng = Random(seed)
        val f = if (kind == Strike.KEY) 1850.0 else 420.0
        val decay = if (kind == Strike.KEY) 180.0 else 70.0
        val bed = if (kind == Strike.KEY) 0.55f else 0.35f
        val level = if (kind == Strike.KEY) 0.42f else 0.34f
        var lp = 0f
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            val env = exp(-decay * t).toFloat()
            // A one-pole low-pass: lp moves 35% of the way toward each fresh white-noise sample in
            // -1..1, which dulls the hiss.
            lp += 0.35f * ((rng.nextFloat() * 2f - 1f) - lp)
            val tone = sin(2.0 * PI * f * t).toFloat()
            out[i] = level * env * (bed * lp + (1f - bed) * tone)
        }
        // The fade is an eighth of the sound or one millisecond, whichever is shorter. For the
        // 1234-sample key at 44100 Hz that is min(154, 44) = 44 samples at each end, so the sound
        // starts and stops without clicks.
        val fade = minOf(n / 8, sampleRate / 1000)
        for (i in 0 until fade) {
            val g = i.toFloat() / fade
            out[i] *= g
            out[n - 1 - i] *= g
        }
        return out
    }

    /**
     * A square tile of paper grain as ARGB pixels: faint light specks on about
     * a tenth of the pixels, faint dark specks on a further sixth of a tenth,
     * the rest transparent. The fixed seed keeps the grain the same each run.
     */
    fun grain(size: Int, seed: Int = 0x778): IntArray {
        val rng = Random(seed)
        val out = IntArray(size * size)
        for (i in out.indices) {
            val d = rng.nextFloat()
            out[i] = when {
                // Draws below 0.10 give light specks with alpha 10 to 17. Draws from 0.10 up to
                // 0.16 give black specks with alpha 14 to 23.
                d < 0.10f -> (10 + rng.nextInt(8)).argb(236, 226, 205)
                d < 0.16f -> (14 + rng.nextInt(10)).argb(0, 0, 0)
                else -> 0
            }
        }
        return out
    }

    /**
     * The receiver becomes the alpha byte. With alpha under 128 the packed Int stays positive.
     */
    private fun Int.argb(r: Int, g: Int, b: Int) =
        (this shl 24) or (r shl 16) or (g shl 8) or b

    /**
     * A glyph landing, as a fraction from 0 to 1. Cubic ease-out over
     * [SETTLE_MILLIS].
     */
    fun settle(elapsedMs: Long): Float {
        if (elapsedMs <= 0) return 0f
        if (elapsedMs >= SETTLE_MILLIS) return 1f
        // For 55 ms elapsed, t is 0.5 and the result is 1 - 0.125 = 0.875, so most of the movement
        // happens early.
        val t = 1f - elapsedMs.toFloat() / SETTLE_MILLIS
        return 1f - t * t * t
    }
}
