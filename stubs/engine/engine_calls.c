/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_calls.c: the call table and the call-control natives of jni.Cphone (dial, answer, end,
 * hold, resume, swap, transfer, DTMF, refreshCallState), plus the EnginePeer natives through which
 * a test plays the far end of a call. Every state change is reported with the CphoneView callbacks
 * of engine-interface.md §3; each call's end writes its call-log entry (CcallLogDatabase.addItem).
 */
#include "engine.h"

#include <stdlib.h>
#include <string.h>

#define SIG_ID    "Lcom/ixsarix/uniphone/wrappers/CcallId;"
#define SIG_INFO  "Lcom/ixsarix/uniphone/wrappers/CcallInfo;"
#define SIG_STR   "Ljava/lang/String;"
#define SIG_4     "(" SIG_ID SIG_INFO SIG_ID SIG_INFO ")V"

enum { LOG_INCOMING = 0, LOG_MISSED = 1, LOG_OUTGOING = 2 };   /* CcallLogItem types */

static long now(void) { return (long)time(NULL); }

/* ---- the table (g_lock held) -------------------------------------------------------------- */

int calls_count(void)
{
    int n = 0;
    for (int i = 0; i < MAX_CALLS; i++)
        n += g.calls[i].state != CALL_FREE;
    return n;
}

void calls_reset(void)
{
    memset(g.calls, 0, sizeof g.calls);
    memset(&g.cell, 0, sizeof g.cell);
    g.transfer_mode = g.in_audio = g.mic_muted = g.speaker_on = 0;
}

static call_t *find_call(int id)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (g.calls[i].state != CALL_FREE && g.calls[i].id == id)
            return &g.calls[i];
    return NULL;
}

static call_t *find_state(int state)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (g.calls[i].state == state)
            return &g.calls[i];
    return NULL;
}

void hold_active_calls(void)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (g.calls[i].state == CALL_ACTIVE) {
            g.calls[i].state = CALL_HELD;
            g.calls[i].held_seq = ++g.seq;
        }
}

/* Marks call c connected; returns 1 if the audio route must be opened (first call in audio). */
static int connect_call(call_t *c)
{
    c->state = CALL_ACTIVE;
    c->answered = now();
    int first = !g.in_audio;
    g.in_audio = 1;
    return first;
}

/* ---- reporting ------------------------------------------------------------------------------ */

typedef struct {
    call_t in, main, held, held2;      /* incoming; dialing/ringing/active; held (newest first) */
    int registered, cell_ready, network_up, transfer;
} view_t;

static void take_snapshot(view_t *v)
{
    memset(v, 0, sizeof *v);
    lock();
    for (int i = 0; i < MAX_CALLS; i++) {
        const call_t *c = &g.calls[i];
        if (c->state == CALL_INCOMING)
            v->in = *c;
        else if (c->state == CALL_DIALING || c->state == CALL_RINGING || c->state == CALL_ACTIVE)
            v->main = *c;
        else if (c->state == CALL_HELD && (!v->held.state || c->held_seq > v->held.held_seq)) {
            v->held2 = v->held;
            v->held = *c;
        } else if (c->state == CALL_HELD)
            v->held2 = *c;
    }
    if (g.cell.state == CALL_INCOMING && !v->in.state)
        v->in = g.cell;
    else if ((g.cell.state == CALL_DIALING || g.cell.state == CALL_ACTIVE) && !v->main.state)
        v->main = g.cell;
    v->registered = g.registered;
    v->cell_ready = g.cell_ready;
    v->network_up = g.network_up;
    v->transfer = g.transfer_mode;
    unlock();
}

/* "No call" is new CcallId() / new CcallInfo(), never null (§0.5). */
static jobject make_id(JNIEnv *env, const call_t *c)
{
    if (c->state == CALL_FREE)
        return new_obj(env, C_CALLID, "()V");
    return new_obj(env, C_CALLID, "(IZZZ)V", c->id, c->is_cell ? JNI_TRUE : JNI_FALSE, JNI_TRUE,
                   c->is_cell ? JNI_FALSE : JNI_TRUE);
}

