/*
 * Checks the first screen: setup while no passphrase is stored, and only the unlock screen once
 * keyed() has stored one.
 */
package com.obrevia.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsSetupThenUnlockOnceConfigured() {
        assertTrue(launch().shows("Set passphrase"))
        keyed()
        val again = launch()
        assertTrue(again.shows("Unlock"))
        assertFalse(again.shows("Set passphrase"))
    }
}
