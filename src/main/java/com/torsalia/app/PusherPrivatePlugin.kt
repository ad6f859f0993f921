/*
 * Bridges a Flutter app to the Pusher Java client for private channels. Method calls from Dart
 * build, connect and control a single Pusher instance. Connection changes, errors and bound
 * channel events flow back to Dart through one event sink, and every callback is posted to the
 * main looper before it reaches that sink. "initializePusher" must run before the other methods,
 * because they all use the lateinit pusher field. A Dart stream listener must also be attached for
 * events to arrive; events sent while no listener is attached are dropped.
 */
package com.torsalia.app

import android.os.Handler
import android.os.Looper
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections

class PusherPrivatePlugin:  FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var pusher: Pusher
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel; while it is null, the safe calls below discard
     * every outgoing event.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Pusher callbacks run on the client's own threads, so each sink call is posted through this
     * handler to run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var bearerToken: String

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Both channel names must match the ones the Dart side uses, or calls and events never
        // meet.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.example.your_project/pusher_private")
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.example.your_project/pusher_private_events")
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initializePusher" -> {
                val appKey = call.argument<String>("appKey") ?: return result.error("MISSING_APP_KEY", "App key is required", null)
                val cluster = call.argument<String>("cluster") ?: return result.error("MISSING_CLUSTER", "Cluster is required", null)
                val authEndpoint = call.argument<String>("authEndpoint") ?: return result.error("MISSING_AUTH_ENDPOINT", "Auth endpoint is required", null)
                bearerToken = call.argument<String>("bearerToken") ?: return result.error("MISSING_BEARER_TOKEN", "Bearer token is required", null)

                // The authorizer sends private-channel authorisation requests to this endpoint,
                // carrying the bearer token in the Authorization header.
                val authorizer = HttpAuthorizer(authEndpoint)
                authorizer.setHeaders(Collections.singletonMap("Authorization", "Bearer $bearerToken"))

                val options = PusherOptions().setCluster(cluster).setAuthorizer(authorizer)
                // Calling initializePusher again disconnects the previous client before replacing
                // it, so the old connection does not stay open beside the new one.
                if (::pusher.isInitialized) pusher.disconnect()
                pusher = Pusher(appKey, options)
                // With ConnectionState.ALL, every transition is forwarded as a map with state
                // names as strings, for example previousState "CONNECTING" and currentState
                // "CONNECTED".
                pusher.connect(object : ConnectionEventListener {
                    override fun onConnectionStateChange(change: ConnectionStateChange) {
                        mainHandler.post {
                            eventSink?.success(mapOf(
                                    "type" to "connection_change",
                                    "currentState" to change.currentState.toString(),
                                    "previousState" to change.previousState.toString()
                            ))
                        }
                    }

                    override fun onError(message: String, code: String?, e: Exception?) {
                        mainHandler.post {
                            // Errors arrive on the Dart stream as error events; when the client
                            // gives no code, "CONNECTION_ERROR" is used.
                            eventSink?.error(code ?: "CONNECTION_ERROR", message, e?.toString())
                        }
                    }
                }, ConnectionState.ALL)
                // Success means only that connecting has started, not that the connection is up.
                result.success(null)
            }
            "subscribePrivate" -> {
                val channelName = call.argument<String>("channelName") ?: return result.error("MISSING_CHANNEL", "Channel name is required", null)
                // This returns as soon as the subscription is requested; authorisation happens
                // afterwards through the authorizer.
                pusher.subscribePrivate(channelName)
                result.success(null)
            }
            "bind" -> {
                val channelName = call.argument<String>("channelName") ?: return result.error("MISSING_CHANNEL", "Channel name is required", null)
                val eventName = call.argument<String>("eventName") ?: return result.error("MISSING_EVENT", "Event name is required", null)
                // Binding requires an earlier subscribePrivate for the same channel; otherwise the
                // lookup is null and NOT_SUBSCRIBED is returned.
                val channel = pusher.getPrivateChannel(channelName) ?: return result.error("NOT_SUBSCRIBED", "Channel is not subscribed", null)
                // A private channel takes only a PrivateChannelEventListener.
                channel.bind(eventName, object : PrivateChannelEventListener {
                    override fun onEvent(event: PusherEvent) {
                        mainHandler.post {
                            // Each event is tagged "event" so that Dart can tell it apart from
                            // connection changes on the same stream; the data field is passed
                            // through unchanged.
                            eventSink?.success(mapOf(
                                    "type" to "event",
                                    "channelName" to event.channelName,
                                    "eventName" to event.eventName,
                                    "data" to event.data
                            ))
                        }
                    }

                    override fun onSubscriptionSucceeded(channelName: String) {}

                    override fun onAuthenticationFailure(message: String, e: Exception) {}
                })
                result.success(null)
            }
            "unsubscribe" -> {
                val channelName = call.argument<String>("channelName") ?: return result.error("MISSING_CHANNEL", "Channel name is required", null)
                pusher.unsubscribe(channelName)
                result.success(null)
            }
            "disconnect" -> {
                pusher.disconnect()
                result.success(null)
            }
            "connect" -> {
                // Reconnects the existing client with the options and authorizer it was built
                // with.
                pusher.connect()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The check covers an engine that detaches before initializePusher ever ran.
        if (::pusher.isInitialized) pusher.disconnect()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
