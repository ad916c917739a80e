/*
 * Stand-in for the native game engine libapplication, which the real game ships as its own
 * library. It implements every native method the Java layer declares and writes each call it
 * receives, with its arguments, to android.util.Log under the tag "libapplication", so a run or a
 * test can read what reached the engine. Its run loops frames the way the engine does: the GL
 * thread's checkGLState, then the view's swapBuffers, until a close message or a released Back key.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define KEYCODE_BACK 4
#define MAX_LOG 4096

typedef struct {
    jobject activity;
    jobject glThread;
    volatile int closed;
    int lastIdle;
} Engine;

static void engine_log(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "libapplication");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf, "null" for null. */
static const char *cstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

static void append(char *buf, const char *text) {
    size_t used = strlen(buf);
    snprintf(buf + used, MAX_LOG - used, "%s", text);
}

static jstring string_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    return (jstring) (*env)->GetObjectField(env, obj, id);
}

/* Logs "<call> <handle> [item, item, ...]" with each item's fields as given by describe. */
static void log_list(JNIEnv *env, const char *call, jlong handle, jobject list,
                     void (*describe)(JNIEnv *, jobject, char *, size_t)) {
    char line[MAX_LOG];
    char item[1024];
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jint size = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, listClass, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    snprintf(line, sizeof line, "%s %lld [", call, (long long) handle);
    for (jint i = 0; i < size; i++) {
        (*env)->PushLocalFrame(env, 16);
        describe(env, (*env)->CallObjectMethod(env, list, get, i), item, sizeof item);
        (*env)->PopLocalFrame(env, NULL);
        if (i > 0) {
            append(line, ", ");
        }
        append(line, item);
    }
    append(line, "]");
    engine_log(env, line);
}

static void describe_product(JNIEnv *env, jobject info, char *out, size_t size) {
    char id[256], title[256], desc[256], price[64];
    snprintf(out, size, "%s|%s|%s|%s",
             cstr(env, string_field(env, info, "productId"), id, sizeof id),
             cstr(env, string_field(env, info, "title"), title, sizeof title),
             cstr(env, string_field(env, info, "desc"), desc, sizeof desc),
             cstr(env, string_field(env, info, "price"), price, sizeof price));
}

static void describe_transaction(JNIEnv *env, jobject transaction, char *out, size_t size) {
    char id[256], reason[512];
    jint state = (*env)->GetIntField(env, transaction,
        (*env)->GetFieldID(env, (*env)->GetObjectClass(env, transaction), "transactionState", "I"));
    snprintf(out, size, "%s state=%d reason=%s",
             cstr(env, string_field(env, transaction, "productId"), id, sizeof id), (int) state,
             cstr(env, string_field(env, transaction, "failReason"), reason, sizeof reason));
}

static void log_format(JNIEnv *env, const char *format, ...) {
    char line[MAX_LOG];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    engine_log(env, line);
}

#define ENGINE(app) ((Engine *) (intptr_t) (app))
#define LIB(name) Java_com_belvavik_application_EngineJNILib_##name

JNIEXPORT jlong JNICALL LIB(create)(JNIEnv *env, jclass cls, jobject activity, jobject glThread) {
    Engine *engine = calloc(1, sizeof(Engine));
    engine->activity = (*env)->NewGlobalRef(env, activity);
    engine->glThread = (*env)->NewGlobalRef(env, glThread);
    engine->lastIdle = -1;
    log_format(env, "create");
    return (jlong) (intptr_t) engine;
}

JNIEXPORT jboolean JNICALL LIB(init)(JNIEnv *env, jclass cls, jlong app, jobject assets, jstring apk, jstring prefix) {
    char apkPath[1024], entries[256];
    log_format(env, "init apk=%s prefix=%s assets=%s", cstr(env, apk, apkPath, sizeof apkPath),
         cstr(env, prefix, entries, sizeof entries), assets == NULL ? "null" : "set");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL LIB(run)(JNIEnv *env, jclass cls, jlong app) {
    Engine *engine = ENGINE(app);
    jmethodID checkGLState = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, engine->glThread), "checkGLState", "()V");
    jclass viewClass = (*env)->FindClass(env, "com/belvavik/application/EngineGLJNIView");
    jmethodID swap = (*env)->GetMethodID(env, viewClass, "swapBuffers", "()V");
    jfieldID viewField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, engine->activity), "mGLView",
                                            "Lcom/belvavik/application/EngineGLJNIView;");
    long frames = 0;
    log_format(env, "run");
    while (!engine->closed) {
        (*env)->CallVoidMethod(env, engine->glThread, checkGLState);
        jthrowable thrown = (*env)->ExceptionOccurred(env);
        if (thrown != NULL) {
            /* The exception goes on to Java once the line is written. */
            (*env)->ExceptionClear(env);
            log_format(env, "run: checkGLState threw, leaving the loop");
            (*env)->Throw(env, thrown);
            return;
        }
        jobject view = (*env)->GetObjectField(env, engine->activity, viewField);
        (*env)->CallVoidMethod(env, view, swap);
        (*env)->DeleteLocalRef(env, view);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
        if (++frames == 1) {
            log_format(env, "first frame");
        }
        usleep(10000);
    }
    log_format(env, "run end after %ld frames", frames);
}

