// JNI side of WebRTCApm, WebRTCCombined and WebRTCEchoCancellerOld, on WebRTC's audio processing
// module (Debian's libwebrtc-audio-processing 0.3).
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <map>
#include <memory>
#include <mutex>
#include <vector>

#include "webrtc/modules/audio_processing/include/audio_processing.h"
#include "webrtc/modules/interface/module_common_types.h"

using webrtc::AudioFrame;
using webrtc::AudioProcessing;
using webrtc::GainControl;

namespace {

// One AudioProcessing, mono at one rate, with what each frame needs beside it.
struct Apm {
  std::unique_ptr<AudioProcessing> ap;
  int rate;
  bool debug;
  int delay = 0;
  float gain = 1;
  int error = 0;  // the first error since the last configuration began

  Apm(int rate, bool debug) : rate(rate), debug(debug) {
    webrtc::Config config;
    // The experimental AGC would take gain control over in analog mode and reset its settings.
    config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
    ap.reset(AudioProcessing::Create(config));
    check(ap->Initialize(rate, rate, rate, AudioProcessing::kMono, AudioProcessing::kMono,
                         AudioProcessing::kMono), "Initialize");
  }

  // Logs a failing call when debugging, keeps the first error, and tells whether it succeeded.
  bool check(int err, const char* what) {
    if (err && debug) fprintf(stderr, "webrtc_apm: %s failed: %d\n", what, err);
    if (!error) error = err;
    return err == 0;
  }
};

enum Op { kCapture, kAnalyze, kReverse };

std::mutex lock;
std::map<int, std::unique_ptr<Apm>> apms;      // WebRTCApm's, by classID
std::map<int, std::unique_ptr<Apm>> combined;  // WebRTCCombined's, by its own classIDs
std::unique_ptr<Apm> old;                      // WebRTCEchoCancellerOld's one instance

Apm* find(std::map<int, std::unique_ptr<Apm>>& map, int id) {
  auto it = map.find(id);
  return it == map.end() ? nullptr : it->second.get();
}

// Runs samples [off, off + len) of in through a in 10 ms frames and, when out is given, writes
// them to out from outOff. Returns 0, the first WebRTC error, or -1 when there is no instance or
// len is not a positive whole number of frames.
int run(JNIEnv* env, Apm* a, Op op, jshortArray in, jint off, jint len, jshortArray out,
        jint outOff, int delay) {
  if (!a) return -1;
  const int n = a->rate / 100;
  if (n <= 0 || len <= 0 || len % n) return -1;
  std::vector<jshort> buf(len);
  env->GetShortArrayRegion(in, off, len, buf.data());
  if (env->ExceptionCheck()) return -1;
  AudioFrame frame;
  frame.num_channels_ = 1;
  frame.sample_rate_hz_ = a->rate;
  frame.samples_per_channel_ = n;
  a->error = 0;
  for (int i = 0; i < len; i += n) {
    std::copy(&buf[i], &buf[i] + n, frame.data_);
    if (op == kCapture) {
      for (int k = 0; k < n; k++) {
        frame.data_[k] = (int16_t)std::max(-32768.f, std::min(32767.f, std::round(frame.data_[k] * a->gain)));
      }
      a->ap->set_stream_delay_ms(delay);
      a->check(a->ap->ProcessStream(&frame), "ProcessStream");
    } else if (op == kAnalyze) {
      a->check(a->ap->AnalyzeReverseStream(&frame), "AnalyzeReverseStream");
    } else {
      a->check(a->ap->ProcessReverseStream(&frame), "ProcessReverseStream");
    }
    std::copy(frame.data_, frame.data_ + n, &buf[i]);
  }
  if (out) env->SetShortArrayRegion(out, outOff, len, buf.data());
  return a->error;
}

int run(JNIEnv* env, Apm* a, Op op, jshortArray data, jint len) {
  return run(env, a, op, data, 0, len, op == kAnalyze ? nullptr : data, 0, a ? a->delay : 0);
}

}  // namespace

