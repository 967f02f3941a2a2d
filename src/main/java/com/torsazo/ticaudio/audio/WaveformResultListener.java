/*
 * Callback through which a waveform result is handed to an implementer as a string-keyed map.
 */
package com.torsazo.ticaudio.audio;

import java.util.Map;

public interface WaveformResultListener {
    void onWaveFromResult(Map<String, Object> result);
}
