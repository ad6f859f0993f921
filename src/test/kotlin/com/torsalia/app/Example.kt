package com.torsalia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: plays the Dart side of MainActivity and prints what it receives. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = Dart(echo = true)
        println("custom_stream: listen for 2 s, cancel, listen again for 1.5 s")
        dart.listen("custom_stream")
        dart.waitFor(2000)
        dart.cancel("custom_stream")
        dart.waitFor(1000)
        dart.listen("custom_stream")
        dart.waitFor(1500)
        dart.cancel("custom_stream")
    }
}
