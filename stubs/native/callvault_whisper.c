/*
 * Stand-in for whisper.cpp: libcallvault_whisper.so with the JNI methods that
 * tech.zenneria.callvault.transcribe.WhisperBridge declares, handing the samples on to Debian's
 * pocketsphinx (libpocketsphinx-dev) with its US English model (pocketsphinx-en-us).
 *
 * nativeInitFromAsset reads the named model asset through the AssetManager it is given (via
 * AssetManager.open, as AAssetManager is NDK only) and fails when it is absent or empty; the
 * acoustic model, dictionary and language model then come from pocketsphinx's model directory.
 * Words are grouped into segments at pauses, as whisper groups its segments; times are frame
 * times of the samples given, confidences the mean word posteriors.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>

#ifndef CV_PS_MODELDIR
#define CV_PS_MODELDIR "/usr/share/pocketsphinx/model"
#endif

/* A pause of at least this many frames (10 ms each) ends a segment. */
#define PAUSE_FRAMES 25

typedef struct {
    char *text;
    jlong start_ms;
    jlong end_ms;
    jfloat confidence;
} segment_t;

typedef struct {
    ps_decoder_t *ps;
    volatile int abort;
    int frate;
    segment_t *segments;
    int count;
    int capacity;
} context_t;

static void clear_segments(context_t *ctx) {
    for (int i = 0; i < ctx->count; i++) free(ctx->segments[i].text);
    ctx->count = 0;
}

/* Reads the whole asset through AssetManager.open(path); returns its length, or -1 when absent. */
static long read_asset(JNIEnv *env, jobject assets, jstring path) {
    jclass am = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jclass is = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, is, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, is, "close", "()V");
    jbyteArray buf = (*env)->NewByteArray(env, 8192);
    long total = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, buf);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            total = -1;
            break;
        }
        if (n < 0) break;
        total += n;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    return total;
}

JNIEXPORT jlong JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeInitFromAsset(
        JNIEnv *env, jobject thiz, jobject assets, jstring path) {
    if (assets == NULL || path == NULL || read_asset(env, assets, path) <= 0) return 0;
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
            "-hmm", CV_PS_MODELDIR "/en-us/en-us",
            "-lm", CV_PS_MODELDIR "/en-us/en-us.lm.bin",
            "-dict", CV_PS_MODELDIR "/en-us/cmudict-en-us.dict",
            "-remove_silence", "no",
            "-logfn", "/dev/null",
            NULL);
    if (config == NULL) return 0;
    ps_decoder_t *ps = ps_init(config);
    if (ps == NULL) {
        cmd_ln_free_r(config);
        return 0;
    }
    context_t *ctx = calloc(1, sizeof(context_t));
    ctx->ps = ps;
    ctx->frate = cmd_ln_int32_r(config, "-frate");
    cmd_ln_free_r(config);
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeRelease(JNIEnv *env, jobject thiz, jlong handle) {
    context_t *ctx = (context_t *) (intptr_t) handle;
    if (ctx == NULL) return;
    clear_segments(ctx);
    free(ctx->segments);
    ps_free(ctx->ps);
    free(ctx);
}

JNIEXPORT void JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeAbort(JNIEnv *env, jobject thiz, jlong handle) {
    context_t *ctx = (context_t *) (intptr_t) handle;
    if (ctx != NULL) ctx->abort = 1;
}

JNIEXPORT void JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeClearAbort(JNIEnv *env, jobject thiz, jlong handle) {
    context_t *ctx = (context_t *) (intptr_t) handle;
    if (ctx != NULL) ctx->abort = 0;
}

static void add_segment(context_t *ctx, const char *text, int sf, int ef, double conf) {
    if (ctx->count == ctx->capacity) {
        ctx->capacity = ctx->capacity ? ctx->capacity * 2 : 16;
        ctx->segments = realloc(ctx->segments, ctx->capacity * sizeof(segment_t));
    }
    segment_t *s = &ctx->segments[ctx->count++];
    s->text = strdup(text);
    s->start_ms = (jlong) sf * 1000 / ctx->frate;
    s->end_ms = (jlong) (ef + 1) * 1000 / ctx->frate;
    s->confidence = (jfloat) conf;
}

/*
 * Returns 0, -1 (no context), -2 (decoder error) or -3 (aborted), as whisper_full's callers read.
 * The samples are decoded as one whole utterance: the model's batch cepstral mean normalisation
 * needs all of them, and each call then stands alone with times from the start of the samples.
 * An abort is seen before and after the decode.
 */
