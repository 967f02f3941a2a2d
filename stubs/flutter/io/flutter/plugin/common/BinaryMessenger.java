// Stand-in for the Flutter engine's BinaryMessenger (the Flutter engine is not rebuilt here).
// It carries method calls between the platform side (MethodChannel) and the Dart side
// (io.flutter.embedding.engine.dart.DartSide) in memory, with no codec between them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform side: the handler that answers the Dart side's calls on this channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Platform side: a call that the platform sends to the Dart side on this channel. */
    void sendToDart(String channel, String method, Object arguments);
}
