// Stand-in for Flutter's DartExecutor (the Flutter engine is not rebuilt here).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    private final DartSide dartSide = new DartSide();

    public BinaryMessenger getBinaryMessenger() {
        return dartSide;
    }

    /** The Dart half of the app, which plays Flutter's side of each channel. */
    public DartSide getDartSide() {
        return dartSide;
    }
}
