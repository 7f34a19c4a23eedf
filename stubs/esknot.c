/*
 * Stand-in for the app's native OpenGL ES knot renderer (libesknot2 for GLES 2, libesknot for
 * GLES 1), which is not rebuilt here: no machine here has OpenGL ES. It draws nothing and keeps
 * no state; each call prints one line on stderr, so a run shows what reached the renderer.
 * Built twice by the pom: -DLIB='"esknot2"' -DMATRIX=1, and -DLIB='"esknot"' -DMATRIX=0.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) Java_st_martin_esknot_KnotRenderer_##name

JNIEXPORT void JNICALL NATIVE(nativeOnSurfaceCreated)(JNIEnv *env, jobject self) {
    fprintf(stderr, LIB ": nativeOnSurfaceCreated\n");
}

JNIEXPORT void JNICALL NATIVE(nativeOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height) {
    fprintf(stderr, LIB ": nativeOnSurfaceChanged %d %d\n", width, height);
}

JNIEXPORT void JNICALL NATIVE(nativeOnDrawFrame)(JNIEnv *env, jobject self, jlong curTimeMS) {
    fprintf(stderr, LIB ": nativeOnDrawFrame %lld\n", (long long) curTimeMS);
}

JNIEXPORT void JNICALL NATIVE(setTexMode)(JNIEnv *env, jobject self, jint mode) {
    fprintf(stderr, LIB ": setTexMode %d\n", mode);
}

JNIEXPORT void JNICALL NATIVE(setUpdateVertices)(JNIEnv *env, jobject self, jboolean mode) {
    fprintf(stderr, LIB ": setUpdateVertices %d\n", mode);
}

JNIEXPORT void JNICALL NATIVE(setMotionBlur)(JNIEnv *env, jobject self, jint mode) {
    fprintf(stderr, LIB ": setMotionBlur %d\n", mode);
}

JNIEXPORT void JNICALL NATIVE(setRadialBlur)(JNIEnv *env, jobject self, jint mode) {
    fprintf(stderr, LIB ": setRadialBlur %d\n", mode);
}

JNIEXPORT jboolean JNICALL NATIVE(getMatrixSupported)(JNIEnv *env, jobject self) {
    fprintf(stderr, LIB ": getMatrixSupported\n");
    return MATRIX ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL NATIVE(enableGravity)(JNIEnv *env, jobject self, jboolean enable) {
    fprintf(stderr, LIB ": enableGravity %d\n", enable);
}

JNIEXPORT void JNICALL NATIVE(enableRotate)(JNIEnv *env, jobject self, jboolean enable) {
    fprintf(stderr, LIB ": enableRotate %d\n", enable);
}

JNIEXPORT void JNICALL NATIVE(setGravity)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    fprintf(stderr, LIB ": setGravity %g %g %g\n", x, y, z);
}

JNIEXPORT void JNICALL NATIVE(startMorph)(JNIEnv *env, jobject self) {
    fprintf(stderr, LIB ": startMorph\n");
}

JNIEXPORT void JNICALL NATIVE(rotate)(JNIEnv *env, jobject self, jint x, jint y) {
    fprintf(stderr, LIB ": rotate %d %d\n", x, y);
}

JNIEXPORT void JNICALL NATIVE(close)(JNIEnv *env, jobject self) {
    fprintf(stderr, LIB ": close\n");
}
