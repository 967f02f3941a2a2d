// Stand-in for audio_service's AudioServiceActivity (the plugin is not rebuilt here): a
// FlutterActivity, as the plugin's is.
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
