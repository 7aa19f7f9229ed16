/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_core.c: JNI_OnLoad, the cached Java classes, small JNI helpers, worker threads and the
 * natives of the missing class jni.CuniPhoneLog (handed to UniPhoneLog.log, the app's log).
 */
#include "engine.h"

#include <stdarg.h>
#include <stdio.h>
#include <string.h>

JavaVM *g_vm;
struct engine g;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

void lock(void)   { pthread_mutex_lock(&g_lock); }
void unlock(void) { pthread_mutex_unlock(&g_lock); }

int locked_int(const int *field)
{
    lock();
    int r = *field;
    unlock();
    return r;
}

int engine_ready(void)
{
    return locked_int(&g.ready);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    /* Runs in UniPhoneService's static initializer: no service yet, so only keep the VM. */
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- class cache ------------------------------------------------------------------------ */

static const char *const class_names[C_COUNT] = {
    [C_PHONEVIEW]   = "com/ixsarix/uniphone/jni/CphoneView",
    [C_SETTINGS]    = "com/ixsarix/uniphone/jni/Csettings",
    [C_RCS]         = "com/ixsarix/uniphone/jni/CrcsManager",
    [C_CALLLOG]     = "com/ixsarix/uniphone/jni/CcallLogDatabase",
    [C_CONTACTS]    = "com/ixsarix/uniphone/jni/Ccontacts",
    [C_CELL]        = "com/ixsarix/uniphone/jni/CcellPhone",
    [C_SPEAKER]     = "com/ixsarix/uniphone/jni/CspeakerRouter",
    [C_RPN]         = "com/ixsarix/uniphone/jni/CrpnManager",
    [C_PROV]        = "com/ixsarix/uniphone/wizard/provisioning/ProvisioningWizard",
    [C_CALLID]      = "com/ixsarix/uniphone/wrappers/CcallId",
    [C_CALLINFO]    = "com/ixsarix/uniphone/wrappers/CcallInfo",
    [C_LOGITEM]     = "com/ixsarix/uniphone/wrappers/CcallLogItem",
    [C_RTCP]        = "com/ixsarix/uniphone/wrappers/CrtcpStats",
    [C_RSSI]        = "com/ixsarix/uniphone/wrappers/Crssi",
    [C_CELLSIGNAL]  = "com/ixsarix/uniphone/wrappers/CcellPhoneSignal",
    [C_CELLCALLID]  = "com/ixsarix/uniphone/wrappers/CcellPhoneCallId",
    [C_BUDDY]       = "com/ixsarix/uniphone/wrappers/Cbuddy",
    [C_BUDDYINFO]   = "com/ixsarix/uniphone/wrappers/CbuddyInfo",
    [C_PRESENCE]    = "com/ixsarix/uniphone/wrappers/CbuddyPresence",
    [C_BUDDYVECTOR] = "com/ixsarix/uniphone/wrappers/CbuddyVector",
    [C_CHAT]        = "com/ixsarix/uniphone/wrappers/CchatSession",
    [C_CHATID]      = "com/ixsarix/uniphone/wrappers/CchatSessionId",
    [C_IM]          = "com/ixsarix/uniphone/wrappers/CinstantMessage",
    [C_NETWORK]     = "com/ixsarix/uniphone/jni/CnetworkManager",
};
static jclass classes[C_COUNT];

/* UniPhoneLog.log(level, tag, msg), for CuniPhoneLog.log and the engine's own lines */
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static jclass log_cls;
static jmethodID log_method;

jclass cls(int c) { return classes[c]; }

/* Must run on a Java thread (FindClass then uses the app's class loader), after
 * UniPhoneService.onCreate has set its instance: Csettings' static initializer needs it. */
int cache_classes(JNIEnv *env)
{
    int missing = 0;
    for (int c = 0; c < C_COUNT; c++) {
        jclass local = (*env)->FindClass(env, class_names[c]);
        if (!local) {
            caught(env);
            missing++;
            continue;
        }
        if (!classes[c] || !(*env)->IsSameObject(env, classes[c], local)) {
            if (classes[c])
                (*env)->DeleteGlobalRef(env, classes[c]);
            classes[c] = (*env)->NewGlobalRef(env, local);
        }
        (*env)->DeleteLocalRef(env, local);
    }
    return missing;
}

static jclass log_class(JNIEnv *env)
{
    pthread_mutex_lock(&log_lock);
    if (!log_cls) {
        jclass local = (*env)->FindClass(env, "com/ixsarix/uniphone/UniPhoneLog");
        if (local) {
            log_method = (*env)->GetStaticMethodID(env, local, "log",
                                                    "(ILjava/lang/String;Ljava/lang/String;)V");
            if (log_method)
                log_cls = (*env)->NewGlobalRef(env, local);
            (*env)->DeleteLocalRef(env, local);
        }
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
    }
    pthread_mutex_unlock(&log_lock);
    return log_cls;
}

/* ---- exceptions and calls into Java ------------------------------------------------------ */

int caught(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jmethodID static_method(JNIEnv *env, int c, const char *name, const char *sig)
{
    jmethodID m = classes[c] ? (*env)->GetStaticMethodID(env, classes[c], name, sig) : NULL;
    if (!m)
        caught(env);
    return m;
}

void up_void(JNIEnv *env, int c, const char *name, const char *sig, ...)
{
    jmethodID m = static_method(env, c, name, sig);
    if (!m)
        return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, classes[c], m, ap);
    va_end(ap);
    caught(env);
}

jboolean up_bool(JNIEnv *env, jboolean dflt, int c, const char *name, const char *sig, ...)
{
    jmethodID m = static_method(env, c, name, sig);
    if (!m)
        return dflt;
    va_list ap;
    va_start(ap, sig);
    jboolean r = (*env)->CallStaticBooleanMethodV(env, classes[c], m, ap);
    va_end(ap);
    return caught(env) ? dflt : r;
}

jint up_int(JNIEnv *env, jint dflt, int c, const char *name, const char *sig, ...)
{
    jmethodID m = static_method(env, c, name, sig);
    if (!m)
        return dflt;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, classes[c], m, ap);
    va_end(ap);
    return caught(env) ? dflt : r;
}

jobject up_obj(JNIEnv *env, int c, const char *name, const char *sig, ...)
{
    jmethodID m = static_method(env, c, name, sig);
    if (!m)
        return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, classes[c], m, ap);
    va_end(ap);
    return caught(env) ? NULL : r;
}

