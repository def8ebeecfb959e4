package com.obrevia.app

import android.content.Context
import android.os.SystemClock

/**
 * Failed-unlock lockout: [FREE_TRIES] free attempts, then an exponentially growing wait, capped at
 * [MAX_MILLIS]. Measured against [SystemClock.elapsedRealtime], not the wall clock, so changing the
 * system time does not shorten it.
 *
 * The counter lives in plain SharedPreferences, so it is not tamper-resistant.
 */
object Lockout {
    /** Attempts allowed before any wait kicks in. */
    const val FREE_TRIES = 5
    /**
     * Wait doubles per failure from the fifth on: 5 gives 30 s, 6 gives 60 s, 8 gives 240 s, and 9
     * would give 480 s but is capped at 300 s.
     */
    private const val BASE_MILLIS = 30_000L
    private const val MAX_MILLIS = 5 * 60_000L

    private const val PREFS = "obrevia_lockout"

    /** True while an attempt started with [tryBegin] has not yet been settled by [finish]. */
    @Volatile
    private var inFlight = false

    /** Milliseconds the caller must still wait before it may try again, or 0 when it may. */
    fun remainingMillis(context: Context): Long {
        val untilElapsed = prefs(context).getLong(KEY_UNTIL, 0L)
        // elapsedRealtime restarts at boot, so a deadline stored before a reboot can lie far
        // ahead; the range check below treats that as expired.
        val left = untilElapsed - SystemClock.elapsedRealtime()
        // Anything outside (0, MAX] is treated as expired.
        return if (left in 1..MAX_MILLIS) left else 0L
    }

    fun recordFailure(context: Context) {
        val prefs = prefs(context)
        // The count only drops through reset, so every failure lengthens the next wait.
        val failures = prefs.getInt(KEY_FAILURES, 0) + 1
        val wait = waitFor(failures)
        prefs.edit()
            .putInt(KEY_FAILURES, failures)
            // commit, not apply: the count is written synchronously.
            .putLong(KEY_UNTIL, if (wait > 0) SystemClock.elapsedRealtime() + wait else 0L)
            .commit()
    }

    /**
     * True if the caller may start an attempt and has been counted as doing so. The attempt is
     * recorded as a failure up front and marked in flight, so a second call is refused until
     * [finish] runs.
     */
    fun tryBegin(context: Context): Boolean = synchronized(this) {
        // The check and the recorded failure share one lock with finish, so two callers cannot
        // both pass the check.
        if (!mayBegin(inFlight, remainingMillis(context))) return false
        recordFailure(context)
        inFlight = true
        true
    }

    /**
     * Settles an attempt started with [tryBegin]: a success zeroes the counter and lifts the wait,
     * and either way frees the next attempt to start. Failure was already counted by [tryBegin], so
     * doing it again here would double the wait.
     */
    @Synchronized
    fun finish(context: Context, success: Boolean) {
        if (success) reset(context)
        // Cleared on success and failure alike, or tryBegin would refuse forever.
        inFlight = false
    }

    fun reset(context: Context) {
        prefs(context).edit().clear().commit()
    }

    /** Pure: the wait earned by [failures] bad attempts. */
    fun waitFor(failures: Int): Long {
        // Failures 1 to 4 earn no wait; the fifth already earns BASE_MILLIS.
        if (failures < FREE_TRIES) return 0L
        // Capping the exponent keeps the shift from overflowing into a negative wait.
        val exponent = (failures - FREE_TRIES).coerceAtMost(10)
        return (BASE_MILLIS shl exponent).coerceAtMost(MAX_MILLIS)
    }

    /**
     * Pure: whether an attempt may be started given whether one is already underway and the time
     * still owed.
     */
    fun mayBegin(checkRunning: Boolean, remainingMillis: Long): Boolean =
        !checkRunning && remainingMillis <= 0L

    private const val KEY_FAILURES = "failures"
    private const val KEY_UNTIL = "until"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
