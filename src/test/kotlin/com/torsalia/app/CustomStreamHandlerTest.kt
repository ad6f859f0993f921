/*
 * Checks the "custom_stream" stream from the Dart side. Events are consecutive integers, none
 * arrive once a cancel has settled, and a new listen carries the count on instead of starting
 * again at 0.
 */
package com.torsalia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomStreamHandlerTest {
    @Test
    fun countsInOrderStopsOnCancelAndGoesOnAfterANewListen() {
        val dart = Dart()
        dart.listen("custom_stream")
        assertTrue(dart.waitFor { dart.events.size >= 3 })
        dart.cancel("custom_stream")
        // This 1 s pass lets events queued before the cancel land, so the count taken next is
        // final.
        dart.waitFor(1000)
        val stopped = dart.events.size
        dart.waitFor(1200)
        assertEquals(stopped, dart.events.size)
        dart.listen("custom_stream")
        assertTrue(dart.waitFor { dart.events.size >= stopped + 2 })
        // This holds only if the count went on: with 0..3 before the cancel, a restart would give
        // 0,1,2,3,0,1 and fail, while 0..5 passes.
        assertEquals((0 until dart.events.size).toList(), dart.events)
    }
}