void up_str(JNIEnv *env, int c, const char *name, char *buf, size_t n)
{
    jobject s = up_obj(env, c, name, "()Ljava/lang/String;");
    get_str(env, (jstring)s, buf, n);
    if (s)
        (*env)->DeleteLocalRef(env, s);
}

jobject new_obj(JNIEnv *env, int c, const char *sig, ...)
{
    jmethodID m = classes[c] ? (*env)->GetMethodID(env, classes[c], "<init>", sig) : NULL;
    if (!m) {
        caught(env);
        return NULL;
    }
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->NewObjectV(env, classes[c], m, ap);
    va_end(ap);
    return caught(env) ? NULL : r;
}

static jmethodID instance_method(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    if (!o)
        return NULL;
    jclass k = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, k, name, sig);
    (*env)->DeleteLocalRef(env, k);
    if (!m)
        caught(env);
    return m;
}

jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jmethodID m = instance_method(env, o, name, sig);
    if (!m)
        return NULL;
    jobject r = (*env)->CallObjectMethod(env, o, m);
    return caught(env) ? NULL : r;
}

void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jmethodID m = instance_method(env, o, name, sig);
    if (!m)
        return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, o, m, ap);
    va_end(ap);
    caught(env);
}

jint call_int(JNIEnv *env, jobject o, const char *name)
{
    jmethodID m = instance_method(env, o, name, "()I");
    if (!m)
        return 0;
    jint r = (*env)->CallIntMethod(env, o, m);
    return caught(env) ? 0 : r;
}

jboolean call_bool(JNIEnv *env, jobject o, const char *name)
{
    jmethodID m = instance_method(env, o, name, "()Z");
    if (!m)
        return JNI_FALSE;
    jboolean r = (*env)->CallBooleanMethod(env, o, m);
    return caught(env) ? JNI_FALSE : r;
}