JNIEXPORT void JNICALL LIB(resize)(JNIEnv *env, jclass cls, jlong app, jint width, jint height) {
    log_format(env, "resize %d %d", (int) width, (int) height);
}

JNIEXPORT void JNICALL LIB(done)(JNIEnv *env, jclass cls, jlong app) {
    log_format(env, "done");
}

JNIEXPORT void JNICALL LIB(onPushNotificationDeviceTokenReceived)(JNIEnv *env, jclass cls, jlong app, jstring token) {
    char text[1024];
    log_format(env, "push token %s", cstr(env, token, text, sizeof text));
}

JNIEXPORT void JNICALL LIB(setCloseMessage)(JNIEnv *env, jclass cls, jlong app) {
    ENGINE(app)->closed = 1;
    log_format(env, "close message");
}

/* Idle comes every 10 ms while Java waits, so only a change of mode is written. */
JNIEXPORT void JNICALL LIB(idle)(JNIEnv *env, jclass cls, jlong app, jboolean redrawNotPeriodic) {
    Engine *engine = ENGINE(app);
    if (engine->lastIdle != redrawNotPeriodic) {
        engine->lastIdle = redrawNotPeriodic;
        log_format(env, "idle %s", redrawNotPeriodic ? "blocking" : "periodic");
    }
}

JNIEXPORT void JNICALL LIB(queueKeyEvent)(JNIEnv *env, jclass cls, jlong app, jint keyCode, jint keyState, jint unicodeChar) {
    log_format(env, "key %d %s char %d", (int) keyCode, keyState ? "down" : "up", (int) unicodeChar);
    if (keyCode == KEYCODE_BACK && keyState == 0) {
        ENGINE(app)->closed = 1;
    }
}

JNIEXPORT void JNICALL LIB(queueMotionEvent)(JNIEnv *env, jclass cls, jlong app, jint type, jfloat x, jfloat y, jfloat size, jint finger) {
    log_format(env, "touch %d %.1f %.1f %.2f finger %d", (int) type, x, y, size, (int) finger);
}

JNIEXPORT void JNICALL LIB(setInputEnabled)(JNIEnv *env, jclass cls, jlong app, jboolean enabled) {
    log_format(env, "input enabled %s", enabled ? "true" : "false");
}

JNIEXPORT void JNICALL LIB(setOrientation)(JNIEnv *env, jclass cls, jlong app, jint orientation) {
    log_format(env, "orientation %d", (int) orientation);
}

JNIEXPORT void JNICALL LIB(invalidateGraphicsDeviceObjects)(JNIEnv *env, jclass cls, jlong app) {
    log_format(env, "invalidate graphics objects");
}

JNIEXPORT void JNICALL LIB(setPause)(JNIEnv *env, jclass cls, jlong app, jboolean pause) {
    log_format(env, "pause %s", pause ? "true" : "false");
}

JNIEXPORT void JNICALL LIB(setActive)(JNIEnv *env, jclass cls, jlong app, jboolean active) {
    log_format(env, "active %s", active ? "true" : "false");
}

JNIEXPORT jlong JNICALL LIB(destroy)(JNIEnv *env, jclass cls, jlong app) {
    Engine *engine = ENGINE(app);
    (*env)->DeleteGlobalRef(env, engine->activity);
    (*env)->DeleteGlobalRef(env, engine->glThread);
    free(engine);
    log_format(env, "destroy");
    return 0;
}

#define PURCHASE(name) Java_com_belvavik_application_EngineJNIPurchaseService_##name

JNIEXPORT void JNICALL PURCHASE(productsInfo)(JNIEnv *env, jclass cls, jlong handle, jobject products) {
    log_list(env, "productsInfo", handle, products, describe_product);
}

JNIEXPORT void JNICALL PURCHASE(processTransactions)(JNIEnv *env, jclass cls, jlong handle, jobject transactions) {
    log_list(env, "processTransactions", handle, transactions, describe_transaction);
}

JNIEXPORT void JNICALL PURCHASE(restoreCompletedTransactionsFailed)(JNIEnv *env, jclass cls, jlong handle, jboolean cancelled, jstring reason) {
    char text[1024];
    log_format(env, "restoreCompletedTransactionsFailed %lld cancelled=%s reason=%s", (long long) handle,
         cancelled ? "true" : "false", cstr(env, reason, text, sizeof text));
}

JNIEXPORT void JNICALL PURCHASE(getProductsInfoFailed)(JNIEnv *env, jclass cls, jlong handle, jboolean cancelled, jstring reason) {
    char text[1024];
    log_format(env, "getProductsInfoFailed %lld cancelled=%s reason=%s", (long long) handle,
         cancelled ? "true" : "false", cstr(env, reason, text, sizeof text));
}

JNIEXPORT void JNICALL Java_com_belvavik_application_EngineJNIActivity_onMessageBoxButtonClicked(JNIEnv *env, jclass cls, jlong handler, jint buttonIndex) {
    log_format(env, "message box %lld button %d", (long long) handler, (int) buttonIndex);
}
