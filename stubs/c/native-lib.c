/*
 * Stand-in for the app's missing JNI library "native-lib" (see README, "Stand-ins").
 * The real library hides its strings; this one hides nothing and knows nothing: each method
 * returns the value of one environment variable, so that the app is pointed at this machine's
 * stand-in servers (stubs/server). An unset variable gives "".
 *   apiL  -> BASIRLY_API_URL       (the Parse server URL)
 *   pakP1 -> BASIRLY_APP_ID_1      pakP2 -> BASIRLY_APP_ID_2       (application id, in two parts)
 *   pasP1 -> BASIRLY_CLIENT_KEY_1  pasP2 -> BASIRLY_CLIENT_KEY_2   (client key, in two parts)
 *   osgl  -> BASIRLY_ONESIGNAL_ID  mpSec -> BASIRLY_MP_SECRET
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *v = getenv(name);
    return (*env)->NewStringUTF(env, v ? v : "");
}

JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_apiL(JNIEnv *env, jobject thiz) {
    return setting(env, "BASIRLY_API_URL");
}
JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_pakP1(JNIEnv *env, jobject thiz) {
    return setting(env, "BASIRLY_APP_ID_1");
}
JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_pakP2(JNIEnv *env, jobject thiz) {
    return setting(env, "BASIRLY_APP_ID_2");
}
JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_pasP1(JNIEnv *env, jobject thiz) {
    return setting(env, "BASIRLY_CLIENT_KEY_1");
}
JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_pasP2(JNIEnv *env, jobject thiz) {
    return setting(env, "BASIRLY_CLIENT_KEY_2");
}
JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_osgl(JNIEnv *env, jclass cls) {
    return setting(env, "BASIRLY_ONESIGNAL_ID");
}
JNIEXPORT jstring JNICALL Java_com_lanlelor_android_utils_MyUtility_mpSec(JNIEnv *env, jclass cls) {
    return setting(env, "BASIRLY_MP_SECRET");
}
