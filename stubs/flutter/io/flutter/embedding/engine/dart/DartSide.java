// Stand-in for the Dart half of a Flutter app (the Flutter engine is not rebuilt here): it
// sends method calls to the platform's channel handlers and receives what the platform sends
// with MethodChannel.invokeMethod. Replies and calls are delivered as the platform makes them.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartSide implements BinaryMessenger {
    /** What the Dart side hears from the platform. */
    public interface PlatformCallListener {
        void onPlatformCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile PlatformCallListener listener;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, String method, Object arguments) {
        PlatformCallListener l = listener;
        if (l != null) {
            l.onPlatformCall(channel, method, arguments);
        }
    }

    public void setPlatformCallListener(PlatformCallListener listener) {
        this.listener = listener;
    }

    /** Dart's invokeMethod: the reply reaches result; no handler on the channel is notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
