/*
 * Stand-in for libOPENREC, the game side of the SDK's JNI bridge (the host game or engine
 * ships the real one). Openrec.Init answers the three strings only when the environment gives
 * them (OPENREC_S3_ACCESS_KEY, OPENREC_S3_SECRET_KEY, OPENREC_BASE_URL), else null; each
 * callback into the game prints one line naming itself and its arguments, and appends it to the
 * file OPENREC_GAME_LOG names, when set, so that a test can read what the game heard.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define CALLBACK(name) JNIEXPORT void JNICALL Java_jp_co_dalrizo_openrec_NativeInterface_##name

static void say(const char *line) {
    printf("game: %s\n", line);
    fflush(stdout);
    const char *log = getenv("OPENREC_GAME_LOG");
    FILE *file = log ? fopen(log, "a") : NULL;
    if (file) {
        fprintf(file, "%s\n", line);
        fclose(file);
    }
}

JNIEXPORT jobjectArray JNICALL Java_jp_co_dalrizo_openrec_Openrec_Init(JNIEnv *env, jclass cls) {
    const char *names[3] = {"OPENREC_S3_ACCESS_KEY", "OPENREC_S3_SECRET_KEY", "OPENREC_BASE_URL"};
    const char *values[3];
    for (int i = 0; i < 3; i++) {
        values[i] = getenv(names[i]);
        if (values[i] == NULL) return NULL;
    }
    jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 3; i++) (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, values[i]));
    return result;
}

CALLBACK(recxFaceCameraSettingHidden)(JNIEnv *env, jclass cls, jint need) {
    char line[64];
    snprintf(line, sizeof line, "recxFaceCameraSettingHidden(%d)", need);
    say(line);
}
CALLBACK(recxFaceCameraSettingShown)(JNIEnv *env, jclass cls) { say("recxFaceCameraSettingShown()"); }
CALLBACK(recxHidden)(JNIEnv *env, jclass cls) { say("recxHidden()"); }
CALLBACK(recxShown)(JNIEnv *env, jclass cls) { say("recxShown()"); }
CALLBACK(recxRecordingStarted)(JNIEnv *env, jclass cls) { say("recxRecordingStarted()"); }
CALLBACK(recxRecordingStopped)(JNIEnv *env, jclass cls) { say("recxRecordingStopped()"); }

static void upload(JNIEnv *env, const char *name, jstring id, jint type, const char *rest) {
    const char *text = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    char line[256];
    snprintf(line, sizeof line, "%s(%s, %d%s)", name, text ? text : "null", type, rest);
    say(line);
    if (text) (*env)->ReleaseStringUTFChars(env, id, text);
}
CALLBACK(videoWillUpload)(JNIEnv *env, jclass cls, jstring id, jint type) {
    upload(env, "videoWillUpload", id, type, "");
}
CALLBACK(videoUploadProgressed)(JNIEnv *env, jclass cls, jstring id, jint type, jfloat progress) {
    char rest[32];
    snprintf(rest, sizeof rest, ", %g", progress);
    upload(env, "videoUploadProgressed", id, type, rest);
}
CALLBACK(videoFinishedUploading)(JNIEnv *env, jclass cls, jstring id, jint type, jboolean success) {
    upload(env, "videoFinishedUploading", id, type, success ? ", true" : ", false");
}