static jobject make_info(JNIEnv *env, const call_t *c)
{
    if (c->state == CALL_FREE)
        return new_obj(env, C_CALLINFO, "()V");
    jint duration = c->answered ? (jint)(now() - c->answered) : 0;
    return new_obj(env, C_CALLINFO, "(" SIG_STR "I" SIG_STR SIG_STR SIG_STR SIG_STR "I)V",
                   new_str(env, c->name[0] ? c->name : c->number), c->outgoing ? 3 : 1,
                   new_str(env, c->name), new_str(env, c->name_type), new_str(env, c->number),
                   new_str(env, c->ringtone), duration);
}

/* Re-sends the current state: the view of §3.2 that matches the table. With no call it sends
 * setIdlePhoneStatus (IDLE_STATUS) or setCallsIdle (IDLE_CALLS, after a call ended). */
void post_state(JNIEnv *env, int idle_kind)
{
    view_t v;
    take_snapshot(&v);
    if ((*env)->PushLocalFrame(env, 40) < 0) {
        caught(env);
        return;
    }
    jobject main_id = make_id(env, &v.main), main_info = make_info(env, &v.main);
    jobject held_id = make_id(env, &v.held), held_info = make_info(env, &v.held);

    if (v.in.state)
        up_void(env, C_PHONEVIEW, "setCallIncoming", "(" SIG_ID SIG_INFO SIG_ID SIG_INFO SIG_ID SIG_INFO ")V",
                make_id(env, &v.in), make_info(env, &v.in), main_id, main_info, held_id, held_info);
    else if (v.main.state == CALL_ACTIVE && v.transfer)
        up_void(env, C_PHONEVIEW, "setCallTransfer", SIG_4, main_id, main_info, held_id, held_info);
    else if (v.main.state == CALL_DIALING)
        up_void(env, C_PHONEVIEW, "setCallDialing", SIG_4, main_id, main_info, held_id, held_info);
    else if (v.main.state == CALL_RINGING)
        up_void(env, C_PHONEVIEW, "setCallRinging", SIG_4, main_id, main_info, held_id, held_info);
    else if (v.main.state == CALL_ACTIVE)
        up_void(env, C_PHONEVIEW, "setCallActive", SIG_4, main_id, main_info, held_id, held_info);
    else if (v.held.state)
        up_void(env, C_PHONEVIEW, "setCallOnHold", SIG_4, held_id, held_info,
                make_id(env, &v.held2), make_info(env, &v.held2));
    else if (!v.network_up)
        up_void(env, C_PHONEVIEW, "setCallsNotReady", "()V");
    else
        up_void(env, C_PHONEVIEW, idle_kind == IDLE_CALLS ? "setCallsIdle" : "setIdlePhoneStatus", "(ZZ)V",
                v.cell_ready ? JNI_TRUE : JNI_FALSE, v.registered ? JNI_TRUE : JNI_FALSE);
    (*env)->PopLocalFrame(env, NULL);
}

static void start_ringing(JNIEnv *env)
{
    view_t v;
    take_snapshot(&v);
    if (!v.in.state || v.in.is_cell || (*env)->PushLocalFrame(env, 16) < 0)
        return;
    up_void(env, C_PHONEVIEW, "startIncomingRinging", "(" SIG_ID SIG_INFO SIG_ID SIG_ID ")V",
            make_id(env, &v.in), make_info(env, &v.in), make_id(env, &v.main), make_id(env, &v.held));
    (*env)->PopLocalFrame(env, NULL);
}

static void stop_ringing(JNIEnv *env, const call_t *c)
{
    if ((*env)->PushLocalFrame(env, 4) < 0)
        return;
    up_void(env, C_PHONEVIEW, "stopIncomingRinging", "(" SIG_ID ")V", make_id(env, c));
    (*env)->PopLocalFrame(env, NULL);
}

