/*
 * Activity that hosts the Flutter engine through the audio service base class and adds one bridge
 * registration.
 */
package com.torsazo.cbapp

import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : AudioServiceActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Registers after the superclass configuration, using the engine's binary messenger.
        TicnoteDeviceBridge.register(flutterEngine.dartExecutor.binaryMessenger, application)
    }
}
