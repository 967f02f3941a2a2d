/*
 * libdenoise: TorsazoDenoiseJNI's native side. Streaming noise suppression for 16 kHz mono
 * 16-bit PCM in frames of 480 samples (30 ms). Each frame is cut into 10 ms blocks; a block's
 * level is compared with a noise floor that follows the quietest blocks, and the block is
 * attenuated by a gain that falls as the level nears the floor. agcGain is the strength: the
 * floor is scaled by it before the comparison. The DC filter, the noise floor and the gain carry
 * over from one call to the next.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define FRAME 480
#define BLOCK 160
#define MIN_GAIN 0.1f

static struct {
    int ready;
    float dc_in, dc_out;   /* DC-removal filter memory */
    float noise;           /* noise floor (RMS) */
    float gain;            /* gain applied at the end of the last block */
} st;

static void reset_state(void) {
    memset(&st, 0, sizeof st);
    st.noise = -1.0f;
    st.gain = 1.0f;
    st.ready = 1;
}

JNIEXPORT void JNICALL Java_com_torsazo_ticaudio_denoise_TorsazoDenoiseJNI_Init(JNIEnv *env, jclass cls) {
    reset_state();
}

JNIEXPORT void JNICALL Java_com_torsazo_ticaudio_denoise_TorsazoDenoiseJNI_Cleanup(JNIEnv *env, jclass cls) {
    st.ready = 0;
}

JNIEXPORT void JNICALL Java_com_torsazo_ticaudio_denoise_TorsazoDenoiseJNI_Process(
        JNIEnv *env, jclass cls, jshortArray pcmData, jfloat agcGain, jshortArray outData) {
    jshort in[FRAME], out[FRAME];
    float x[FRAME];
    jsize n = (*env)->GetArrayLength(env, pcmData);
    jsize m = (*env)->GetArrayLength(env, outData);
    if (n > FRAME) n = FRAME;
    if (m < n) n = m;
    if (!st.ready) reset_state();
    (*env)->GetShortArrayRegion(env, pcmData, 0, n, in);

    for (int i = 0; i < n; i++) {
        /* y[n] = x[n] - x[n-1] + 0.995 y[n-1] */
        float v = (float) in[i];
        st.dc_out = v - st.dc_in + 0.995f * st.dc_out;
        st.dc_in = v;
        x[i] = st.dc_out;
    }

    for (int start = 0; start < n; start += BLOCK) {
        int len = n - start < BLOCK ? n - start : BLOCK;
        double sum = 0;
        for (int i = 0; i < len; i++) sum += (double) x[start + i] * x[start + i];
        float rms = (float) sqrt(sum / len) + 1.0f;
        if (st.noise < 0 || rms < st.noise) {
            st.noise = rms;                       /* follows quieter blocks at once */
        } else {
            st.noise += (rms - st.noise) * 0.01f; /* and louder ones slowly */
        }
        float target = 1.0f - agcGain * st.noise / rms;
        if (target < MIN_GAIN) target = MIN_GAIN;
        if (target > 1.0f) target = 1.0f;
        /* ramp from the last gain to this block's, so no step is heard */
        for (int i = 0; i < len; i++) {
            float g = st.gain + (target - st.gain) * (float) (i + 1) / len;
            float y = x[start + i] * g;
            if (y > 32767.0f) y = 32767.0f;
            if (y < -32768.0f) y = -32768.0f;
            out[start + i] = (jshort) lrintf(y);
        }
        st.gain = target;
    }
    (*env)->SetShortArrayRegion(env, outData, 0, n, out);
}
