/*
 * Connects a Pusher realtime client to Flutter. A method channel takes commands to create the
 * client, subscribe, unsubscribe and disconnect. An event channel sends connection state changes,
 * connection errors and bound channel events to Dart as maps. Every Pusher callback is posted to
 * the main looper before it touches the sink. initializePusher must run before subscribe,
 * disconnect or unsubscribe. Otherwise reading the lateinit pusher throws, and the catch block
 * reports that as UNEXPECTED_ERROR.
 */
package com.torsalia.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PusherPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var pusher: Pusher
    /**
     * Set only while Dart listens. Events that arrive while it is null are dropped without notice
     * because of the null-safe calls.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Bound to the main looper so that calls on the event sink are made from the platform thread,
     * not from Pusher's callback threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel names "pusher_plugin" and "pusher_plugin_events" must match the names used
        // on the Dart side.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "pusher_plugin")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "pusher_plugin_events")
        eventChannel.setStreamHandler(this)
        Log.d("PusherPlugin", "Plugin attached to engine")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("PusherPlugin", "Method called: ${call.method}")
        try {
            when (call.method) {
                "initializePusher" -> {
                    val appKey = call.argument<String>("appKey")
                    // A missing argument ends the call with an error before any client is built or
                    // replaced.
                    if (appKey == null) {
                        result.error("MISSING_APP_KEY", "App key is required", null)
                        return
                    }
                    val cluster = call.argument<String>("cluster")
                    if (cluster == null) {
                        result.error("MISSING_CLUSTER", "Cluster is required", null)
                        return
                    }

                    Log.d("PusherPlugin", "Initializing Pusher with appKey: $appKey, cluster: $cluster")
                    val options = PusherOptions().setCluster(cluster)
                    // Disconnects the existing client before the field is overwritten, so calling
                    // initializePusher again does not leave the old connection open. Bindings made
                    // on the old client are not moved to the new one.
                    if (::pusher.isInitialized) pusher.disconnect()
                    pusher = Pusher(appKey, options)

                    // ConnectionState.ALL makes this listener hear every state transition, so Dart
                    // sees the whole sequence, for example CONNECTING then CONNECTED.
                    pusher.connect(object : ConnectionEventListener {
                        override fun onConnectionStateChange(change: ConnectionStateChange) {
                            Log.d("PusherPlugin", "Connection state changed from ${change.previousState} to ${change.currentState}")
                            mainHandler.post {
                                eventSink?.success(mapOf(
                                    "event" to "connectionStateChange",
                                    "previousState" to change.previousState.toString(),
                                    "currentState" to change.currentState.toString()
                                ))
                            }
                        }

                        override fun onError(message: String, code: String?, e: Exception?) {
                            Log.e("PusherPlugin", "Connection error: $message, code: $code", e)
                            mainHandler.post {
                                // code and e may be null, so the details map can hold null values.
                                eventSink?.error("CONNECTION_ERROR", message, mapOf("code" to code, "exception" to e?.toString()))
                            }
                        }
                    }, ConnectionState.ALL)

                    // Success only means that connect was requested. The actual connection state
                    // reaches Dart later through the event stream.
                    result.success(null)
                }
                "subscribe" -> {
                    val channelName = call.argument<String>("channelName")
                    if (channelName == null) {
                        result.error("MISSING_CHANNEL", "Channel name is required", null)
                        return
                    }
                    val eventName = call.argument<String>("eventName")
                    if (eventName == null) {
                        result.error("MISSING_EVENT", "Event name is required", null)
                        return
                    }

                    Log.d("PusherPlugin", "Subscribing to channel: $channelName, event: $eventName")
                    // Reuses an existing subscription, so binding a second event name on the same
                    // channel does not subscribe to it a second time.
                    val channel = pusher.getChannel(channelName) ?: pusher.subscribe(channelName)
                    channel.bind(eventName) { event ->
                        Log.d("PusherPlugin", "Received event on channel $channelName: $eventName, data: ${event.data}")
                        mainHandler.post {
                            // Catches exceptions thrown while the payload is handed to the sink,
                            // so that one bad event is logged and nothing more.
                            try {
                                eventSink?.success(mapOf(
                                    "event" to "pusherEvent",
                                    "channelName" to channelName,
                                    "eventName" to eventName,
                                    "data" to event.data
                                ))
                            } catch (e: Exception) {
                                Log.e("PusherPlugin", "Error processing event", e)
                            }
                        }
                    }
                    result.success(null)
                }
                "disconnect" -> {
                    Log.d("PusherPlugin", "Disconnecting Pusher")
                    // Throws if initializePusher was never called. The catch below turns that into
                    // UNEXPECTED_ERROR.
                    pusher.disconnect()
                    result.success(null)
                }
                "unsubscribe" -> {
                    val channelName = call.argument<String>("channelName")
                    if (channelName == null) {
                        result.error("MISSING_CHANNEL", "Channel name is required", null)
                        return
                    }
                    Log.d("PusherPlugin", "Unsubscribing from channel: $channelName")
                    // Unsubscribes by name on the current client. No check is made that the
                    // channel was subscribed first.
                    pusher.unsubscribe(channelName)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Any exception from a branch ends here, so each call still gets exactly one reply,
            // with the exception text in the details.
            Log.e("PusherPlugin", "Error in method call: ${call.method}", e)
            result.error("UNEXPECTED_ERROR", "An unexpected error occurred", e.toString())
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d("PusherPlugin", "Started listening to event stream")
        // Only one sink is kept, so a new listen replaces the earlier one.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        Log.d("PusherPlugin", "Stopped listening to event stream")
        eventSink = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("PusherPlugin", "Plugin detached from engine")
        // The guard is needed because the engine can detach before initializePusher ever ran, and
        // reading an unset lateinit property would throw.
        if (::pusher.isInitialized) pusher.disconnect()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }
}
