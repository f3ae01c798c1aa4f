// Stand-in for the device vendor's native library naxclowsdk, built for this machine.
// It implements only the natives of com.syrerix.SyrerixJni that the Java code reaches, and hands
// the real work to Debian's libraries: noise suppression to libspeexdsp, pitch shift to
// libSoundTouch, JPEG decoding to libturbojpeg. The screen (ANativeWindow) is not rebuilt:
// bindSurface/unbindSurface only keep the Surface, decodeJpeg decodes and counts frames for
// testGetFps. testCreateFifo makes a real fifo.
#include <jni.h>
#include <speex/speex_preprocess.h>
#include <soundtouch/SoundTouch.h>
#include <turbojpeg.h>
#include <sys/stat.h>
#include <errno.h>
#include <string.h>
#include <chrono>
#include <deque>
#include <mutex>
#include <string>
#include <vector>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_syrerix_SyrerixJni_##name

static const int NS_FRAME = 160;       // samples per speex frame (20 ms at 8 kHz)
static const int NS_RATE = 8000;

static jobject gSurface = nullptr;
static std::mutex gFpsLock;
static std::deque<std::chrono::steady_clock::time_point> gFrameTimes;

static jbyteArray toJava(JNIEnv *env, const void *data, jsize len) {
    jbyteArray out = env->NewByteArray(len);
    env->SetByteArrayRegion(out, 0, len, (const jbyte *) data);
    return out;
}

// ---- noise suppression (8 kHz mono 16-bit PCM) ----

JNI(jlong, initNoiseSuppress)(JNIEnv *, jobject) {
    SpeexPreprocessState *st = speex_preprocess_state_init(NS_FRAME, NS_RATE);
    int on = 1;
    speex_preprocess_ctl(st, SPEEX_PREPROCESS_SET_DENOISE, &on);
    return (jlong) st;
}

JNI(jbyteArray, noiseSuppress)(JNIEnv *env, jobject, jlong handle, jbyteArray in) {
    if (handle == 0 || in == nullptr) return in;
    SpeexPreprocessState *st = (SpeexPreprocessState *) handle;
    jsize len = env->GetArrayLength(in);
    std::vector<char> buf(len);
    env->GetByteArrayRegion(in, 0, len, (jbyte *) buf.data());
    // Whole frames are processed in place; a trailing partial frame passes through unchanged.
    jsize frameBytes = NS_FRAME * 2;
    for (jsize off = 0; off + frameBytes <= len; off += frameBytes) {
        spx_int16_t frame[NS_FRAME];
        memcpy(frame, buf.data() + off, frameBytes);
        speex_preprocess_run(st, frame);
        memcpy(buf.data() + off, frame, frameBytes);
    }
    return toJava(env, buf.data(), len);
}

// ---- SoundTouch pitch shift (16-bit PCM in and out) ----

JNI(jlong, newSoundTouchInstance)(JNIEnv *, jobject) {
    return (jlong) new SoundTouch();
}

JNI(void, deleteSoundTouchInstance)(JNIEnv *, jobject, jlong handle) {
    delete (SoundTouch *) handle;
}

JNI(jstring, getSoundTouchVersionString)(JNIEnv *env, jobject) {
    return env->NewStringUTF(SoundTouch::getVersionString());
}

JNI(void, setSampleRate)(JNIEnv *, jobject, jlong handle, jint rate) {
    if (handle) ((SoundTouch *) handle)->setSampleRate(rate);
}

JNI(void, setSoundTouchChannels)(JNIEnv *, jobject, jlong handle, jint channels) {
    if (handle) ((SoundTouch *) handle)->setChannels(channels);
}

JNI(void, setSoundTouchPitchSemiTones)(JNIEnv *, jobject, jlong handle, jfloat pitch) {
    if (handle) ((SoundTouch *) handle)->setPitchSemiTones(pitch);
}

#ifdef SOUNDTOUCH_INTEGER_SAMPLES
static const float SCALE = 1.0f;
#else
static const float SCALE = 32768.0f;
#endif

JNI(void, putPcmData)(JNIEnv *env, jobject, jlong handle, jbyteArray in) {
    if (handle == 0 || in == nullptr) return;
    SoundTouch *st = (SoundTouch *) handle;
    jsize n = env->GetArrayLength(in) / 2;
    std::vector<short> pcm(n);
    env->GetByteArrayRegion(in, 0, n * 2, (jbyte *) pcm.data());
    std::vector<SAMPLETYPE> samples(n);
    for (jsize i = 0; i < n; i++) samples[i] = (SAMPLETYPE) (pcm[i] / SCALE);
    st->putSamples(samples.data(), n / st->numChannels());
}

JNI(jbyteArray, pullData)(JNIEnv *env, jobject, jlong handle) {
    if (handle == 0) return nullptr;
    SoundTouch *st = (SoundTouch *) handle;
    unsigned frames = st->numSamples();
    if (frames == 0) return nullptr;
    std::vector<SAMPLETYPE> samples(frames * st->numChannels());
    frames = st->receiveSamples(samples.data(), frames);
    size_t n = frames * st->numChannels();
    std::vector<short> pcm(n);
    for (size_t i = 0; i < n; i++) {
        float v = samples[i] * SCALE;
        pcm[i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    return toJava(env, pcm.data(), n * 2);
}

// ---- JPEG decode, fps count, surface ----

JNI(void, decodeJpeg)(JNIEnv *env, jobject, jbyteArray in) {
    if (in == nullptr) return;
    jsize len = env->GetArrayLength(in);
    std::vector<unsigned char> jpeg(len);
    env->GetByteArrayRegion(in, 0, len, (jbyte *) jpeg.data());
    tjhandle tj = tjInitDecompress();
    int w, h, subsamp, colorspace;
    bool ok = tjDecompressHeader3(tj, jpeg.data(), len, &w, &h, &subsamp, &colorspace) == 0;
    if (ok) {
        std::vector<unsigned char> rgba((size_t) w * h * 4);
        ok = tjDecompress2(tj, jpeg.data(), len, rgba.data(), w, 0, h, TJPF_RGBA, 0) == 0;
    }
    tjDestroy(tj);
    if (!ok) return;
    std::lock_guard<std::mutex> lock(gFpsLock);
    gFrameTimes.push_back(std::chrono::steady_clock::now());
}

// Frames decoded during the last second (sliding window).
JNI(jint, testGetFps)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(gFpsLock);
    auto limit = std::chrono::steady_clock::now() - std::chrono::seconds(1);
    while (!gFrameTimes.empty() && gFrameTimes.front() < limit) gFrameTimes.pop_front();
    return (jint) gFrameTimes.size();
}

JNI(void, bindSurface)(JNIEnv *env, jobject, jobject surface) {
    if (gSurface) env->DeleteGlobalRef(gSurface);
    gSurface = surface ? env->NewGlobalRef(surface) : nullptr;
}

JNI(void, unbindSurface)(JNIEnv *env, jobject) {
    if (gSurface) env->DeleteGlobalRef(gSurface);
    gSurface = nullptr;
}

// ---- fifo ----

JNI(void, testCreateFifo)(JNIEnv *env, jobject, jstring jpath) {
    if (jpath == nullptr) return;
    const char *c = env->GetStringUTFChars(jpath, nullptr);
    std::string path(c);
    env->ReleaseStringUTFChars(jpath, c);
    // mkdir -p for the parent folders
    for (size_t p = path.find('/', 1); p != std::string::npos; p = path.find('/', p + 1))
        mkdir(path.substr(0, p).c_str(), 0777);
    mkfifo(path.c_str(), 0666);   // an existing fifo (EEXIST) is fine
}
