/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_control.c: the jni.Cphone natives that act on existing calls: answer, ignore/reject,
 * end, hold, resume, swap, blind and attended transfer, DTMF, and refreshCallState. Each one
 * updates the call table first and then reports the resulting state to CphoneView.
 */
#include "engine.h"

#include <string.h>

/* ---- call control --------------------------------------------------------------------------- */

/* The cellular call is the platform's: answering or ending it is asked of CcellPhone, and the
 * platform's new state comes back through CcellPhone.onCellPhoneCallState. */
static void drop_cell(JNIEnv *env, int id)
{
    jobject cid = new_obj(env, C_CELLCALLID, "(I)V", id);
    up_void(env, C_CELL, "dropCall", "(Lcom/ixsarix/uniphone/wrappers/CcellPhoneCallId;)V", cid);
    if (cid)
        (*env)->DeleteLocalRef(env, cid);
}

static int cell_incoming(int id)
{
    lock();
    int r = g.cell.state == CALL_INCOMING && g.cell.id == id;
    unlock();
    return r;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_answerCall(JNIEnv *env, jclass clazz, jobject aNewCallId,
                                                                     jobject aActiveCallId, jboolean bHangupActiveCall)
{
    (void)clazz;
    int is_cell;
    int id = read_call_id(env, aNewCallId, &is_cell);
    int other = read_call_id(env, aActiveCallId, NULL);
    if (is_cell) {
        if (cell_incoming(id))
            up_void(env, C_CELL, "answerCall", "()V");
        return;
    }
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
    int is_cell;
    int id = read_call_id(env, callId, &is_cell);
    if (is_cell) {
        if (cell_incoming(id))
            drop_cell(env, id);
        return;
    }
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
        drop_cell(env, id);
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
    int id = read_call_id(env, aNotificationCallId, NULL);
    lock();
    call_t *c = find_call(id);
    if (c)
        c->beeps++;
    unlock();
    elog(env, "call %d: network-quality beep", id);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_refreshCallState(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    if (engine_ready())
        post_state(env, IDLE_STATUS);       /* the phone screen leaves LOADING_VIEW on this */
}
