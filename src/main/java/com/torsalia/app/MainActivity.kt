/*
 * Sets up the Flutter engine after the base class's own setup: it attaches PusherPlugin and
 * PusherPrivatePlugin and serves the "custom_stream" event channel with a CustomStreamHandler.
 */
package com.torsalia.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PusherPlugin())
        flutterEngine.plugins.add(PusherPrivatePlugin())
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "custom_stream").setStreamHandler(CustomStreamHandler())
    }
}
