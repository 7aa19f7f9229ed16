/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_phone.c: engine start/stop, VoIP registration (enableVoip, loginVoip, logoutVoip,
 * verifyVoip, reinitialize), mute, speaker, volume and the other plain jni.Cphone natives, and the
 * missed-call counter of the missing class jni.CcallInfoManager.
 *
 * Registration follows the settings read back through Csettings: the account registers when VoIP
 * is enabled with login, the network is up, the SIP settings are complete (Csettings
 * .isSipSettingsEmpty() is false) and logging in is allowed; otherwise it stays unregistered.
 */
#include "engine.h"

#include <string.h>

static void report_registration(JNIEnv *env, const char *method, jint result, jint details)
{
    up_void(env, C_PHONEVIEW, method, "(II)V", result, details);
}

/* Registers (or finds it cannot) and reports: setVoipRegistrationFailed when asked to and the
 * account cannot register, then the state (setIdlePhoneStatus when idle). */
void register_now(JNIEnv *env, int report_failure)
{
    lock();
    int wanted = g.voip_enabled && g.login, network = g.network_up;
    unlock();

    jint failure = 0;
    char proxy[256] = "", user[128] = "";
    if (wanted) {
        if (!network)
            failure = PHONE_RES_BAD_NETWORK;
        else if (up_bool(env, JNI_TRUE, C_SETTINGS, "isSipSettingsEmpty", "()Z"))
            failure = PHONE_RES_BAD_VOIP_SETTINGS;
        else if (!up_bool(env, JNI_FALSE, C_SETTINGS, "getAllowedToLogin", "()Z"))
            failure = PHONE_RES_REGISTRATION_NOT_ALLOWED;
        up_str(env, C_SETTINGS, "getSipProxy", proxy, sizeof proxy);
        up_str(env, C_SETTINGS, "getSipUserName", user, sizeof user);
    }

    lock();
    g.registered = wanted && !failure;
    if (g.registered) {
        copy_str(g.acct_proxy, sizeof g.acct_proxy, proxy);
        copy_str(g.acct_user, sizeof g.acct_user, user);
    }
    unlock();

    elog(env, "registration of '%s' at '%s': %s", user, proxy,
         !wanted ? "not wanted" : failure ? "failed" : "registered");
    if (failure && report_failure)
        report_registration(env, "setVoipRegistrationFailed", failure, 0);
    post_state(env, IDLE_STATUS);
}

/* Drops the registration: setVoipRegistrationStatus(UNREGISTERED) and the new state. */
static void unregister(JNIEnv *env)
{
    lock();
    g.registered = 0;
    unlock();
    report_registration(env, "setVoipRegistrationStatus", PHONE_RES_UNREGISTERED, 0);
    post_state(env, IDLE_STATUS);
}

/* EnginePeer: the registrar refuses the account with a SIP status (401, 404, 606...): the
 * registration is dropped and reported as bad VoIP settings with that status. */
JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_registrarRefuses(JNIEnv *env, jclass clazz,
                                                                                      jint sipStatus)
{
    (void)clazz;
    lock();
    int was_registered = g.registered;
    g.registered = 0;
    unlock();
    if (!was_registered)
        return JNI_FALSE;
    elog(env, "registrar refused the account: SIP %d", sipStatus);
    report_registration(env, "setVoipRegistrationFailed", PHONE_RES_BAD_VOIP_SETTINGS, sipStatus);
    post_state(env, IDLE_STATUS);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_phoneInitialize(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    /* On the main thread, after UniPhoneService has its instance: safe to resolve app classes. */
    int missing = cache_classes(env);
    cache_log_class(env);
    jint volume = up_int(env, 0, C_SETTINGS, "getVoipVolume", "()I");
    lock();
    g.ready = 0;
    unlock();
    /* Network reports (onNetworkConnect, onSsid) from now on. The report this sends at once comes
     * before the engine is ready and is dropped: the stand-in starts with the network up and
     * follows the changes Java reports after it. */
    up_void(env, C_NETWORK, "enableConnectNotifications", "(Z)V", JNI_TRUE);
    lock();
    int cell_ready = g.cell_ready;    /* the telephony side may have reported before us */
    memset(&g, 0, sizeof g);          /* a new service starts a fresh engine */
    g.cell_ready = cell_ready;
    g.next_call_id = 1;
    g.network_up = 1;
    g.volume = volume;
    rcs_reset();
    g.ready = 1;
    unlock();
    elog(env, "stand-in engine started (%d classes missing)", missing);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_phoneUninitialize(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    lock();
    g.ready = 0;
    g.registered = 0;
    calls_reset();
    unlock();
    elog(env, "stand-in engine stopped");
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_enableVoip(JNIEnv *env, jclass clazz, jboolean bIsEnabled,
                                                                     jboolean bForce)
{
    (void)clazz;
    if (!engine_ready())
        return;
    /* No Java code writes is_voip_enabled: the engine keeps it (menu "Activate" reads it). */
    up_void(env, C_SETTINGS, "setVoipEnabled", "(Z)V", bIsEnabled);
    int login = bIsEnabled && bForce;
    lock();
    int was_registered = g.registered;
    g.voip_enabled = bIsEnabled;
    g.login = login;
    unlock();
    if (login)
        register_now(env, 1);
    else if (!bIsEnabled || was_registered)
        unregister(env);            /* log out (the configure wizard waits for UNREGISTERED) */
    else
        post_state(env, IDLE_STATUS);   /* enabled without registration */
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_loginVoip(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    if (!engine_ready())
        return;
    up_void(env, C_SETTINGS, "setVoipEnabled", "(Z)V", JNI_TRUE);   /* a Logout may have disabled it */
    lock();
    g.voip_enabled = g.login = 1;
    unlock();
    register_now(env, 1);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_logoutVoip(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    if (!engine_ready())
        return;
    lock();
    g.login = 0;
    unlock();
    unregister(env);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_verifyVoip(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    if (engine_ready())
        register_now(env, 0);       /* re-check quietly and re-post setIdlePhoneStatus */
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_reinitialize(JNIEnv *env, jclass clazz, jboolean bForceChange)
{
    (void)clazz;
    if (!engine_ready())
        return JNI_FALSE;
    char proxy[256], user[128];
    up_str(env, C_SETTINGS, "getSipProxy", proxy, sizeof proxy);
    up_str(env, C_SETTINGS, "getSipUserName", user, sizeof user);
    lock();
    int user_changed = g.acct_user[0] && strcmp(user, g.acct_user) != 0;
    int changed = user_changed || strcmp(proxy, g.acct_proxy) != 0;
    if (user_changed)
        rcs_reset();                /* buddies and chats belong to the previous account */
    if (bForceChange || changed)
        g.registered = 0;
    unlock();
    if (bForceChange || changed)
        register_now(env, 0);       /* restart the SIP stack; enableVoip usually follows and reports */
    return locked_int(&g.registered) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isVoipPhoneReady(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return locked_int(&g.registered) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isCellPhoneReady(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return locked_int(&g.cell_ready) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isSosNumber(JNIEnv *env, jclass clazz, jstring szNumber)
{
    (void)clazz;
    return up_bool(env, JNI_FALSE, C_CELL, "isSosNumber", "(Ljava/lang/String;)Z", szNumber);
}

JNIEXPORT jstring JNICALL Java_com_ixsarix_uniphone_jni_Cphone_getAudioProviderVersion(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    return new_str(env, "UniphoneEngine stand-in (no audio provider)");
}

/* ---- mute, speaker, volume ------------------------------------------------------------------ */

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_muteMic(JNIEnv *env, jclass clazz, jboolean bMute)
{
    (void)clazz;
    lock();
    g.mic_muted = bMute;
    int cell_call = g.cell.state == CALL_ACTIVE;
    unlock();
    if (cell_call)
        up_void(env, C_CELL, "muteMic", "(Z)V", bMute);
    up_void(env, C_PHONEVIEW, "onMicMuteEvent", "()V");    /* the button redraws from isMicMuted() */
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isMicMuted(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return locked_int(&g.mic_muted) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_useLoudSpeaker(JNIEnv *env, jclass clazz, jboolean bIsSpeakerOn)
{
    (void)clazz;
    lock();
    g.speaker_on = bIsSpeakerOn;
    unlock();
    up_void(env, C_SPEAKER, "enableLoudSpeaker", "(Z)V", bIsSpeakerOn);
    up_void(env, C_PHONEVIEW, "onLoudSpeakerEvent", "()V");
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isLoudSpeakerOn(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return locked_int(&g.speaker_on) ? JNI_TRUE : JNI_FALSE;
}

static void set_volume(int volume)
{
    lock();
    g.volume = volume < 0 ? 0 : volume;
    unlock();
}

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_jni_Cphone_getVolume(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return locked_int(&g.volume);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_setVolume__(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    set_volume(up_int(env, 0, C_SETTINGS, "getVoipVolume", "()I"));   /* back to the stored level */
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_setVolume__IZ(JNIEnv *env, jclass clazz, jint nVolume,
                                                                        jboolean bShowToast)
{
    (void)env; (void)clazz; (void)bShowToast;
    set_volume(nVolume);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_increaseVolume(JNIEnv *env, jclass clazz, jint nVolumeStep)
{
    (void)env; (void)clazz;
    lock();
    int v = g.volume + nVolumeStep;
    unlock();
    set_volume(v);
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_decreaseVolume(JNIEnv *env, jclass clazz, jint nVolumeStep)
{
    (void)env; (void)clazz;
    lock();
    int v = g.volume - nVolumeStep;
    unlock();
    set_volume(v);
}

/* ---- handover and line selection ------------------------------------------------------------ */

/* A call moves between the lines through the VCC service (Csettings.isVccEnabled): to cellular
 * (mode 1) an active VoIP call while the cell line is registered, to VoIP (mode 2) an active cell
 * call while VoIP is registered. */
static int handover_possible(JNIEnv *env, int mode)
{
    lock();
    int ok = mode == 1 ? find_state(CALL_ACTIVE) && g.cell_ready
                       : mode == 2 && g.cell.state == CALL_ACTIVE && g.registered;
    unlock();
    return ok && up_bool(env, JNI_FALSE, C_SETTINGS, "isVccEnabled", "()Z");
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isHandoverToCellPossible(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    return handover_possible(env, 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_Cphone_isHandoverToVoipPossible(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    return handover_possible(env, 2) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_handover(JNIEnv *env, jclass clazz, jint nHandoverMode)
{
    (void)clazz;
    if (handover_possible(env, nHandoverMode)) {
        elog(env, "handover %d initiated", nHandoverMode);
        up_void(env, C_PHONEVIEW, "setHandoverInitiated", "(Z)V", nHandoverMode == 1 ? JNI_TRUE : JNI_FALSE);
        return;
    }
    elog(env, "handover %d refused: not possible now", nHandoverMode);
    post_state(env, IDLE_CALLS);            /* the call stays where it is */
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_Cphone_selectDialingLine(JNIEnv *env, jclass clazz, jboolean bUseCellPhone)
{
    (void)clazz;
    /* The line is chosen per call through CphoneView.queryDialingLine (see dialCall). */
    elog(env, "selectDialingLine(%d) ignored: the line is asked per call", bUseCellPhone);
}

/* ---- jni.CcallInfoManager (missing class): missed calls not yet seen by the user ------------- */

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_jni_CcallInfoManager_getNrOfMissedCalls(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    lock();
    int n = g.missed;
    unlock();
    return n;
}

JNIEXPORT void JNICALL Java_com_ixsarix_uniphone_jni_CcallInfoManager_clearNrOfMissedCalls(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    lock();
    g.missed = 0;
    unlock();
}
