/*
 * Runs the app against the server replacement without assertions, for a look at the main screen by
 * hand.
 */
package org.ralnodor

import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: starts the server replacement and MainActivity, with the link in -Dlink if one is given, and prints
 * what the activity shows. `mvn -B test -Dtest=Start [-Dlink=https://ralnodor.org/promo/WELCOME]`
 */
class Start : AppTestBase() {
    @Test
    fun start() {
        start(System.getProperty("link"))
        // The await result is ignored, so the text prints even if it still reads Loading after the
        // timeout.
        await { screenText() != "Loading" }
        println("MainActivity shows:\n" + screenText())
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }
}
