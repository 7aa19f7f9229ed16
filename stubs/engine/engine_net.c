/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_net.c: the natives through which Java tells the engine about the Android side:
 * jni.CcellPhone (cellular line and call state), jni.CnetworkManager (network up/down, SSID),
 * jni.ChandoverTrigger (Wi-Fi RSSI) and jni.ChandoverManager (handover availability); and
 * EnginePeer.wifiNetwork, the Wi-Fi network the engine was told of.
 * The cellular call is mirrored as a cell CcallId, so the phone screen shows it (dual mode) or the
 * VoIP call it put on hold (non-dual mode, CphoneView's fallback).
 */
#include "engine.h"

#include <string.h>

enum { CELL_LINE_REGISTERED = 0 };
enum { CELL_ACTIVE = 1, CELL_DIALING = 4, CELL_IDLE = 7, CELL_INCOMING = 8 };   /* CcellPhone.eCellPhoneCallState* */

/* Wi-Fi link (rssi, may be null) plus the cellular side, for the network text (onSignalLevels). */
static void report_signal_levels(JNIEnv *env, jobject rssi)
{
    if (!engine_ready() || (*env)->PushLocalFrame(env, 8) < 0)
        return;
    char operator_name[128];
    up_str(env, C_CELL, "getCurrentOperator", operator_name, sizeof operator_name);
    jint level = up_int(env, 0, C_CELL, "getSignalLevel", "()I");
    lock();
    int cell_ready = g.cell_ready;
    unlock();
    jobject wifi = rssi ? rssi : new_obj(env, C_RSSI, "()V");
    jobject cell = new_obj(env, C_CELLSIGNAL, "(ZILjava/lang/String;)V", cell_ready ? JNI_TRUE : JNI_FALSE,
                           level, new_str(env, operator_name));
    if (wifi && cell)
        up_void(env, C_PHONEVIEW, "onSignalLevels",
                "(Lcom/ixsarix/uniphone/wrappers/Crssi;Lcom/ixsarix/uniphone/wrappers/CcellPhoneSignal;)V", wifi, cell);
    (*env)->PopLocalFrame(env, NULL);
}

/* ---- jni.CcellPhone ------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_CcellPhone_onCellPhoneLineState(JNIEnv *env, jclass clazz, jint ALineState)
{
    (void)clazz;
    lock();
    int changed = g.cell_ready != (ALineState == CELL_LINE_REGISTERED);
    g.cell_ready = ALineState == CELL_LINE_REGISTERED;   /* kept even before phoneInitialize */
    int idle = changed && g.ready && calls_count() == 0 && g.cell.state == CALL_FREE;
    unlock();
    if (idle)
        post_state(env, IDLE_STATUS);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_CcellPhone_onCellPhoneCallState(JNIEnv *env, jclass clazz,
                                                                                   jobject ACellPhoneCallId, jint ACallState)
{
    (void)clazz;
    if (!engine_ready() || (ACallState != CELL_ACTIVE && ACallState != CELL_DIALING && ACallState != CELL_IDLE
                            && ACallState != CELL_INCOMING))
        return;
    int id = ACellPhoneCallId ? call_int(env, ACellPhoneCallId, "getCallId") : 0;
    char number[64];
    jobject ids = up_obj(env, C_CELL, "getCallIds",
                         "(Lcom/ixsarix/uniphone/wrappers/CcellPhoneCallId;)Lcom/ixsarix/uniphone/wrappers/CallIds;",
                         ACellPhoneCallId);
    field_str(env, ids, "m_sNumber", number, sizeof number);   /* CallIds has no getters */
    if (ids)
        (*env)->DeleteLocalRef(env, ids);

    lock();
    if (ACallState == CELL_IDLE) {
        memset(&g.cell, 0, sizeof g.cell);
    } else {
        if (g.cell.state == CALL_FREE || g.cell.id != id) {
            memset(&g.cell, 0, sizeof g.cell);
            g.cell.id = id;
            g.cell.is_cell = 1;
            g.cell.start = now();
            g.cell.outgoing = ACallState != CELL_INCOMING;
        }
        if (number[0])
            copy_str(g.cell.number, sizeof g.cell.number, number);
        g.cell.state = ACallState == CELL_DIALING ? CALL_DIALING
                     : ACallState == CELL_INCOMING ? CALL_INCOMING : CALL_ACTIVE;
        if (ACallState == CELL_ACTIVE && !g.cell.answered)
            g.cell.answered = now();
        if (ACallState != CELL_INCOMING)
            hold_active_calls();            /* the cellular call takes the audio */
    }
    unlock();
    post_state(env, IDLE_CALLS);
}

/* ---- jni.CnetworkManager (only sent once someone enables its connect notifications) ---------- */

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_CnetworkManager_onNetworkConnect(JNIEnv *env, jclass clazz,
        jboolean bSucceeded, jboolean bCschemeRegistration)
{
    (void)clazz; (void)bCschemeRegistration;   /* register_now reads getAllowedToLogin itself */
    lock();
    g.network_up = bSucceeded;
    if (!bSucceeded)
        g.registered = 0;
    int ready = g.ready;
    unlock();
    if (!ready)
        return;
    if (bSucceeded)
        register_now(env, 0);               /* back on the network: register again if wanted */
    else
        post_state(env, IDLE_STATUS);       /* setCallsNotReady when idle */
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_CnetworkManager_onSsid(JNIEnv *env, jclass clazz, jobject aSsid)
{
    (void)clazz;
    char ssid[64] = "";
    if (aSsid && call_bool(env, aSsid, "isConnected"))
        call_str(env, aSsid, "getCurrentSsid", ssid, sizeof ssid);
    lock();
    copy_str(g.ssid, sizeof g.ssid, ssid);
    unlock();
    report_signal_levels(env, aSsid);
}

JNIEXPORT jstring JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_wifiNetwork(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    char ssid[64];
    lock();
    copy_str(ssid, sizeof ssid, g.ssid);
    unlock();
    return new_str(env, ssid);
}

/* ---- jni.ChandoverTrigger / jni.ChandoverManager --------------------------------------------- */

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_ChandoverTrigger_onRssi(JNIEnv *env, jclass clazz, jobject aRssiWrapper)
{
    (void)clazz;
    report_signal_levels(env, aRssiWrapper);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_ChandoverTrigger_onRssiThresholdTrigger(JNIEnv *env, jclass clazz,
                                                                                           jboolean bAbove)
{
    (void)clazz;
    elog(env, "Wi-Fi signal went %s the threshold", bAbove ? "above" : "below");
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_ChandoverTrigger_onRssiHandoverTrigger(JNIEnv *env, jclass clazz,
                                                                                          jint nCallState)
{
    (void)clazz;
    elog(env, "handover advised for call state %d: no handover server, call kept", nCallState);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_ChandoverManager_onHandoverIsPossible(JNIEnv *env, jclass clazz,
                                                                                         jboolean ABool)
{
    (void)clazz;
    elog(env, "handover server says handover %s possible (the stand-in decides from the VCC setting)", ABool ? "is" : "is not");
}
