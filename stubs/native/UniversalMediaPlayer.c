/* Stand-in for the native render plug-in libUniversalMediaPlayer.so (it draws with the engine's
 * renderer, which isn't here): it hands out a new texture name each time and draws nothing. */
#include <jni.h>

static jint lastTexture = 0;

JNIEXPORT void JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_nativeInit(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_genSurfaceTexturePointer(JNIEnv *env, jobject self, jint index) {
    return ++lastTexture;
}

JNIEXPORT void JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_setSurfaceTextureMatrix(JNIEnv *env, jobject self, jint index, jfloatArray matrix) {
}
