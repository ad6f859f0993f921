/*
 * Drives MainActivity's channels from the Dart side under Robolectric. The constructor starts a
 * real MainActivity and takes its engine's messenger. call turns each method result into a string
 * at once, and listen and cancel go to the stream handler. Every streamed value or error lands in
 * one events list that states, channelEvents and waitFor's predicates read. Work posted to the
 * main looper runs when waitFor idles it, so tests call waitFor before reading asynchronous
 * results.
 */
package com.torsalia.app

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side on a started MainActivity's engine: calls methods and keeps what the streams send. */
class Dart(private val echo: Boolean = false) {
    /**
     * setup() takes the activity through create, start and resume, so configureFlutterEngine has
     * registered every handler before the first call; the !! relies on onCreate having built the
     * engine.
     */
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * A copy-on-write list lets a reader iterate a snapshot while another thread adds to it.
     */
    val events = CopyOnWriteArrayList<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) = keep(event)
        // The message is dropped: tests match errors as "error <code> <details>", e.g. "error
        // CONNECTION_ERROR {code=4001, exception=null}".
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = keep("error $errorCode $errorDetails")
    }

    private fun keep(event: Any?) {
        if (echo) println("  stream: $event")
        events.add(event)
    }

    /** Answers "success", "error <code>" or "not implemented". */
    fun call(channel: String, method: String, vararg arguments: Pair<String, Any?>): String {
        // invokeMethod hands the result over synchronously, so only a reply given inside
        // onMethodCall is seen; a later reply is lost and "" is returned.
        var answer = ""
        messenger.invokeMethod(channel, method, mapOf(*arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "not implemented" }
        })
        if (echo) println("$method ${arguments.toMap()}: $answer")
        return answer
    }

    fun listen(channel: String) = messenger.listen(channel, null, sink)

    fun cancel(channel: String) = messenger.cancel(channel, null)

    /**
     * Every map event's currentState, in arrival order; events without one drop out through
     * mapNotNull.
     */
    fun states() = events.mapNotNull { (it as? Map<*, *>)?.get("currentState") }

    /**
     * Only maps carrying eventName, so state changes and error strings are left out.
     */
    fun channelEvents() = events.filter { (it as? Map<*, *>)?.containsKey("eventName") == true }

    /** Runs the main looper until [done] holds or [millis] pass; tells whether it held. */
    fun waitFor(millis: Long = 20000, done: () -> Boolean = { false }): Boolean {
        // With the default done, which is never true, this just pumps the looper for millis and
        // returns false, which tests use as a fixed wait.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Idling runs what is queued on the main looper, which is how posted events reach the
            // sink; the 20 ms sleep gives other threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
