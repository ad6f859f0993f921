/*
 * Tests the com.example.your_project/pusher_private method channel and its _events stream, whose
 * client needs an auth endpoint and bearer token and binds events apart from subscribing. Each
 * test builds a PusherService, an AuthEndpoint that accepts only the token "token", and a Dart
 * that is already listening. @After disconnects, then stops the endpoint and the service.
 * connect() asserts success and waits for CONNECTED, and subscribeAndBind() subscribes to
 * private-orders and binds "created".
 */
package com.torsalia.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.pusher.AuthEndpoint
import stubs.pusher.PusherService

@RunWith(RobolectricTestRunner::class)
class PusherPrivatePluginTest {
    private val channel = "com.example.your_project/pusher_private"
    private val service = PusherService("app-key", "secret")
    /**
     * It signs only requests carrying "Bearer token", the same token connect() passes.
     */
    private val endpoint = AuthEndpoint(service, "token")
    private val dart = Dart().apply { listen("com.example.your_project/pusher_private_events") }

    @After
    fun stop() {
        dart.call(channel, "disconnect")
        endpoint.stop()
        service.stop(1000)
    }

    private fun connect() {
        val arguments = arrayOf("appKey" to "app-key", "cluster" to "mt1", "authEndpoint" to endpoint.url, "bearerToken" to "token")
        assertEquals("success", dart.call(channel, "initializePusher", *arguments))
        assertTrue(dart.waitFor { "CONNECTED" in dart.states() })
    }

    private fun subscribeAndBind() {
        assertEquals("success", dart.call(channel, "subscribePrivate", "channelName" to "private-orders"))
        // Events are expected only after both calls: subscribePrivate names the channel and bind
        // names the event.
        assertEquals("success", dart.call(channel, "bind", "channelName" to "private-orders", "eventName" to "created"))
    }

    @Test
    fun aBoundEventOnAPrivateChannelArrives() {
        connect()
        subscribeAndBind()
        // The subscription lands only once the plug-in has fetched a signature from the endpoint
        // and the service has matched it.
        assertTrue(dart.waitFor { service.isSubscribed("private-orders") })
        service.trigger("private-orders", "created", "{\"id\":7}")
        assertTrue(dart.waitFor { dart.channelEvents().isNotEmpty() })
        // Private events carry type "event", where pusher_plugin's carry event "pusherEvent"; the
        // data string comes through unchanged.
        val created = mapOf("type" to "event", "channelName" to "private-orders", "eventName" to "created", "data" to "{\"id\":7}")
        assertEquals(listOf(created), dart.channelEvents())
    }

    @Test
    fun unsubscribeStopsDelivery() {
        connect()
        subscribeAndBind()
        assertTrue(dart.waitFor { service.isSubscribed("private-orders") })
        assertEquals("success", dart.call(channel, "unsubscribe", "channelName" to "private-orders"))
        assertTrue(dart.waitFor { !service.isSubscribed("private-orders") })
        service.trigger("private-orders", "created", "{}")
        // There is nothing to wait for, so a fixed 500 ms pass must show that no event arrived.
        dart.waitFor(500)
        assertEquals(listOf<Any>(), dart.channelEvents())
    }

    @Test
    fun disconnectThenConnectReportsTheStateChanges() {
        connect()
        assertEquals("success", dart.call(channel, "disconnect"))
        assertTrue(dart.waitFor { "DISCONNECTED" in dart.states() })
        assertEquals("success", dart.call(channel, "connect"))
        // Six states: four from connect and disconnect, then CONNECTING and CONNECTED from the
        // reconnect.
        assertTrue(dart.waitFor { dart.states().size == 6 })
        assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED", "CONNECTING", "CONNECTED"), dart.states())
    }

    @Test
    fun aSecondInitializeDisconnectsTheFirstClient() {
        connect()
        connect()
        // Two CONNECTED states and one connection at the service show the first client's socket
        // was closed.
        assertTrue(dart.waitFor { dart.states().count { it == "CONNECTED" } == 2 && service.connections.size == 1 })
    }

    @Test
    fun missingArgumentsAnUnknownMethodAndAnUnknownAppKeyAreAnswered() {
        assertEquals("error MISSING_APP_KEY", dart.call(channel, "initializePusher"))
        assertEquals("error MISSING_CLUSTER", dart.call(channel, "initializePusher", "appKey" to "app-key"))
        // Arguments are checked in the order appKey, cluster, authEndpoint, bearerToken, and each
        // call adds one more, so each reports the next one missing.
        assertEquals("error MISSING_AUTH_ENDPOINT", dart.call(channel, "initializePusher", "appKey" to "app-key", "cluster" to "mt1"))
        val noToken = arrayOf("appKey" to "unknown-key", "cluster" to "mt1", "authEndpoint" to endpoint.url)
        // The unknown key goes unnoticed here because the missing token is reported first.
        assertEquals("error MISSING_BEARER_TOKEN", dart.call(channel, "initializePusher", *noToken))
        assertEquals("not implemented", dart.call(channel, "trigger"))
        // With the token the call succeeds even for unknown-key; the rejection comes later from
        // the service, as a stream error.
        assertEquals("success", dart.call(channel, "initializePusher", *noToken, "bearerToken" to "token"))
        // Unlike pusher_plugin, the error code is 4001 itself and the details are null.
        assertTrue(dart.waitFor { "error 4001 null" in dart.events })
    }
}
