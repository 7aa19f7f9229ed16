/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_dial.c: how calls begin and what the far end does. jni.Cphone.dialCall asks the user's
 * line choice (CphoneView.queryDialingLine) on a worker thread, then reports dialing and ringing;
 * the EnginePeer natives let a test play the far end: an incoming call, answering, hanging up,
 * RTCP reports, and what the far end received (call state, DTMF).
 */
#include "engine.h"

#include <stdlib.h>
#include <string.h>

/* ---- dialling ------------------------------------------------------------------------------- */

struct dial { char number[64], name[128], name_type[32]; };

static void cell_dial(JNIEnv *env, const char *number)
{
    jstring n = new_str(env, number);
    up_void(env, C_CELL, "makeCall", "(" SIG_STR ")V", n);
    if (n)
        (*env)->DeleteLocalRef(env, n);
}

static void voip_dial(JNIEnv *env, const struct dial *d)
{
    lock();
    int registered = g.registered, enabled = g.voip_enabled;
    unlock();
    jint res = 0;
    if (!d->number[0])
        res = PHONE_RES_NO_SIP_PROXY;                      /* "wrong dial string" */
    else if (!registered && !(enabled && up_bool(env, JNI_FALSE, C_SETTINGS,
                                                 "isVoipDialWithoutRegistrationEnabled", "()Z")))
        res = PHONE_RES_DIAL_WITHOUT_REGISTRATION_NOT_ALLOWED;

    call_t c;
    memset(&c, 0, sizeof c);
    c.state = CALL_DIALING;
    c.outgoing = 1;
    c.start = now();
    copy_str(c.number, sizeof c.number, d->number);
    copy_str(c.name, sizeof c.name, d->name);
    copy_str(c.name_type, sizeof c.name_type, d->name_type);

    lock();
    c.id = g.next_call_id++;
    call_t *slot = NULL;
    for (int i = 0; i < MAX_CALLS && !slot; i++)
        if (g.calls[i].state == CALL_FREE)
            slot = &g.calls[i];
    int busy = !slot || calls_count() >= 2 || find_state(CALL_DIALING) || find_state(CALL_RINGING)
               || find_state(CALL_INCOMING);
    if (!res && busy)
        res = PHONE_RES_FAILED;
    if (!res) {
        hold_active_calls();                                /* a second call puts the first on hold */
        *slot = c;
    }
    unlock();

    if (res) {
        report_failed(env, &c, res, 0);
        post_state(env, IDLE_CALLS);
        return;
    }
    elog(env, "call %d: dialling %s", c.id, c.number);
    post_state(env, IDLE_CALLS);                            /* setCallDialing */
    lock();
    slot = find_call(c.id);
    int alerting = slot && slot->state == CALL_DIALING;
    if (alerting)
        slot->state = CALL_RINGING;                         /* the far end is being alerted */
    unlock();
    if (alerting)
        post_state(env, IDLE_CALLS);                        /* setCallRinging */
}

