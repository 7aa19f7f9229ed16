/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_prov.c: the licence-like checks, which stay in force: the provisioning server behind
 * wizard.provisioning.ProvisioningWizard and RPN validation (jni.CrpnManager). The stand-in has
 * neither server, so every request is answered with a refusal, never with success.
 */
#include "engine.h"

#include <stdarg.h>
#include <string.h>

enum {
    TELE2_INPUT_FORMAT_ERROR = 452,       /* empty phone number / SMS code */
    TELE2_PRODUCT_NOT_SUPPORTED = 552,    /* start(): no provisioning for this client */
    TELE2_INVALID_SMS_CODE = 554,         /* no SMS code was ever sent, so none is valid */
};

static jobject call_static(JNIEnv *env, const char *class_name, const char *name, const char *sig, ...)
{
    jclass k = (*env)->FindClass(env, class_name);
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, name, sig) : NULL;
    if (!m) {
        caught(env);
        return NULL;
    }
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, k, m, ap);
    va_end(ap);
    return caught(env) ? NULL : r;
}

/* Posts ProvisioningWizard.soapGenericResponse(code) to the main looper. WizardLogic moves to its
 * waiting step only after the native returns, and drops an answer that comes earlier,
 * so the answer must run after this native and after the Java code that follows it. The Runnable is
 * a method-handle proxy, so no Java helper class is needed. Runs on the calling (main) thread. */
static void post_server_answer(JNIEnv *env, jint code)
{
    if (!cls(C_PROV) || (*env)->PushLocalFrame(env, 32) < 0)
        return;
    jobject type = call_static(env, "java/lang/invoke/MethodType", "fromMethodDescriptorString",
                               "(Ljava/lang/String;Ljava/lang/ClassLoader;)Ljava/lang/invoke/MethodType;",
                               new_str(env, "(I)Z"), NULL);
    jobject lookup = call_static(env, "java/lang/invoke/MethodHandles", "publicLookup",
                                 "()Ljava/lang/invoke/MethodHandles$Lookup;");
    jobject handle = NULL, task = NULL;
    if (type && lookup) {
        jclass k = (*env)->GetObjectClass(env, lookup);
        jmethodID find = (*env)->GetMethodID(env, k, "findStatic",
            "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;");
        if (find)
            handle = (*env)->CallObjectMethod(env, lookup, find, cls(C_PROV), new_str(env, "soapGenericResponse"), type);
        caught(env);
    }
    jobject boxed = call_static(env, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", code);
    jclass object_cls = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = object_cls ? (*env)->NewObjectArray(env, 1, object_cls, boxed) : NULL;
    caught(env);
    jobject bound = handle && args ? call_static(env, "java/lang/invoke/MethodHandles", "insertArguments",
        "(Ljava/lang/invoke/MethodHandle;I[Ljava/lang/Object;)Ljava/lang/invoke/MethodHandle;", handle, 0, args) : NULL;
    jclass runnable = (*env)->FindClass(env, "java/lang/Runnable");
    caught(env);
    if (bound && runnable)
        task = call_static(env, "java/lang/invoke/MethodHandleProxies", "asInterfaceInstance",
                           "(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/Object;", runnable, bound);
    jobject looper = call_static(env, "android/os/Looper", "getMainLooper", "()Landroid/os/Looper;");
    jclass handler_cls = (*env)->FindClass(env, "android/os/Handler");
    caught(env);
    jmethodID init = handler_cls ? (*env)->GetMethodID(env, handler_cls, "<init>", "(Landroid/os/Looper;)V") : NULL;
    jobject handler = init && looper ? (*env)->NewObject(env, handler_cls, init, looper) : NULL;
    caught(env);
    if (handler && task)
        call_void(env, handler, "post", "(Ljava/lang/Runnable;)Z", task);
    else
        elog(env, "provisioning answer %d could not be posted", code);
    (*env)->PopLocalFrame(env, NULL);
}

static jboolean refuse(JNIEnv *env, const char *request, jstring argument, jint refusal)
{
    char text[64];
    get_str(env, argument, text, sizeof text);
    jint code = text[0] ? refusal : TELE2_INPUT_FORMAT_ERROR;
    elog(env, "provisioning %s refused with %d: the stand-in has no provisioning server", request, code);
    post_server_answer(env, code);
    return JNI_TRUE;                      /* the request was taken; the answer follows */
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_wizard_provisioning_ProvisioningWizard_start(JNIEnv *env, jobject thiz,
                                                                                                jstring asClientIdentification)
{
    (void)thiz;   /* the argument is the phone number the user entered */
    return refuse(env, "start", asClientIdentification, TELE2_PRODUCT_NOT_SUPPORTED);
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_wizard_provisioning_ProvisioningWizard_registerProduct(JNIEnv *env, jobject thiz,
        jstring asSMSCode, jstring asOS_Version, jstring asUniPhone_Version, jstring asClientIdentification)
{
    (void)thiz; (void)asOS_Version; (void)asUniPhone_Version; (void)asClientIdentification;
    return refuse(env, "registerProduct", asSMSCode, TELE2_INVALID_SMS_CODE);
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_wizard_provisioning_ProvisioningWizard_unregisterDevice(JNIEnv *env, jobject thiz,
                                                                                                           jstring asClientIdentification)
{
    (void)thiz;   /* the argument is the SMS code */
    return refuse(env, "unregisterDevice", asClientIdentification, TELE2_INVALID_SMS_CODE);
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_wizard_provisioning_ProvisioningWizard_terminateProduct(JNIEnv *env, jobject thiz,
                                                                                                           jstring asClientIdentification)
{
    (void)thiz;   /* the argument is the SMS code */
    return refuse(env, "terminateProduct", asClientIdentification, TELE2_INVALID_SMS_CODE);
}

/* ---- RPN validation (EnginePeer.requestRpnValidation) ----------------------------------------- */

/* getValidationCode may block until RpnActivationActivity returns a code, so it runs here. */
static void *rpn_worker(void *arg)
{
    (void)arg;
    JNIEnv *env = worker_attach();
    if (env) {
        char code[64];
        up_str(env, C_RPN, "getValidationCode", code, sizeof code);
        lock();
        copy_str(g.rpn_code, sizeof g.rpn_code, code);
        unlock();
        elog(env, "RPN code of %d characters refused: the stand-in has no RPN server", (int)strlen(code));
        up_void(env, C_RPN, "validationFailed", "()V");
        worker_detach();
    }
    lock();
    g.rpn_running = 0;
    unlock();
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_requestRpnValidation(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    lock();
    int start = g.ready && !g.rpn_running;
    if (start)
        g.rpn_running = 1;
    unlock();
    if (start && run_worker(rpn_worker, NULL) != 0) {
        lock();
        g.rpn_running = 0;
        unlock();
        start = 0;
    }
    return start ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_lastRpnCode(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    char code[64];
    lock();
    copy_str(code, sizeof code, g.rpn_code);
    unlock();
    return new_str(env, code);
}
