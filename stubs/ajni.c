/*
 * Stand-in for the native library "ajni" behind com.c4x.roundcorner.AJni. The real library is not
 * in the source and its strings stay hidden, so this stand-in answers both calls with an empty
 * string. The build compiles it with gcc for the JVM that runs the app.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_c4x_roundcorner_AJni_a(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_c4x_roundcorner_AJni_nm(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
