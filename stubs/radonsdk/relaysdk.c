/* Stand-in for the native Radon SDK ("RelaySDK-Android"), which can't be had here.
 * It implements each native method of com.ixretra.radonsdk.RadonSdk, plainly:
 * Init keeps the conf, Start/Stop switch an alive flag, the logger gets a line for
 * Init, Start and Stop while the conf's mEnableLog is true, and the notification
 * callback gets MapRefreshNeeded when the online tile switch changes while alive.
 * The other callbacks and the connectivity state are only kept. */
#include <jni.h>

#define STUB_VERSION "radonsdk-stub 1.0"

static jobject conf;
static jboolean initialized, alive, connectivity, online_tiles;
static jobject logger, notifier, jwt_provider, clock_provider, file_system;

static void keep(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static jfieldID conf_field(JNIEnv *env, const char *name, const char *signature) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, conf), name, signature);
}

static void log_line(JNIEnv *env, const char *line) {
    if (!logger || !conf || !(*env)->GetBooleanField(env, conf, conf_field(env, "mEnableLog", "Z"))) return;
    jmethodID log = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, logger), "logMessage", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, logger, log, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_ixretra_radonsdk_RadonSdk_Init(JNIEnv *env, jobject self, jobject c) {
    keep(env, &conf, c);
    online_tiles = (*env)->GetBooleanField(env, conf, conf_field(env, "mOnlineTileProviderEnable", "Z"));
    initialized = JNI_TRUE;
    log_line(env, "Init");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixretra_radonsdk_RadonSdk_Start(JNIEnv *env, jobject self) {
    if (!initialized) return -1;
    alive = JNI_TRUE;
    log_line(env, "Start");
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_Stop(JNIEnv *env, jobject self) {
    alive = JNI_FALSE;
    log_line(env, "Stop");
}

JNIEXPORT jboolean JNICALL Java_com_ixretra_radonsdk_RadonSdk_IsAlive(JNIEnv *env, jobject self) {
    return alive;
}

JNIEXPORT jboolean JNICALL Java_com_ixretra_radonsdk_RadonSdk_IsInitialized(JNIEnv *env, jobject self) {
    return initialized;
}

JNIEXPORT jstring JNICALL Java_com_ixretra_radonsdk_RadonSdk_GetCurrentUserID(JNIEnv *env, jobject self) {
    return conf ? (*env)->GetObjectField(env, conf, conf_field(env, "mUserId", "Ljava/lang/String;")) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixretra_radonsdk_RadonSdk_GetVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetLoggerCallBack(JNIEnv *env, jobject self, jobject callback) {
    keep(env, &logger, callback);
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetNotificationCallback(JNIEnv *env, jobject self, jobject callback) {
    keep(env, &notifier, callback);
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetOnLineTileProviderEnabled(JNIEnv *env, jobject self, jboolean enable) {
    if (enable == online_tiles) return;
    online_tiles = enable;
    if (!alive || !notifier) return;
    jclass types = (*env)->FindClass(env, "com/ixretra/radonsdk/RadonSdk$NotificationType");
    jobject type = (*env)->GetStaticObjectField(env, types,
            (*env)->GetStaticFieldID(env, types, "MapRefreshNeeded", "Lcom/ixretra/radonsdk/RadonSdk$NotificationType;"));
    jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, notifier), "OnNotify",
            "(Lcom/ixretra/radonsdk/RadonSdk$NotificationType;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, notifier, notify, type, (*env)->NewStringUTF(env, ""));
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetConnectivityState(JNIEnv *env, jobject self, jboolean state) {
    connectivity = state;
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetJWTCallback(JNIEnv *env, jobject self, jobject callback) {
    keep(env, &jwt_provider, callback);
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_InvalidateJWT(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetDateTimeCallBack(JNIEnv *env, jobject self, jobject callback) {
    keep(env, &clock_provider, callback);
}

JNIEXPORT void JNICALL Java_com_ixretra_radonsdk_RadonSdk_SetFileSystemCallback(JNIEnv *env, jobject self, jobject callback) {
    keep(env, &file_system, callback);
}
