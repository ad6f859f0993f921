// Stand-in for the Flutter engine's Android embedding: a plug-in's attach and detach.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Holds only the messenger; Flutter's binding also gives the application context.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
