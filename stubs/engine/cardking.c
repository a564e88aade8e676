/*
 * Stand-in for the native game engine libcardking, which is not part of this repository and is
 * not rebuilt. It binds every native method of NativeApplication, AdProvider and
 * GooglePlayIABv3Lib, logs each call with its arguments through android.util.Log under the tag
 * "cardking", and keeps only the little state the Java side reads back:
 * - NativeApplication.create hands a PlatformSetup to GameActivity.setPlatformSetup;
 * - a non-zero text filter handle accepts letters and digits only;
 * - onFrame answers "go on" (true) until the back key is released, then "done" (false);
 * - AdProvider keeps one current state that moveTo/tryMoveTo set (tryMoveTo answers true) and
 *   the error moves set to LoadFailed (18) or PlayFailed (19);
 * - each purchase that GooglePlayIABv3Lib hands over is read as native code keeps it for a later
 *   consume: purchase(SKU, JSON, SIGNATURE).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <ctype.h>

#define STATE_LOAD_FAILED 18
#define STATE_PLAY_FAILED 19

static int g_back_key_released = 0;
static int g_ad_state = 0;

static void log_call(JNIEnv *env, const char *fmt, ...)
{
    char buffer[4096];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buffer, sizeof(buffer), fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "cardking");
    jstring message = (*env)->NewStringUTF(env, buffer);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string (or "null") into buffer. */
