// rlwhisper: .rlk の鍵素材 (RlkNative) と whisper.cpp による文字起こし (WhisperLib) の JNI。
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cstdint>
#include <string>
#include <thread>
#include <vector>

#include "whisper.h"

namespace {

struct Handle {
    whisper_context *ctx;
    std::atomic<bool> abort{false};
};

// 1 回の nativeTranscribe の間だけ生きる、進捗通知と中断判定の状態
struct Run {
    Handle *h;
    JNIEnv *env;
    jobject listener;
    jmethodID onProgress;
    std::atomic<bool> failed; // listener が例外を投げた
};

uint64_t mix(uint64_t x) { // splitmix64
    x += 0x9E3779B97F4A7C15ULL;
    x = (x ^ (x >> 30)) * 0xBF58476D1CE4E5B9ULL;
    x = (x ^ (x >> 27)) * 0x94D049BB133111EBULL;
    return x ^ (x >> 31);
}

std::string jstr(JNIEnv *env, jstring s) {
    if (!s) return {};
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r(c ? c : "");
    if (c) env->ReleaseStringUTFChars(s, c);
    return r.find_first_not_of(" \t\r\n") == std::string::npos ? std::string() : r;
}

bool aborted(void *p) {
    auto *r = static_cast<Run *>(p);
    return r->h->abort.load() || r->failed;
}

void progress(whisper_context *, whisper_state *, int percent, void *p) {
    auto *r = static_cast<Run *>(p);
    if (!r->listener || r->failed) return;
    r->env->CallVoidMethod(r->listener, r->onProgress, (jint) percent);
    if (r->env->ExceptionCheck()) r->failed = true;
}

bool encoderBegin(whisper_context *, whisper_state *, void *p) { return !aborted(p); }

} // namespace

extern "C" {

JNIEXPORT jbyteArray JNICALL
Java_com_solvitix_radiolyrics_record_RlkNative_nativeKeyMaterial(JNIEnv *env, jclass) {
    static const uint64_t seed[4] = {0x524C4E4B01A7C35EULL, 0x7F3D9B2E61C4058AULL,
                                     0x3C91E0D5A4B27F16ULL, 0xD82B5F0E9A6C1347ULL};
    jbyte km[32];
    uint64_t x = 0x5261646974694C4BULL;
    for (int i = 0; i < 4; i++) {
        x = mix(x ^ seed[i]);
        for (int b = 0; b < 8; b++) km[i * 8 + b] = (jbyte) (x >> (8 * b));
    }
    jbyteArray out = env->NewByteArray(32);
    if (out) env->SetByteArrayRegion(out, 0, 32, km);
    std::fill(km, km + 32, 0);
    return out;
}

JNIEXPORT jlong JNICALL
Java_com_solvitix_radiolyrics_transcribe_WhisperLib_nativeInit(JNIEnv *env, jclass, jstring modelPath) {
    std::string path = jstr(env, modelPath);
    whisper_context_params cp = whisper_context_default_params();
    cp.use_gpu = false;
    whisper_context *ctx = path.empty() ? nullptr : whisper_init_from_file_with_params(path.c_str(), cp);
    if (!ctx) return 0;
    auto *h = new Handle();
    h->ctx = ctx;
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL
Java_com_solvitix_radiolyrics_transcribe_WhisperLib_nativeFree(JNIEnv *, jclass, jlong handle) {
    auto *h = (Handle *) (intptr_t) handle;
    if (!h) return;
    whisper_free(h->ctx);
    delete h;
}

JNIEXPORT jstring JNICALL
Java_com_solvitix_radiolyrics_transcribe_WhisperLib_nativeSystemInfo(JNIEnv *env, jclass) {
    return env->NewStringUTF(whisper_print_system_info());
}

JNIEXPORT void JNICALL
Java_com_solvitix_radiolyrics_transcribe_WhisperLib_nativeAbort(JNIEnv *, jclass, jlong handle, jboolean abort) {
    auto *h = (Handle *) (intptr_t) handle;
    if (h) h->abort.store(abort == JNI_TRUE);
}

JNIEXPORT jstring JNICALL
Java_com_solvitix_radiolyrics_transcribe_WhisperLib_nativeTranscribe(
        JNIEnv *env, jclass, jlong handle, jfloatArray samples, jstring language, jstring prompt,
        jint threads, jobject listener) {
    auto *h = (Handle *) (intptr_t) handle;
    if (!h || !samples) return nullptr;
    std::vector<float> pcm(env->GetArrayLength(samples));
    if (pcm.empty()) return env->NewStringUTF(""); // whisper_full は 0 サンプルだと前回のメルを使う
    env->GetFloatArrayRegion(samples, 0, (jsize) pcm.size(), pcm.data());
    std::string lang = jstr(env, language), initial = jstr(env, prompt);

    Run run{h, env, listener, nullptr, false};
    if (listener) {
        jclass c = env->GetObjectClass(listener);
        run.onProgress = env->GetMethodID(c, "onProgress", "(I)V");
        env->DeleteLocalRef(c);
        if (!run.onProgress) return nullptr;
    }
    if (threads <= 0) threads = (jint) std::clamp(std::thread::hardware_concurrency(), 1u, 4u);

    whisper_full_params p = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    p.n_threads = threads;
    p.print_progress = false;
    p.print_timestamps = false;
    p.language = lang.empty() ? "auto" : lang.c_str();
    p.initial_prompt = initial.empty() ? nullptr : initial.c_str();
    p.progress_callback = progress;
    p.progress_callback_user_data = &run;
    p.encoder_begin_callback = encoderBegin;
    p.encoder_begin_callback_user_data = &run;
    p.abort_callback = aborted;
    p.abort_callback_user_data = &run;

    int rc = whisper_full(h->ctx, p, pcm.data(), (int) pcm.size());
    if (rc != 0 || aborted(&run)) return nullptr;

    std::string out;
    const int n = whisper_full_n_segments(h->ctx);
    for (int i = 0; i < n; i++) {
        std::string text = whisper_full_get_segment_text(h->ctx, i);
        std::replace_if(text.begin(), text.end(), [](char c) { return c == '\n' || c == '\r' || c == '\t'; }, ' ');
        if (i) out += '\n';
        out += std::to_string(whisper_full_get_segment_t0(h->ctx, i) * 10) + '\t' +
               std::to_string(whisper_full_get_segment_t1(h->ctx, i) * 10) + '\t' + text;
    }
    // 区切れた多バイト文字があっても壊れないよう、Java 側の UTF-8 デコーダで文字列にする
    jbyteArray bytes = env->NewByteArray((jsize) out.size());
    if (!bytes) return nullptr;
    env->SetByteArrayRegion(bytes, 0, (jsize) out.size(), (const jbyte *) out.data());
    jclass sc = env->FindClass("java/lang/String");
    jmethodID ctor = env->GetMethodID(sc, "<init>", "([BLjava/lang/String;)V");
    return (jstring) env->NewObject(sc, ctor, bytes, env->NewStringUTF("UTF-8"));
}

} // extern "C"
