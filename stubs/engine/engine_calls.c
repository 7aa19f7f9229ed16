/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_calls.c: the call table and how it is reported: the CphoneView callbacks
 * (one view per state, post_state), ringing, failures, transfers, and the
 * end of a call with its call-log entry (CcallLogDatabase.addItem) and missed-call count.
 * The natives that change the table are in engine_dial.c and engine_control.c.
 */
#include "engine.h"

#include <string.h>

#define SIG_4     "(" SIG_ID SIG_INFO SIG_ID SIG_INFO ")V"

enum { LOG_INCOMING = 0, LOG_MISSED = 1, LOG_OUTGOING = 2 };   /* CcallLogItem types */

long now(void) { return (long)time(NULL); }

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

call_t *find_call(int id)
{
    for (int i = 0; i < MAX_CALLS; i++)
        if (g.calls[i].state != CALL_FREE && g.calls[i].id == id)
            return &g.calls[i];
    return NULL;
}

call_t *find_state(int state)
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
int connect_call(call_t *c)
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

/* "No call" is new CcallId() / new CcallInfo(), never null. */
jobject make_id(JNIEnv *env, const call_t *c)
{
    if (c->state == CALL_FREE)
        return new_obj(env, C_CALLID, "()V");
    return new_obj(env, C_CALLID, "(IZZZ)V", c->id, c->is_cell ? JNI_TRUE : JNI_FALSE, JNI_TRUE,
                   c->is_cell ? JNI_FALSE : JNI_TRUE);
}

jobject make_info(JNIEnv *env, const call_t *c)
{
    if (c->state == CALL_FREE)
        return new_obj(env, C_CALLINFO, "()V");
    jint duration = c->answered ? (jint)(now() - c->answered) : 0;
    return new_obj(env, C_CALLINFO, "(" SIG_STR "I" SIG_STR SIG_STR SIG_STR SIG_STR "I)V",
                   new_str(env, c->name[0] ? c->name : c->number), c->outgoing ? 3 : 1,
                   new_str(env, c->name), new_str(env, c->name_type), new_str(env, c->number),
                   new_str(env, c->ringtone), duration);
}

/* Re-sends the current state: the view that matches the table. With no call it sends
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

void start_ringing(JNIEnv *env)
{
    view_t v;
    take_snapshot(&v);
    if (!v.in.state || v.in.is_cell || (*env)->PushLocalFrame(env, 16) < 0)
        return;
    up_void(env, C_PHONEVIEW, "startIncomingRinging", "(" SIG_ID SIG_INFO SIG_ID SIG_ID ")V",
            make_id(env, &v.in), make_info(env, &v.in), make_id(env, &v.main), make_id(env, &v.held));
    (*env)->PopLocalFrame(env, NULL);
}

void stop_ringing(JNIEnv *env, const call_t *c)
{
    if ((*env)->PushLocalFrame(env, 4) < 0)
        return;
    up_void(env, C_PHONEVIEW, "stopIncomingRinging", "(" SIG_ID ")V", make_id(env, c));
    (*env)->PopLocalFrame(env, NULL);
}

void report_failed(JNIEnv *env, const call_t *c, jint result, jint details)
{
    if ((*env)->PushLocalFrame(env, 16) < 0)
        return;
    up_void(env, C_PHONEVIEW, "setCallFailed", "(" SIG_ID SIG_INFO "II)V",
            make_id(env, c), make_info(env, c), result, details);
    (*env)->PopLocalFrame(env, NULL);
}

void report_transferring(JNIEnv *env, const call_t *c, const char *target, const call_t *held)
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
int finish_call(JNIEnv *env, int id, int by_remote)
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