/* queryDialingLine may block until the user picks a line, so it never runs on a Java caller's thread. */
static void *dial_worker(void *arg)
{
    struct dial *d = arg;
    JNIEnv *env = worker_attach();
    if (env) {
        if ((*env)->PushLocalFrame(env, 8) == 0) {
            jint line = up_int(env, -1, C_PHONEVIEW, "queryDialingLine", "(" SIG_STR SIG_STR ")I",
                               new_str(env, d->number), new_str(env, d->name));
            if (line == 1)
                voip_dial(env, d);
            else if (line == 0)
                cell_dial(env, d->number);
            else
                post_state(env, IDLE_CALLS);                /* cancelled: back to the previous view */
            (*env)->PopLocalFrame(env, NULL);
        } else
            caught(env);
        worker_detach();
    }
    free(d);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_dialCall(JNIEnv *env, jclass clazz, jstring szNumber,
                                                                   jstring szName, jstring szNameType, jboolean bUseCellPhone)
{
    (void)clazz;
    if (!engine_ready())
        return;
    struct dial *d = calloc(1, sizeof *d);
    if (!d)
        return;
    get_str(env, szNumber, d->number, sizeof d->number);
    get_str(env, szName, d->name, sizeof d->name);
    get_str(env, szNameType, d->name_type, sizeof d->name_type);
    if (bUseCellPhone) {
        cell_dial(env, d->number);
        free(d);
    } else if (run_worker(dial_worker, d) != 0) {
        free(d);
        post_state(env, IDLE_CALLS);
    }
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_dialSosCall(JNIEnv *env, jclass clazz, jstring szNumber)
{
    (void)clazz;
    char number[64];
    get_str(env, szNumber, number, sizeof number);
    cell_dial(env, number);                                 /* emergency calls go over cellular */
}


/* ---- EnginePeer: the far end of a call ------------------------------------------------------ */

static void lookup_contact(JNIEnv *env, call_t *c)
{
    if (c->number[0] && (*env)->PushLocalFrame(env, 8) == 0) {
        jobject contact = up_obj(env, C_CONTACTS, "getContact", "(" SIG_STR ")Lcom/ixsarix/uniphone/wrappers/Contact;",
                                 new_str(env, c->number));
        call_str(env, contact, "getName", c->name, sizeof c->name);
        call_str(env, contact, "getNameType", c->name_type, sizeof c->name_type);
        call_str(env, contact, "getRingTone", c->ringtone, sizeof c->ringtone);
        (*env)->PopLocalFrame(env, NULL);
    }
    if (!c->ringtone[0])
        up_str(env, C_SETTINGS, "getCurrentRingtone", c->ringtone, sizeof c->ringtone);
}

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_incomingCall(JNIEnv *env, jclass clazz, jstring number)
{
    (void)clazz;
    if (!engine_ready())
        return -1;
    call_t c;
    memset(&c, 0, sizeof c);
    c.state = CALL_INCOMING;
    c.start = now();
    get_str(env, number, c.number, sizeof c.number);
    lookup_contact(env, &c);

    lock();
    call_t *slot = NULL;
    for (int i = 0; i < MAX_CALLS && !slot; i++)
        if (g.calls[i].state == CALL_FREE)
            slot = &g.calls[i];
    int refused = !g.registered || !slot || find_state(CALL_INCOMING) || find_state(CALL_DIALING)
                  || find_state(CALL_RINGING);
    if (!refused) {
        c.id = g.next_call_id++;
        *slot = c;
    }
    unlock();
    if (refused)
        return -1;
    elog(env, "call %d: incoming from %s", c.id, c.number);
    post_state(env, IDLE_CALLS);            /* setCallIncoming */
    start_ringing(env);
    return c.id;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_remoteAnswer(JNIEnv *env, jclass clazz, jint callId)
{
    (void)clazz;
    lock();
    call_t *c = find_call(callId);
    int ok = c && c->outgoing && (c->state == CALL_DIALING || c->state == CALL_RINGING);
    int open_audio = ok ? connect_call(c) : 0;
    unlock();
    if (!ok)
        return JNI_FALSE;
    if (open_audio)
        up_void(env, C_SPEAKER, "setAudioInCall", "()V");
    post_state(env, IDLE_CALLS);            /* setCallActive */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_remoteHangup(JNIEnv *env, jclass clazz, jint callId)
{
    (void)clazz;
    if (!finish_call(env, callId, 1))
        return JNI_FALSE;
    post_state(env, IDLE_CALLS);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_rtcpStats(JNIEnv *env, jclass clazz, jint callId,
        jint rxJitterMax, jint rxPackets, jint rxLost, jint txJitterMax, jint txPackets, jint txLost)
{
    (void)clazz;
    call_t c;
    lock();
    call_t *slot = find_call(callId);
    int ok = slot && (slot->state == CALL_ACTIVE || slot->state == CALL_HELD);
    if (ok)
        c = *slot;
    unlock();
    if (!ok || (*env)->PushLocalFrame(env, 8) < 0)
        return JNI_FALSE;
    jobject stats = new_obj(env, C_RTCP, "(IIIIII)V", rxJitterMax, rxPackets, rxLost, txJitterMax, txPackets, txLost);
    up_void(env, C_PHONEVIEW, "setMediaRtcpStats", "(" SIG_ID "Lcom/ixsarix/uniphone/wrappers/CrtcpStats;)V",
            make_id(env, &c), stats);
    (*env)->PopLocalFrame(env, NULL);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_callState(JNIEnv *env, jclass clazz, jint callId)
{
    (void)env; (void)clazz;
    lock();
    call_t *c = find_call(callId);
    int state = c ? c->state : CALL_FREE;
    unlock();
    return state;
}

JNIEXPORT jstring JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_dtmfReceived(JNIEnv *env, jclass clazz, jint callId)
{
    (void)clazz;
    char digits[64] = "";
    lock();
    call_t *c = find_call(callId);
    if (c)
        copy_str(digits, sizeof digits, c->dtmf);
    unlock();
    return new_str(env, digits);
}

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_notificationSounds(JNIEnv *env, jclass clazz, jint callId)
{
    (void)env; (void)clazz;
    lock();
    call_t *c = find_call(callId);
    int beeps = c ? c->beeps : 0;
    unlock();
    return beeps;
}
