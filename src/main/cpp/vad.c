/*
 * libvad: TorsazoVadJNI's native side. Voice activity per frame of 16-bit PCM (any length; the
 * dialog sends 10 ms frames of 160 samples). A frame's level in dB is placed between a noise
 * floor and a speech peak that both follow the signal: the noise floor drops to quieter frames at
 * once and rises over silenceWinLen frames; the speech peak rises to louder frames at once and
 * falls over speechWinLen frames. That position is the speech probability. Speech starts when it
 * reaches speechThrCeil and ends when it falls below speechThrFloor. Process answers 1 for speech,
 * 0 for none.
 */
#include <jni.h>
#include <math.h>

#define MIN_RANGE_DB 20.0f

static struct {
    int ready, speech, have_level;
    int speech_win, silence_win;
    float ceil, floor;
    float noise_db, peak_db;
} st;

JNIEXPORT void JNICALL Java_com_torsazo_ticaudio_denoise_TorsazoVadJNI_Init(
        JNIEnv *env, jclass cls, jint speechWinLen, jint silenceWinLen, jfloat speechThrCeil, jfloat speechThrFloor) {
    st.speech_win = speechWinLen > 0 ? speechWinLen : 1;
    st.silence_win = silenceWinLen > 0 ? silenceWinLen : 1;
    st.ceil = speechThrCeil;
    st.floor = speechThrFloor;
    st.speech = 0;
    st.have_level = 0;
    st.ready = 1;
}

JNIEXPORT void JNICALL Java_com_torsazo_ticaudio_denoise_TorsazoVadJNI_Cleanup(JNIEnv *env, jclass cls) {
    st.ready = 0;
}

JNIEXPORT jint JNICALL Java_com_torsazo_ticaudio_denoise_TorsazoVadJNI_Process(JNIEnv *env, jclass cls, jshortArray pcmData) {
    if (!st.ready) return 0;
    jsize n = (*env)->GetArrayLength(env, pcmData);
    if (n <= 0) return st.speech;
    jshort *pcm = (*env)->GetShortArrayElements(env, pcmData, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) pcm[i] * pcm[i];
    (*env)->ReleaseShortArrayElements(env, pcmData, pcm, JNI_ABORT);
    float level = (float) (10.0 * log10(sum / n + 1.0));

    if (!st.have_level) {
        st.noise_db = st.peak_db = level;
        st.have_level = 1;
    }
    if (level < st.noise_db) st.noise_db = level;
    else if (!st.speech) st.noise_db += (level - st.noise_db) / st.silence_win;
    if (level > st.peak_db) st.peak_db = level;
    else st.peak_db += (level - st.peak_db) / st.speech_win;

    float range = st.peak_db - st.noise_db;
    if (range < MIN_RANGE_DB) range = MIN_RANGE_DB;
    float p = (level - st.noise_db) / range;
    if (!st.speech && p >= st.ceil) st.speech = 1;
    else if (st.speech && p < st.floor) st.speech = 0;
    return st.speech;
}