static void report_failed(JNIEnv *env, const call_t *c, jint result, jint details)
{
    if ((*env)->PushLocalFrame(env, 16) < 0)
        return;
    up_void(env, C_PHONEVIEW, "setCallFailed", "(" SIG_ID SIG_INFO "II)V",
            make_id(env, c), make_info(env, c), result, details);
    (*env)->PopLocalFrame(env, NULL);
}

static void report_transferring(JNIEnv *env, const call_t *c, const char *target, const call_t *held)
{
    if ((*env)->PushLocalFrame(env, 16) < 0)
        return;
    up_void(env, C_PHONEVIEW, "setCallTransferring", "(" SIG_ID SIG_INFO SIG_STR SIG_ID SIG_INFO ")V",
            make_id(env, c), make_info(env, c), new_str(env, target), make_id(env, held), make_info(env, held));
    (*env)->PopLocalFrame(env, NULL);
}

static void log_call(JNIEnv *env, const call_t *c, int type, long end)
{
    if ((*env)->PushLocalFrame(env, 8) < 0)
        return;
    jobject item = new_obj(env, C_LOGITEM, "(" SIG_STR SIG_STR SIG_STR "IJJ)V",
                           new_str(env, c->number), new_str(env, c->name), new_str(env, c->name_type),
                           type, (jlong)c->start, (jlong)end);
    if (item)
        up_void(env, C_CALLLOG, "addItem", "(Lcom/ixsarix/uniphone/wrappers/CcallLogItem;)V", item);
    (*env)->PopLocalFrame(env, NULL);
}

/* Removes call id: stops its ringing, writes its call-log entry and counts it if missed. The
 * caller then reports the new state with post_state(IDLE_CALLS). Returns 0 if there is no such call. */
static int finish_call(JNIEnv *env, int id, int by_remote)
{
    lock();
    call_t *slot = find_call(id);
    if (!slot) {
        unlock();
        return 0;
    }
    call_t c = *slot;
    memset(slot, 0, sizeof *slot);
    int missed = !c.outgoing && !c.answered && by_remote;
    g.missed += missed;                     /* before setCallsIdle, which reads the counter */
    int close_audio = 0;
    if (calls_count() == 0) {               /* last call: audio route, mute and speaker reset */
        close_audio = g.in_audio;
        g.in_audio = g.mic_muted = g.speaker_on = 0;
    }
    if (!find_state(CALL_ACTIVE))
        g.transfer_mode = 0;
    unlock();

    if (c.state == CALL_INCOMING)
        stop_ringing(env, &c);
    if (c.outgoing && !c.answered && by_remote)
        report_failed(env, &c, PHONE_RES_BUSY, 486);       /* the far end declined */
    long end = c.answered ? c.start + (now() - c.answered) : c.start;
    log_call(env, &c, c.outgoing ? LOG_OUTGOING : missed ? LOG_MISSED : LOG_INCOMING, end);
    if (close_audio)
        up_void(env, C_SPEAKER, "unsetAudioInCall", "()V");
    elog(env, "call %d to/from %s ended by %s", c.id, c.number, by_remote ? "far end" : "user");
    return 1;
}

int read_call_id(JNIEnv *env, jobject callId, int *is_cell)
{
    if (is_cell)
        *is_cell = 0;
    if (!callId || !call_bool(env, callId, "isInitialized"))
        return 0;
    if (is_cell)
        *is_cell = call_bool(env, callId, "isCellCallId");
    return call_int(env, callId, "getCallId");
}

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