extern "C" {

// ---- WebRTCApm ----

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_create(
    JNIEnv*, jobject, jint id, jint rate, jboolean debug) {
  std::lock_guard<std::mutex> guard(lock);
  apms[id].reset(new Apm(rate, debug));
}

JNIEXPORT jboolean JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_initialize(
    JNIEnv*, jobject, jint id, jboolean ns, jboolean aec, jboolean aecm, jboolean agc,
    jboolean agc2, jboolean highPass, jfloat gainFactor) {
  std::lock_guard<std::mutex> guard(lock);
  Apm* a = find(apms, id);
  if (!a) return false;
  a->error = 0;
  a->gain = gainFactor;
  AudioProcessing* ap = a->ap.get();
  a->check(ap->noise_suppression()->Enable(ns), "noise_suppression Enable");
  a->check(ap->echo_cancellation()->Enable(aec), "echo_cancellation Enable");
  a->check(ap->echo_control_mobile()->Enable(aecm), "echo_control_mobile Enable");
  if (agc || agc2) {
    a->check(ap->gain_control()->set_mode(agc ? GainControl::kAdaptiveDigital
                                              : GainControl::kFixedDigital), "gain_control set_mode");
  }
  a->check(ap->gain_control()->Enable(agc || agc2), "gain_control Enable");
  a->check(ap->high_pass_filter()->Enable(highPass), "high_pass_filter Enable");
  return a->error == 0;
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_setStreamDelayMS(
    JNIEnv*, jobject, jint id, jint delay) {
  std::lock_guard<std::mutex> guard(lock);
  if (Apm* a = find(apms, id)) a->delay = delay;
}

JNIEXPORT jboolean JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_processStream(
    JNIEnv* env, jobject, jint id, jshortArray in, jint off, jint len, jshortArray out, jint outOff) {
  std::lock_guard<std::mutex> guard(lock);
  Apm* a = find(apms, id);
  return run(env, a, kCapture, in, off, len, out, outOff, a ? a->delay : 0) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_processStreamData(
    JNIEnv* env, jobject, jint id, jshortArray data, jint off, jint len) {
  std::lock_guard<std::mutex> guard(lock);
  Apm* a = find(apms, id);
  return run(env, a, kCapture, data, off, len, data, off, a ? a->delay : 0) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_analyzeReverseStream(
    JNIEnv* env, jobject, jint id, jshortArray in, jint off, jint len) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, find(apms, id), kAnalyze, in, off, len, nullptr, 0, 0) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_processReverseStream(
    JNIEnv* env, jobject, jint id, jshortArray in, jint off, jint len, jshortArray out, jint outOff) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, find(apms, id), kReverse, in, off, len, out, outOff, 0) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_processReverseStreamData(
    JNIEnv* env, jobject, jint id, jshortArray data, jint off, jint len) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, find(apms, id), kReverse, data, off, len, data, off, 0) == 0;
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCApm_destroy(JNIEnv*, jobject, jint id) {
  std::lock_guard<std::mutex> guard(lock);
  apms.erase(id);
}

// ---- WebRTCCombined ----

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCCombined_create(
    JNIEnv*, jobject, jint id, jint rate, jshort delay, jint maxGain) {
  std::lock_guard<std::mutex> guard(lock);
  Apm* a = new Apm(rate, false);
  combined[id].reset(a);
  a->delay = delay;
  a->ap->echo_cancellation()->Enable(true);
  a->ap->gain_control()->set_mode(GainControl::kAdaptiveDigital);
  a->ap->gain_control()->set_compression_gain_db(maxGain);
  a->ap->gain_control()->Enable(true);
}

JNIEXPORT jint JNICALL Java_com_elvalio_webrtc_apm_WebRTCCombined_cancelEchoData(
    JNIEnv* env, jobject, jint id, jshortArray mic, jint num) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, find(combined, id), kCapture, mic, num);
}

JNIEXPORT jint JNICALL Java_com_elvalio_webrtc_apm_WebRTCCombined_cancelEchoDataWithDelay(
    JNIEnv* env, jobject, jint id, jshortArray mic, jint num, jshort delay) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, find(combined, id), kCapture, mic, 0, num, mic, 0, delay);
}

JNIEXPORT jint JNICALL Java_com_elvalio_webrtc_apm_WebRTCCombined_feedPlayedData(
    JNIEnv* env, jobject, jint id, jshortArray play, jint len) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, find(combined, id), kAnalyze, play, len);
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCCombined_resetEchoCanceller(
    JNIEnv*, jobject, jint id) {
  std::lock_guard<std::mutex> guard(lock);
  if (Apm* a = find(combined, id)) a->ap->Initialize();
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCCombined_destroyEchoCanceller(
    JNIEnv*, jobject, jint id) {
  std::lock_guard<std::mutex> guard(lock);
  combined.erase(id);
}

// ---- WebRTCEchoCancellerOld ----

JNIEXPORT jint JNICALL Java_com_elvalio_webrtc_apm_WebRTCEchoCancellerOld_initializeAECPJ(
    JNIEnv*, jobject, jint rate, jint delay, jint maxVol) {
  std::lock_guard<std::mutex> guard(lock);
  old.reset(new Apm(rate, false));
  old->delay = delay;
  GainControl* gc = old->ap->gain_control();
  old->check(old->ap->echo_control_mobile()->Enable(true), "echo_control_mobile Enable");
  old->check(gc->set_mode(GainControl::kAdaptiveDigital), "gain_control set_mode");
  old->check(gc->set_analog_level_limits(0, maxVol), "gain_control set_analog_level_limits");
  old->check(gc->Enable(true), "gain_control Enable");
  return old->error;
}

JNIEXPORT jint JNICALL Java_com_elvalio_webrtc_apm_WebRTCEchoCancellerOld_cancelEchoPJ(
    JNIEnv* env, jobject, jshortArray rec, jshortArray play, jint length) {
  std::lock_guard<std::mutex> guard(lock);
  const int n = old ? old->rate / 100 : 0;
  if (n <= 0 || length <= 0 || length % n) return -1;
  int result = 0;
  for (int i = 0; i < length && !env->ExceptionCheck(); i += n) {
    int e = run(env, old.get(), kAnalyze, play, i, n, nullptr, 0, 0);
    int f = run(env, old.get(), kCapture, rec, i, n, rec, i, old->delay);
    if (!result) result = e ? e : f;
  }
  return result;
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCEchoCancellerOld_cancelEchoDataPJ(
    JNIEnv* env, jobject, jshortArray data, jint length) {
  std::lock_guard<std::mutex> guard(lock);
  run(env, old.get(), kCapture, data, length);
}

JNIEXPORT jint JNICALL Java_com_elvalio_webrtc_apm_WebRTCEchoCancellerOld_feedPlayerDataPJ(
    JNIEnv* env, jobject, jshortArray data, jint length) {
  std::lock_guard<std::mutex> guard(lock);
  return run(env, old.get(), kAnalyze, data, length);
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCEchoCancellerOld_resetEchoCancellerPJ(
    JNIEnv*, jobject) {
  std::lock_guard<std::mutex> guard(lock);
  if (old) old->ap->Initialize();
}

JNIEXPORT void JNICALL Java_com_elvalio_webrtc_apm_WebRTCEchoCancellerOld_destroy(JNIEnv*, jobject) {
  std::lock_guard<std::mutex> guard(lock);
  old.reset();
}

}  // extern "C"
