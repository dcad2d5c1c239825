/*
 * Stand-in for libNativeFBO, the engine's GL frame grabber (a device part). It keeps the
 * viewport that Init gives and answers each frame step as done while it is set up; it draws
 * nothing, since the host here has no GL context.
 */
#include <jni.h>
#include <stdio.h>

#define FBO(name) JNICALL Java_jp_co_dalrizo_openrec_NativeInterface_##name

static int ready, frames;

JNIEXPORT jboolean FBO(Init)(JNIEnv *env, jclass cls, jint x, jint y, jint width, jint height, jint mode) {
    printf("fbo: Init(%d, %d, %d, %d, %d)\n", x, y, width, height, mode);
    fflush(stdout);
    ready = width > 0 && height > 0;
    return ready ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void FBO(BeginDispDraw)(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean FBO(DispToFBO)(JNIEnv *env, jclass cls) {
    if (ready) frames++;
    return ready ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean FBO(FboToDisp)(JNIEnv *env, jclass cls) { return ready ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void FBO(Release)(JNIEnv *env, jclass cls) {
    printf("fbo: Release() after %d frames grabbed\n", frames);
    fflush(stdout);
    ready = 0;
    frames = 0;
}