/* ---- call control --------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_answerCall(JNIEnv *env, jclass clazz, jobject aNewCallId,
                                                                     jobject aActiveCallId, jboolean bHangupActiveCall)
{
    (void)clazz;
    int id = read_call_id(env, aNewCallId, NULL);
    int other = read_call_id(env, aActiveCallId, NULL);
    lock();
    call_t *c = find_call(id);
    int ok = c && c->state == CALL_INCOMING;
    unlock();
    if (ok && other && bHangupActiveCall)
        finish_call(env, other, 0);

    int open_audio = 0;
    call_t copy;
    lock();
    c = find_call(id);
    ok = c && c->state == CALL_INCOMING;
    if (ok) {
        hold_active_calls();                                /* the call already running waits on hold */
        open_audio = connect_call(c);
        copy = *c;
    }
    unlock();
    if (ok) {
        stop_ringing(env, &copy);
        if (open_audio)
            up_void(env, C_SPEAKER, "setAudioInCall", "()V");
    }
    post_state(env, IDLE_CALLS);
}

static void decline(JNIEnv *env, jobject callId)
{
    int id = read_call_id(env, callId, NULL);
    lock();
    call_t *c = find_call(id);
    int ok = c && c->state == CALL_INCOMING;
    unlock();
    if (ok)
        finish_call(env, id, 0);
    post_state(env, IDLE_CALLS);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_ignoreCall(JNIEnv *env, jclass clazz, jobject aIgnoreCallId)
{
    (void)clazz;
    decline(env, aIgnoreCallId);                            /* the UI's "reject" */
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_rejectCall(JNIEnv *env, jclass clazz, jobject aRejectCallId)
{
    (void)clazz;
    decline(env, aRejectCallId);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_endCall(JNIEnv *env, jclass clazz, jobject aEndCallId)
{
    (void)clazz;
    int is_cell;
    int id = read_call_id(env, aEndCallId, &is_cell);
    if (is_cell) {                                          /* Java reports the cell call's end back */
        jobject cid = new_obj(env, C_CELLCALLID, "(I)V", id);
        up_void(env, C_CELL, "dropCall", "(Lcom/ixsarix/uniphone/wrappers/CcellPhoneCallId;)V", cid);
        if (cid)
            (*env)->DeleteLocalRef(env, cid);
        return;
    }
    finish_call(env, id, 0);
    post_state(env, IDLE_CALLS);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_holdCall(JNIEnv *env, jclass clazz, jobject aHoldCallId)
{
    (void)clazz;
    int id = read_call_id(env, aHoldCallId, NULL);
    lock();
    call_t *c = find_call(id);
    if (c && c->state == CALL_ACTIVE) {
        c->state = CALL_HELD;
        c->held_seq = ++g.seq;
        g.transfer_mode = 0;
    }
    unlock();
    post_state(env, IDLE_CALLS);          /* setCallOnHold, or the unchanged state if refused */
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_resumeCall(JNIEnv *env, jclass clazz, jobject aResumedCallId)
{
    (void)clazz;
    int id = read_call_id(env, aResumedCallId, NULL);
    lock();
    call_t *c = find_call(id);
    if (c && c->state == CALL_HELD) {
        hold_active_calls();
        c->state = CALL_ACTIVE;
    }
    unlock();
    post_state(env, IDLE_CALLS);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_swapCalls(JNIEnv *env, jclass clazz, jobject aCall2SwapId1,
                                                                    jobject aCall2SwapId2)
{
    (void)clazz;
    int a = read_call_id(env, aCall2SwapId1, NULL), b = read_call_id(env, aCall2SwapId2, NULL);
    lock();
    call_t *ca = find_call(a), *cb = find_call(b);
    if (ca && cb && ca != cb) {
        call_t *act = ca->state == CALL_ACTIVE ? ca : cb->state == CALL_ACTIVE ? cb : NULL;
        call_t *held = act == ca ? cb : ca;
        if (act && held->state == CALL_HELD) {
            act->state = CALL_HELD;
            act->held_seq = ++g.seq;
            held->state = CALL_ACTIVE;
        }
    }
    unlock();
    post_state(env, IDLE_CALLS);
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isHoldPossible(JNIEnv *env, jclass clazz, jobject aHoldCallId)
{
    (void)clazz;
    int id = read_call_id(env, aHoldCallId, NULL);
    lock();
    call_t *c = find_call(id);
    int r = c && (c->state == CALL_ACTIVE || c->state == CALL_HELD);
    unlock();
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_hasVoipCall(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    lock();
    int n = calls_count();
    unlock();
    return n ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_setCallTransfer(JNIEnv *env, jclass clazz, jboolean bIsEnabled)
{
    (void)clazz;
    lock();
    g.transfer_mode = bIsEnabled && find_state(CALL_ACTIVE) != NULL;
    unlock();
    post_state(env, IDLE_CALLS);          /* setCallTransfer (input view) or setCallActive (cancelled) */
}

/* Finds the newest held call other than id into *out (state CALL_FREE if none). g_lock held. */
static void other_held(int id, call_t *out)
{
    memset(out, 0, sizeof *out);
    for (int i = 0; i < MAX_CALLS; i++)
        if (g.calls[i].state == CALL_HELD && g.calls[i].id != id && g.calls[i].held_seq >= out->held_seq)
            *out = g.calls[i];
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_transferCall(JNIEnv *env, jclass clazz, jobject aTransferCallId,
                                                                       jstring szNumber, jstring sName)
{
    (void)clazz; (void)sName;
    int id = read_call_id(env, aTransferCallId, NULL);
    char target[64];
    get_str(env, szNumber, target, sizeof target);
    call_t c, held;
    lock();
    call_t *slot = find_call(id);
    int ok = slot && (slot->state == CALL_ACTIVE || slot->state == CALL_HELD) && target[0];
    if (ok) {
        c = *slot;
        other_held(id, &held);
    }
    g.transfer_mode = 0;
    unlock();
    if (ok) {                               /* blind transfer: the far end is handed to target */
        report_transferring(env, &c, target, &held);
        finish_call(env, id, 0);
    }
    post_state(env, IDLE_CALLS);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_transferCalls(JNIEnv *env, jclass clazz, jobject aCall2SwapId,
                                                                        jobject aCall2TransferId)
{
    (void)clazz;
    int a = read_call_id(env, aCall2SwapId, NULL), b = read_call_id(env, aCall2TransferId, NULL);
    call_t ca, cb;
    lock();
    call_t *sa = find_call(a), *sb = find_call(b);
    int ok = sa && sb && sa != sb;
    if (ok) {
        ca = *sa;
        cb = *sb;
    }
    unlock();
    if (ok) {                               /* attended transfer: the two far ends are connected */
        report_transferring(env, &ca, cb.number, &cb);
        finish_call(env, a, 0);
        finish_call(env, b, 0);
    }
    post_state(env, IDLE_CALLS);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_sendDtmf(JNIEnv *env, jclass clazz, jstring szDigits)
{
    (void)clazz;
    char digits[32];
    get_str(env, szDigits, digits, sizeof digits);
    lock();
    call_t *c = find_state(CALL_ACTIVE);
    int id = c ? c->id : 0;
    for (const char *p = digits; c && *p; p++) {
        size_t len = strlen(c->dtmf);
        if (strchr("0123456789*#ABCD", *p) && len + 1 < sizeof c->dtmf) {
            c->dtmf[len] = *p;
            c->dtmf[len + 1] = '\0';
        }
    }
    unlock();
    if (id)
        elog(env, "call %d: DTMF '%s' (mode %d)", id, digits,
             up_int(env, 0, C_SETTINGS, "getDtmfMode", "()I"));
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_playNotificationSound(JNIEnv *env, jclass clazz, jobject aNotificationCallId)
{
    (void)clazz;
    elog(env, "call %d: network-quality beep", read_call_id(env, aNotificationCallId, NULL));
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_refreshCallState(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    if (engine_ready())
        post_state(env, IDLE_STATUS);       /* the phone screen leaves LOADING_VIEW on this */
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