void call_str(JNIEnv *env, jobject o, const char *name, char *buf, size_t n)
{
    jobject s = call_obj(env, o, name, "()Ljava/lang/String;");
    get_str(env, (jstring)s, buf, n);
    if (s)
        (*env)->DeleteLocalRef(env, s);
}

/* For the wrappers without getters (CallIds, ...): read a private String field. */
void field_str(JNIEnv *env, jobject o, const char *field, char *buf, size_t n)
{
    buf[0] = '\0';
    if (!o)
        return;
    jclass k = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, k, field, "Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, k);
    if (!f) {
        caught(env);
        return;
    }
    jobject s = (*env)->GetObjectField(env, o, f);
    get_str(env, (jstring)s, buf, n);
    if (s)
        (*env)->DeleteLocalRef(env, s);
}

/* ---- strings ----------------------------------------------------------------------------- */

/* Copies at most n-1 bytes, never cutting a (modified) UTF-8 sequence in half. */
void copy_str(char *dst, size_t n, const char *src)
{
    size_t len = src ? strlen(src) : 0;
    if (len >= n) {
        len = n - 1;
        while (len > 0 && ((unsigned char)src[len] & 0xC0) == 0x80)
            len--;
    }
    if (len)
        memcpy(dst, src, len);
    dst[len] = '\0';
}

void get_str(JNIEnv *env, jstring s, char *buf, size_t n)
{
    buf[0] = '\0';
    if (!s)
        return;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (!utf) {
        caught(env);
        return;
    }
    copy_str(buf, n, utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
}

jstring new_str(JNIEnv *env, const char *s)
{
    jstring r = (*env)->NewStringUTF(env, s ? s : "");
    caught(env);
    return r;
}

/* ---- logging ----------------------------------------------------------------------------- */

static void log_write(JNIEnv *env, jint prio, jstring tag, jstring msg)
{
    if (!log_cls)
        return;
    (*env)->CallStaticVoidMethod(env, log_cls, log_method, prio, tag, msg);
    caught(env);
}

/* The engine's own lines (tag "UniphoneEngine"). Only uses the cached UniPhoneLog class, so it is
 * safe on worker threads, where FindClass would not see the app's class loader. */
void elog(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (!log_cls)
        return;
    jstring tag = new_str(env, "UniphoneEngine");
    jstring msg = new_str(env, buf);
    if (tag && msg)
        log_write(env, 4 /* Log.INFO */, tag, msg);
    if (tag)
        (*env)->DeleteLocalRef(env, tag);
    if (msg)
        (*env)->DeleteLocalRef(env, msg);
}

/* jni.CuniPhoneLog.log(int level, String tag, String msg): UniPhoneLog's only output once
 * enableLogWithCLog(true) is set. Hands the line to UniPhoneLog.log, which filters it by the
 * build's log level and writes logcat and the log file; tag and msg may be null. */
JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_CuniPhoneLog_log(JNIEnv *env, jclass clazz,
                                                                     jint level, jstring tag, jstring msg)
{
    (void)clazz;
    if (!log_class(env))
        return;
    jint prio = level < 2 ? 2 : level > 7 ? 7 : level;   /* Log.VERBOSE .. Log.ASSERT */
    jstring t = tag ? tag : new_str(env, "UniPhone");
    jstring m = msg ? msg : new_str(env, "null");
    if (t && m)
        log_write(env, prio, t, m);
    if (!tag && t)
        (*env)->DeleteLocalRef(env, t);
    if (!msg && m)
        (*env)->DeleteLocalRef(env, m);
}

/* Called from phoneInitialize so that elog works from worker threads too. */
void cache_log_class(JNIEnv *env) { log_class(env); }

/* ---- worker threads ---------------------------------------------------------------------- */

JNIEnv *worker_attach(void)
{
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    return env;
}

void worker_detach(void)
{
    (*g_vm)->DetachCurrentThread(g_vm);
}

int run_worker(void *(*fn)(void *), void *arg)
{
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&t, &attr, fn, arg);
    pthread_attr_destroy(&attr);
    return rc;
}