JNIEXPORT jint JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeTranscribe(
        JNIEnv *env, jobject thiz, jlong handle, jfloatArray audio, jint threads, jstring language) {
    context_t *ctx = (context_t *) (intptr_t) handle;
    if (ctx == NULL) return -1;
    clear_segments(ctx);
    if (ctx->abort) return -3;

    jsize n = (*env)->GetArrayLength(env, audio);
    int16 *pcm = malloc(sizeof(int16) * (n > 0 ? n : 1));
    jfloat *in = (*env)->GetFloatArrayElements(env, audio, NULL);
    for (jsize i = 0; i < n; i++) {
        float v = in[i] * 32767.0f;
        pcm[i] = (int16) (v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : v);
    }
    (*env)->ReleaseFloatArrayElements(env, audio, in, JNI_ABORT);
    int rc = ps_start_utt(ctx->ps) < 0 ? -2 : 0;
    if (rc == 0 && ps_process_raw(ctx->ps, pcm, n, FALSE, TRUE) < 0) rc = -2;
    free(pcm);
    if (ps_end_utt(ctx->ps) < 0 && rc == 0) rc = -2;
    if (rc == 0 && ctx->abort) rc = -3;
    if (rc != 0) return rc;

    /* Words between pauses make one segment. */
    logmath_t *lmath = ps_get_logmath(ctx->ps);
    char text[4096];
    size_t used = 0;
    int sf = 0, ef = 0, words = 0;
    double conf = 0;
    for (ps_seg_t *seg = ps_seg_iter(ctx->ps); seg != NULL; seg = ps_seg_next(seg)) {
        const char *word = ps_seg_word(seg);
        int wsf, wef;
        ps_seg_frames(seg, &wsf, &wef);
        int filler = word[0] == '<' || word[0] == '[' || word[0] == '+';
        if (filler) {
            if (words > 0 && wef - wsf + 1 >= PAUSE_FRAMES) {
                add_segment(ctx, text, sf, ef, conf / words);
                words = 0;
            }
            continue;
        }
        /* Alternative pronunciations are spelled "word(2)". */
        size_t wlen = strcspn(word, "(");
        if (words > 0 && used + wlen + 2 >= sizeof(text)) {
            add_segment(ctx, text, sf, ef, conf / words);
            words = 0;
        }
        if (words == 0) { used = 0; sf = wsf; conf = 0; }
        if (used > 0) text[used++] = ' ';
        memcpy(text + used, word, wlen);
        used += wlen;
        text[used] = '\0';
        ef = wef;
        int32 ascr, lscr, lback;
        conf += logmath_exp(lmath, ps_seg_prob(seg, &ascr, &lscr, &lback));
        words++;
    }
    if (words > 0) add_segment(ctx, text, sf, ef, conf / words);
    return 0;
}

JNIEXPORT jint JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeSegmentCount(JNIEnv *env, jobject thiz, jlong handle) {
    context_t *ctx = (context_t *) (intptr_t) handle;
    return ctx == NULL ? -1 : ctx->count;
}

static segment_t *segment_at(jlong handle, jint i) {
    context_t *ctx = (context_t *) (intptr_t) handle;
    return ctx == NULL || i < 0 || i >= ctx->count ? NULL : &ctx->segments[i];
}

JNIEXPORT jstring JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeSegmentText(JNIEnv *env, jobject thiz, jlong handle, jint i) {
    segment_t *s = segment_at(handle, i);
    return (*env)->NewStringUTF(env, s == NULL ? "" : s->text);
}

JNIEXPORT jlong JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeSegmentStartMs(JNIEnv *env, jobject thiz, jlong handle, jint i) {
    segment_t *s = segment_at(handle, i);
    return s == NULL ? 0 : s->start_ms;
}

JNIEXPORT jlong JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeSegmentEndMs(JNIEnv *env, jobject thiz, jlong handle, jint i) {
    segment_t *s = segment_at(handle, i);
    return s == NULL ? 0 : s->end_ms;
}

JNIEXPORT jfloat JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeSegmentConfidence(JNIEnv *env, jobject thiz, jlong handle, jint i) {
    segment_t *s = segment_at(handle, i);
    return s == NULL ? 0 : s->confidence;
}

JNIEXPORT jstring JNICALL
Java_tech_zenneria_callvault_transcribe_WhisperBridge_nativeSystemInfo(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "whisper stand-in: pocketsphinx 5prealpha, model " CV_PS_MODELDIR "/en-us");
}
