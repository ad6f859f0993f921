/*
 * Sends a rising integer to a Flutter event channel every half second while a listener is
 * attached. onListen starts a background coroutine loop that delivers each value on the main
 * thread. onCancel clears the flag and cancels that loop.
 */
package com.torsalia.app

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomStreamHandler : EventChannel.StreamHandler {
    private var isListening = false
    private var counter = 0
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + job)
    private var loop: Job? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (events == null) return

        isListening = true
        loop = scope.launch {
            while (isListening) {
                // The counter is never reset, so after a cancel and a new listen the stream
                // carries on from the last value instead of starting again at 0.
                val value = counter++
                withContext(Dispatchers.Main) {
                    events.success(value)
                }
                delay(500)
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        isListening = false
        loop?.cancel()
    }
}
