/*
 * Runs a scripted session that prints rather than asserts. First custom_stream is listened to,
 * cancelled and listened to again. Then pusher_plugin is initialised against a local
 * PusherService, subscribed to two channels, sent events before and after an unsubscribe, and
 * disconnected. Last, the private plug-in does the same on private-orders through an AuthEndpoint,
 * then disconnects, connects and disconnects. Dart's echo prints every answer and stream event,
 * and the waits between steps let asynchronous replies land before the next step starts.
 */
package com.torsalia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.pusher.AuthEndpoint
import stubs.pusher.PusherService

/** The README's start: plays the Dart side of MainActivity and prints what it receives. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val dart = Dart(echo = true)

    @Test
    fun run() {
        println("custom_stream: listen for 2 s, cancel, listen again for 1.5 s")
        dart.listen("custom_stream")
        dart.waitFor(2000)
        dart.cancel("custom_stream")
        dart.waitFor(1000)
        dart.listen("custom_stream")
        dart.waitFor(1500)
        dart.cancel("custom_stream")

        // Built before any initializePusher so the server is listening when the plug-in connects;
        // it is stopped at the end of run.
        val service = PusherService("app-key", "secret")
        fun trigger(channel: String, event: String) {
            println("the replacement triggers $event on $channel")
            // The data holds the current time, so each printed event can be told apart.
            service.trigger(channel, event, "{\"at\":\"${System.currentTimeMillis()}\"}")
            // 500 ms lets the event reach the stream and print before the next step.
            dart.waitFor(500)
        }
        println("pusher_plugin, against the Pusher replacement")
        dart.listen("pusher_plugin_events")
        dart.call("pusher_plugin", "initializePusher", "appKey" to "app-key", "cluster" to "mt1")
        dart.call("pusher_plugin", "subscribe", "channelName" to "news", "eventName" to "posted")
        dart.call("pusher_plugin", "subscribe", "channelName" to "sport", "eventName" to "scored")
        // The service's trigger sends only to sockets that already hold the channel, so triggering
        // before these subscriptions land would reach nobody.
        dart.waitFor { service.isSubscribed("news") && service.isSubscribed("sport") }
        trigger("news", "posted")
        trigger("sport", "scored")
        dart.call("pusher_plugin", "unsubscribe", "channelName" to "news")
        dart.waitFor { !service.isSubscribed("news") }
        // News is no longer subscribed, so this event reaches no socket and nothing prints for it.
        trigger("news", "posted")
        dart.call("pusher_plugin", "disconnect")
        dart.waitFor(1000)

        println("pusher_private, against the replacement and its auth endpoint")
        val endpoint = AuthEndpoint(service, "token")
        val private = "com.example.your_project/pusher_private"
        dart.listen("${private}_events")
        // The bearer token must equal the endpoint's "token", or the endpoint answers 403 and no
        // signature is given.
        dart.call(private, "initializePusher", "appKey" to "app-key", "cluster" to "mt1", "authEndpoint" to endpoint.url, "bearerToken" to "token")
        // The private- prefix makes the service accept the subscription only with a signature from
        // the endpoint.
        dart.call(private, "subscribePrivate", "channelName" to "private-orders")
        dart.call(private, "bind", "channelName" to "private-orders", "eventName" to "created")
        dart.waitFor { service.isSubscribed("private-orders") }
        trigger("private-orders", "created")
        dart.call(private, "unsubscribe", "channelName" to "private-orders")
        dart.waitFor { !service.isSubscribed("private-orders") }
        trigger("private-orders", "created")
        for (method in listOf("disconnect", "connect", "disconnect")) {
            dart.call(private, method)
            dart.waitFor(1000)
        }
        endpoint.stop()
        service.stop(1000)
    }
}
