/* Stand-in for the engine's native library (libshared): it implements every native method of the
 * project and logs each call with its arguments through android.util.Log under the tag "Native",
 * so that runs and tests can read what reached native code. Strings are logged as given (null as
 * "null"), booleans as true/false and floats in their shortest form. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *format, ...)
{
    char message[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Native"), (*env)->NewStringUTF(env, message));
}

/* Copies a Java string into buffer, or "null". */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size)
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

#define BOOL(value) ((value) ? "true" : "false")

JNIEXPORT void JNICALL Java_shared_activity_ActivityManager_nativeUpdate(JNIEnv *env, jobject self)
{
    logCall(env, "ActivityManager.nativeUpdate()");
}

JNIEXPORT void JNICALL Java_shared_ui_AlertView_nativeOnClose(JNIEnv *env, jobject self, jlong pointer, jint buttonIndex)
{
    logCall(env, "AlertView.nativeOnClose(%lld, %d)", (long long) pointer, (int) buttonIndex);
}

JNIEXPORT void JNICALL Java_shared_ui_WebView_nativeOnPageLoaded(JNIEnv *env, jobject self, jlong pointer)
{
    logCall(env, "WebView.nativeOnPageLoaded(%lld)", (long long) pointer);
}

JNIEXPORT void JNICALL Java_shared_ui_WebView_nativeOnPageFailedToLoad(JNIEnv *env, jobject self, jlong pointer)
{
    logCall(env, "WebView.nativeOnPageFailedToLoad(%lld)", (long long) pointer);
}

JNIEXPORT void JNICALL Java_shared_ui_WebView_nativeHide(JNIEnv *env, jobject self, jlong pointer)
{
    logCall(env, "WebView.nativeHide(%lld)", (long long) pointer);
}

JNIEXPORT void JNICALL Java_shared_facebook_FbManager_nativeOnLogIn(JNIEnv *env, jobject self)
{
    logCall(env, "FbManager.nativeOnLogIn()");
}

JNIEXPORT void JNICALL Java_shared_media_VideoPlayer_nativeInit(JNIEnv *env, jobject self, jlong pointer, jint width, jint height)
{
    logCall(env, "VideoPlayer.nativeInit(%lld, %d, %d)", (long long) pointer, (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_shared_media_VideoPlayer_nativeOnVideoCompletion(JNIEnv *env, jobject self, jlong pointer)
{
    logCall(env, "VideoPlayer.nativeOnVideoCompletion(%lld)", (long long) pointer);
}

JNIEXPORT void JNICALL Java_shared_media_VideoTexture_nativeInit(JNIEnv *env, jobject self, jlong pointer,
        jfloat duration, jfloat frameRate, jfloat width, jfloat height)
{
    logCall(env, "VideoTexture.nativeInit(%lld, %g, %g, %g, %g)", (long long) pointer,
            (double) duration, (double) frameRate, (double) width, (double) height);
}

JNIEXPORT void JNICALL Java_shared_store_StoreManager_nativeOnRequestProductsDone(JNIEnv *env, jobject self, jlong pointer, jstring error)
{
    char e[512];
    logCall(env, "StoreManager.nativeOnRequestProductsDone(%lld, %s)", (long long) pointer, text(env, error, e, sizeof e));
}

JNIEXPORT void JNICALL Java_shared_store_StoreManager_nativeOnBuyProductDone(JNIEnv *env, jobject self, jlong pointer,
        jstring productId, jboolean didCancel, jstring error)
{
    char p[512], e[512];
    logCall(env, "StoreManager.nativeOnBuyProductDone(%lld, %s, %s, %s)", (long long) pointer,
            text(env, productId, p, sizeof p), BOOL(didCancel), text(env, error, e, sizeof e));
}

JNIEXPORT void JNICALL Java_shared_store_StoreManager_nativeAddProduct(JNIEnv *env, jobject self, jlong pointer,
        jstring identifier, jstring name, jstring description, jstring displayPrice)
{
    char i[256], n[256], d[512], p[256];
    logCall(env, "StoreManager.nativeAddProduct(%lld, %s, %s, %s, %s)", (long long) pointer,
            text(env, identifier, i, sizeof i), text(env, name, n, sizeof n),
            text(env, description, d, sizeof d), text(env, displayPrice, p, sizeof p));
}

JNIEXPORT void JNICALL Java_shared_store_StoreManager_nativeOnRestoreTransactionsDone(JNIEnv *env, jobject self, jlong pointer, jstring error)
{
    char e[512];
    logCall(env, "StoreManager.nativeOnRestoreTransactionsDone(%lld, %s)", (long long) pointer, text(env, error, e, sizeof e));
}

JNIEXPORT void JNICALL Java_shared_store_StoreManager_nativeMakeProductProvidable(JNIEnv *env, jobject self, jlong pointer, jstring productId)
{
    char p[512];
    logCall(env, "StoreManager.nativeMakeProductProvidable(%lld, %s)", (long long) pointer, text(env, productId, p, sizeof p));
}
