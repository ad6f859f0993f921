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
    private val service = PusherService("app-key", "secret")
    private val dart = Dart().apply { listen("pusher_plugin_events") }

    @After
    fun stop() {
        dart.call("pusher_plugin", "disconnect")
        service.stop(1000)
    }

    private fun connect(key: String = "app-key") =
        assertEquals("success", dart.call("pusher_plugin", "initializePusher", "appKey" to key, "cluster" to "mt1"))

    private fun states() = dart.events.mapNotNull { (it as? Map<*, *>)?.get("currentState") }

    private fun channelEvents() = dart.events.filter { (it as? Map<*, *>)?.get("event") == "pusherEvent" }

    private fun subscribe(channel: String) {
        assertEquals("success", dart.call("pusher_plugin", "subscribe", "channelName" to channel, "eventName" to "posted"))
        assertTrue(dart.waitFor { service.isSubscribed(channel) })
    }

    @Test
    fun initializeReportsConnectingThenConnected() {
        connect()
        assertTrue(dart.waitFor { "CONNECTED" in states() })
        assertEquals(listOf("CONNECTING", "CONNECTED"), states())
    }

    @Test
    fun subscribeDeliversOnlyTheBoundEventWithItsData() {
        connect()
        subscribe("news")
        service.trigger("news", "edited", "{\"id\":1}")
        service.trigger("news", "posted", "{\"id\":2}")
        assertTrue(dart.waitFor { channelEvents().isNotEmpty() })
        dart.waitFor(300)
        val posted = mapOf("event" to "pusherEvent", "channelName" to "news", "eventName" to "posted", "data" to "{\"id\":2}")
        assertEquals(listOf(posted), channelEvents())
    }

    @Test
    fun unsubscribeStopsThatChannelOnly() {
        connect()
        subscribe("news")
        subscribe("sport")
        assertEquals("success", dart.call("pusher_plugin", "unsubscribe", "channelName" to "news"))
        assertTrue(dart.waitFor { !service.isSubscribed("news") })
        service.trigger("news", "posted", "{}")
        service.trigger("sport", "posted", "{}")
        assertTrue(dart.waitFor { channelEvents().isNotEmpty() })
        assertEquals(listOf("sport"), channelEvents().map { (it as Map<*, *>)["channelName"] })
    }

    @Test
    fun disconnectReportsDisconnected() {
        connect()
        assertTrue(dart.waitFor { "CONNECTED" in states() })
        assertEquals("success", dart.call("pusher_plugin", "disconnect"))
        assertTrue(dart.waitFor { "DISCONNECTED" in states() })
        assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), states())
    }

    @Test
    fun badCallsAndAnUnknownAppKeyAreAnsweredWithTheirErrors() {
        assertEquals("error MISSING_APP_KEY", dart.call("pusher_plugin", "initializePusher", "cluster" to "mt1"))
        assertEquals("error MISSING_CLUSTER", dart.call("pusher_plugin", "initializePusher", "appKey" to "app-key"))
        assertEquals("error MISSING_CHANNEL", dart.call("pusher_plugin", "subscribe", "eventName" to "posted"))
        assertEquals("error MISSING_EVENT", dart.call("pusher_plugin", "subscribe", "channelName" to "news"))
        assertEquals("error UNEXPECTED_ERROR", dart.call("pusher_plugin", "subscribe", "channelName" to "news", "eventName" to "posted"))
        assertEquals("not implemented", dart.call("pusher_plugin", "trigger"))
        connect("unknown-key")
        assertTrue(dart.waitFor { "error CONNECTION_ERROR {code=4001, exception=null}" in dart.events })
    }
}
