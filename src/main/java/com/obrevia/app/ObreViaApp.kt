/*
 * Declares an Application subclass that adds nothing to the platform's default behaviour.
 */
package com.obrevia.app

import android.app.Application

class ObreViaApp : Application()
