package com.torsalia.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.pusher.PusherService

@RunWith(RobolectricTestRunner::class)
class PusherPluginTest {
    private val channel = "pusher_plugin"
    private val service = PusherService("app-key", "secret")
    /**
     * Listening before any call is what lets the state list start with CONNECTING.
     */
    private val dart = Dart().apply { listen("pusher_plugin_events") }

    @After
    fun stop() {
        dart.call(channel, "disconnect")
        service.stop(1000)
    }

    private fun connect(key: String = "app-key") =
        assertEquals("success", dart.call(channel, "initializePusher", "appKey" to key, "cluster" to "mt1"))

    private fun subscribe(name: String, event: String = "posted") {
        assertEquals("success", dart.call(channel, "subscribe", "channelName" to name, "eventName" to event))
        assertTrue(dart.waitFor { service.isSubscribed(name) })
    }

    @Test
    fun subscribeDeliversOnlyTheBoundEventsWithTheirData() {
        connect()
        subscribe("news")
        subscribe("news", "edited")
        // Deleted comes on a subscribed channel but with no subscribed event name, so only posted
        // and edited should arrive, in trigger order.
        service.trigger("news", "deleted", "{\"id\":1}")
        service.trigger("news", "posted", "{\"id\":2}")
        service.trigger("news", "edited", "{\"id\":3}")
        assertTrue(dart.waitFor { dart.channelEvents().size == 2 })
        val posted = mapOf("event" to "pusherEvent", "channelName" to "news", "eventName" to "posted", "data" to "{\"id\":2}")
        // Edited differs from posted only in eventName and data; posted + that map replaces those
        // two keys and keeps event and channelName.
        assertEquals(listOf(posted, posted + mapOf("eventName" to "edited", "data" to "{\"id\":3}")), dart.channelEvents())
    }

    @Test
    fun unsubscribeStopsThatChannelOnly() {
        connect()
        subscribe("news")
        subscribe("sport")
        assertEquals("success", dart.call(channel, "unsubscribe", "channelName" to "news"))
        assertTrue(dart.waitFor { !service.isSubscribed("news") })
        service.trigger("news", "posted", "{}")
        service.trigger("sport", "posted", "{}")
        assertTrue(dart.waitFor { dart.channelEvents().isNotEmpty() })
        // News was triggered first, yet only sport's event is expected.
        assertEquals(listOf("sport"), dart.channelEvents().map { (it as Map<*, *>)["channelName"] })
    }

    @Test
    fun initializeConnectsAndDisconnectDisconnectsReportingEachState() {
        connect()
        assertTrue(dart.waitFor { "CONNECTED" in dart.states() })
        assertEquals("success", dart.call(channel, "disconnect"))
        assertTrue(dart.waitFor { "DISCONNECTED" in dart.states() })
        // Exactly these four in this order: the disconnect adds no repeated or extra state.
        assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), dart.states())
    }

    @Test
    fun aSecondInitializeDisconnectsTheFirstClient() {
        connect()
        assertTrue(dart.waitFor { "CONNECTED" in dart.states() })
        connect()
        // Two CONNECTED states show the second client connected, and a single connection at the
        // service shows the first client's socket was closed.
        assertTrue(dart.waitFor { dart.states().count { it == "CONNECTED" } == 2 && service.connections.size == 1 })
    }

    @Test
    fun badCallsAndAnUnknownAppKeyAreAnsweredWithTheirErrors() {
        assertEquals("error MISSING_APP_KEY", dart.call(channel, "initializePusher", "cluster" to "mt1"))
        assertEquals("error MISSING_CLUSTER", dart.call(channel, "initializePusher", "appKey" to "app-key"))
        assertEquals("error MISSING_CHANNEL", dart.call(channel, "subscribe", "eventName" to "posted"))
        assertEquals("error MISSING_EVENT", dart.call(channel, "subscribe", "channelName" to "news"))
        // Both arguments are present but no client exists yet, so a well-formed subscribe is
        // expected to fail with UNEXPECTED_ERROR.
        assertEquals("error UNEXPECTED_ERROR", dart.call(channel, "subscribe", "channelName" to "news", "eventName" to "posted"))
        assertEquals("not implemented", dart.call(channel, "trigger"))
        connect("unknown-key")
        // The service answers an unknown key with a pusher:error of code 4001 and closes; the
        // plug-in is expected to pass it on as a stream error with these details.
        assertTrue(dart.waitFor { "error CONNECTION_ERROR {code=4001, exception=null}" in dart.events })
    }
}