static const char *utf(JNIEnv *env, jstring string, char *buffer, size_t size)
{
    if (string == NULL) {
        snprintf(buffer, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return buffer;
}

/* The result of calling a no-argument String getter on object, or "null". */
static const char *call_string_getter(JNIEnv *env, jobject object, const char *getter, char *buffer, size_t size)
{
    if (object == NULL) {
        snprintf(buffer, size, "null");
        return buffer;
    }
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallObjectMethod(env, object, method);
    utf(env, value, buffer, size);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, cls);
    return buffer;
}

/* ---- com.king.core.NativeApplication ---- */

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_create(JNIEnv *env, jobject self, jint platformProxy, jobject activity, jobject context)
{
    log_call(env, "create(%d)", platformProxy);
    g_back_key_released = 0;
    jclass setupClass = (*env)->FindClass(env, "com/king/core/PlatformSetup");
    jmethodID constructor = (*env)->GetMethodID(env, setupClass, "<init>", "(IIIIII)V");
    jobject setup = (*env)->NewObject(env, setupClass, constructor, 8, 8, 8, 8, 16, 8);
    jclass activityClass = (*env)->GetObjectClass(env, activity);
    jmethodID setPlatformSetup = (*env)->GetMethodID(env, activityClass, "setPlatformSetup", "(Lcom/king/core/PlatformSetup;)V");
    log_call(env, "setPlatformSetup(8, 8, 8, 8, 16, 8)");
    (*env)->CallVoidMethod(env, activity, setPlatformSetup, setup);
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_destroy(JNIEnv *env, jobject self)
{
    log_call(env, "destroy()");
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onSystemEvent(JNIEnv *env, jobject self, jint systemEvent)
{
    log_call(env, "onSystemEvent(%d)", systemEvent);
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onMenuKeyDown(JNIEnv *env, jobject self)
{
    log_call(env, "onMenuKeyDown()");
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onMenuKeyUp(JNIEnv *env, jobject self)
{
    log_call(env, "onMenuKeyUp()");
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onBackKeyDown(JNIEnv *env, jobject self)
{
    log_call(env, "onBackKeyDown()");
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onBackKeyUp(JNIEnv *env, jobject self)
{
    log_call(env, "onBackKeyUp()");
    g_back_key_released = 1;
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onAccelerometer(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    log_call(env, "onAccelerometer(%.2f, %.2f, %.2f)", x, y, z);
}

JNIEXPORT jboolean JNICALL Java_com_king_core_NativeApplication_shouldRejectTextInputChanges(JNIEnv *env, jobject self, jlong filterObject, jstring text)
{
    char buffer[1024];
    const char *chars = utf(env, text, buffer, sizeof(buffer));
    int reject = 0;
    for (const char *c = chars; *c; c++) {
        if (!isalnum((unsigned char) *c)) {
            reject = 1;
        }
    }
    log_call(env, "shouldRejectTextInputChanges(%lld, %s) -> %s", (long long) filterObject, chars, reject ? "true" : "false");
    return reject ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onWebViewPageLoadSuccess(JNIEnv *env, jobject self, jint tag)
{
    log_call(env, "onWebViewPageLoadSuccess(%d)", tag);
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onWebViewPageLoadError(JNIEnv *env, jobject self, jint tag, jstring error)
{
    char buffer[1024];
    log_call(env, "onWebViewPageLoadError(%d, %s)", tag, utf(env, error, buffer, sizeof(buffer)));
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height)
{
    log_call(env, "onSurfaceChanged(%d, %d)", width, height);
}

JNIEXPORT jboolean JNICALL Java_com_king_core_NativeApplication_onFrame(JNIEnv *env, jobject self)
{
    if (g_back_key_released) {
        log_call(env, "onFrame() -> done");
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onTextInput(JNIEnv *env, jobject self, jstring text)
{
    char buffer[1024];
    log_call(env, "onTextInput(%s)", utf(env, text, buffer, sizeof(buffer)));
}

JNIEXPORT void JNICALL Java_com_king_core_NativeApplication_onTextSubmit(JNIEnv *env, jobject self)
{
    log_call(env, "onTextSubmit()");
}

/* ---- com.king.adprovider.AdProvider ---- */

JNIEXPORT void JNICALL Java_com_king_adprovider_AdProvider_moveTo(JNIEnv *env, jclass cls, jint state, jstring message, jlong machine)
{
    char buffer[1024];
    g_ad_state = state;
    log_call(env, "moveTo(%d, %s, %lld)", state, utf(env, message, buffer, sizeof(buffer)), (long long) machine);
}

static void move_to_error(JNIEnv *env, const char *name, int state, jstring message, jint errorCode, jstring errorSubclass, jstring errorMessage, jlong machine)
{
    char b1[1024], b2[1024], b3[1024];
    g_ad_state = state;
    log_call(env, "%s(%s, %d, %s, %s, %lld)", name, utf(env, message, b1, sizeof(b1)), errorCode,
             utf(env, errorSubclass, b2, sizeof(b2)), utf(env, errorMessage, b3, sizeof(b3)), (long long) machine);
}

JNIEXPORT void JNICALL Java_com_king_adprovider_AdProvider_moveToLoadErrorState(JNIEnv *env, jclass cls, jstring message, jint errorCode, jstring errorSubclass, jstring errorMessage, jlong machine)
{
    move_to_error(env, "moveToLoadErrorState", STATE_LOAD_FAILED, message, errorCode, errorSubclass, errorMessage, machine);
}

JNIEXPORT void JNICALL Java_com_king_adprovider_AdProvider_moveToShowErrorState(JNIEnv *env, jclass cls, jstring message, jint errorCode, jstring errorSubclass, jstring errorMessage, jlong machine)
{
    move_to_error(env, "moveToShowErrorState", STATE_PLAY_FAILED, message, errorCode, errorSubclass, errorMessage, machine);
}

JNIEXPORT jboolean JNICALL Java_com_king_adprovider_AdProvider_tryMoveTo(JNIEnv *env, jclass cls, jint state, jstring message, jlong machine)
{
    char buffer[1024];
    g_ad_state = state;
    log_call(env, "tryMoveTo(%d, %s, %lld)", state, utf(env, message, buffer, sizeof(buffer)), (long long) machine);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_king_adprovider_AdProvider_currentState(JNIEnv *env, jclass cls, jlong machine)
{
    return g_ad_state;
}

JNIEXPORT void JNICALL Java_com_king_adprovider_AdProvider_sendAdProviderEvent(JNIEnv *env, jclass cls, jint event, jstring eventName, jlong machine)
{
    char buffer[1024];
    log_call(env, "sendAdProviderEvent(%d, %s, %lld)", event, utf(env, eventName, buffer, sizeof(buffer)), (long long) machine);
}

/* ---- com.king.store.GooglePlayIABv3Lib ---- */

static int array_length(JNIEnv *env, jobjectArray array)
{
    return array == NULL ? -1 : (*env)->GetArrayLength(env, array);
}

/* Reads what native code keeps of a purchase to consume it later: the JSON and its signature. */
static void log_purchase(JNIEnv *env, jobject purchase)
{
    char sku[256], json[2048], signature[1024];
    log_call(env, "purchase(%s, %s, %s)", call_string_getter(env, purchase, "getSku", sku, sizeof(sku)),
             call_string_getter(env, purchase, "getOriginalJson", json, sizeof(json)),
             call_string_getter(env, purchase, "getSignature", signature, sizeof(signature)));
}

JNIEXPORT void JNICALL Java_com_king_store_GooglePlayIABv3Lib_onSetupFinished(JNIEnv *env, jobject self, jint result, jint response)
{
    log_call(env, "onSetupFinished(%d, %d)", result, response);
}

JNIEXPORT void JNICALL Java_com_king_store_GooglePlayIABv3Lib_onQueryPurchasesFinished(JNIEnv *env, jobject self, jint result, jobjectArray purchases)
{
    log_call(env, "onQueryPurchasesFinished(%d, %d)", result, array_length(env, purchases));
    for (int i = 0; i < array_length(env, purchases); i++) {
        jobject purchase = (*env)->GetObjectArrayElement(env, purchases, i);
        log_purchase(env, purchase);
        (*env)->DeleteLocalRef(env, purchase);
    }
}

JNIEXPORT void JNICALL Java_com_king_store_GooglePlayIABv3Lib_onPurchaseFinished(JNIEnv *env, jobject self, jint result, jobject purchase)
{
    char buffer[1024];
    log_call(env, "onPurchaseFinished(%d, %s)", result, call_string_getter(env, purchase, "getSku", buffer, sizeof(buffer)));
    if (purchase != NULL) {
        log_purchase(env, purchase);
    }
}

JNIEXPORT void JNICALL Java_com_king_store_GooglePlayIABv3Lib_onConsumeFinished(JNIEnv *env, jobject self, jint result, jobject purchase)
{
    char buffer[1024];
    log_call(env, "onConsumeFinished(%d, %s)", result, call_string_getter(env, purchase, "getSku", buffer, sizeof(buffer)));
}

JNIEXPORT void JNICALL Java_com_king_store_GooglePlayIABv3Lib_onQuerySkuDetailsFinished(JNIEnv *env, jobject self, jint result, jobjectArray details)
{
    log_call(env, "onQuerySkuDetailsFinished(%d, %d)", result, array_length(env, details));
}

JNIEXPORT void JNICALL Java_com_king_store_GooglePlayIABv3Lib_onPurchasesUpdated(JNIEnv *env, jobject self)
{
    log_call(env, "onPurchasesUpdated()");
}
