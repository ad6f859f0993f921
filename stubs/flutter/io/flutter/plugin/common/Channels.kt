// Stand-in for Flutter's io.flutter.plugin.common: what this app calls, and the host's routing of the
// Dart side's calls and listens to each channel's handler. Messages pass as objects, without codecs.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    internal fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart side: calls [method] on [channel]. As in Flutter, a handler that throws answers code "error". */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }

    /** Dart side: listens to [channel]; its events go to [sink]. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(arguments, sink)
    }

    /**
     * Calls onCancel even when nothing is listening, which Flutter's EventChannel answers with an
     * error. Flutter's sinks also drop events sent after a cancel, whereas here the sink is handed
     * over as is.
     */
    fun cancel(channel: String, arguments: Any?) {
        (handlers[channel] as EventChannel.StreamHandler).onCancel(arguments)
    }
}

class MethodCall(val method: String, private val arguments: Any?) {
    /**
     * Non-map arguments give null here, while Flutter's MethodCall throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setHandler(name, handler)
}
