/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_rcs.c: the jni.CrcsManager natives, i.e. what the user does with buddies, presence and
 * chats. Each updates the RCS state (engine_buddies.c) and answers with the CrcsManager.on*
 * callback the screens wait for.
 */
#include "engine.h"

#include <string.h>

/* ---- jni.CrcsManager: what the user does ------------------------------------------------------ */

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getBuddies(JNIEnv *env, jclass clazz)
{ (void)clazz; return report_list(env, BUDDY_ACCEPTED); }

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getBlockedBuddies(JNIEnv *env, jclass clazz)
{ (void)clazz; return report_list(env, BUDDY_BLOCKED); }

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getInvitedBuddies(JNIEnv *env, jclass clazz)
{ (void)clazz; return report_list(env, BUDDY_INVITED); }

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getPendingBuddies(JNIEnv *env, jclass clazz)
{ (void)clazz; return report_list(env, BUDDY_PENDING); }

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_inviteBuddy(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    buddy_t copy;
    memset(&copy, 0, sizeof copy);
    read_sip(env, aBuddy, copy.sip, sizeof copy.sip);
    call_str(env, aBuddy, "getDisplayName", copy.display, sizeof copy.display);
    lock();
    buddy_t *b = find_buddy(copy.sip);
    int refused = !g.registered || !copy.sip[0] || (b && b->type == BUDDY_ACCEPTED)
                  || !(b = get_buddy(copy.sip, BUDDY_INVITED));
    if (!refused) {
        b->type = BUDDY_INVITED;            /* waits for the far end (EnginePeer.buddyAccepts) */
        if (copy.display[0])
            copy_str(b->display, sizeof b->display, copy.display);
        copy = *b;
    }
    unlock();
    report_buddy(env, "onBuddyInvited", &copy, 1, refused ? -1 : 0);
    return refused ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_acceptBuddy(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    char sip[128];
    buddy_t copy;
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = b && b->type == BUDDY_PENDING;
    if (ok) {
        b->type = BUDDY_ACCEPTED;
        copy = *b;
    }
    unlock();
    if (ok) {
        report_buddy(env, "onInviteAccepted", &copy, 0, 0);
        report_buddy(env, "onBuddyPresence", &copy, 0, 0);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_blockBuddy(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    char sip[128];
    buddy_t copy;
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    buddy_t *b = get_buddy(sip, BUDDY_BLOCKED);
    if (b) {
        b->type = BUDDY_BLOCKED;
        copy = *b;
    }
    unlock();
    if (b)
        report_buddy(env, "onBuddyBlocked", &copy, 1, 0);
    return b ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_revokeBuddy(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    buddy_t copy;
    memset(&copy, 0, sizeof copy);
    read_sip(env, aBuddy, copy.sip, sizeof copy.sip);
    lock();
    buddy_t *b = find_buddy(copy.sip);
    if (b) {
        copy = *b;
        memset(b, 0, sizeof *b);
        for (int i = 0; i < MAX_CHATS; i++)
            if (rcs.chats[i].id && strcmp(rcs.chats[i].sip, copy.sip) == 0)
                memset(&rcs.chats[i], 0, sizeof rcs.chats[i]);
    }
    unlock();
    report_buddy(env, "onBuddyRevoked", &copy, 1, b ? 0 : -1);
    return b ? JNI_TRUE : JNI_FALSE;
}

/* Reports a buddy the engine knows (any type, or accepted ones only) through the named callback. */
static jboolean report_known_buddy(JNIEnv *env, jobject aBuddy, const char *callback, int accepted_only)
{
    char sip[128];
    buddy_t copy;
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = b && (!accepted_only || b->type == BUDDY_ACCEPTED);
    if (ok)
        copy = *b;
    unlock();
    if (ok)
        report_buddy(env, callback, &copy, 0, 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getBuddyInfo(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    return report_known_buddy(env, aBuddy, "onBuddyInfo", 0);
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getBuddyPresence(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    return report_known_buddy(env, aBuddy, "onBuddyPresence", 1);
}

JNIEXPORT jobject JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getOwnInfo(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    char link[256], group[128], group_id[64];
    lock();
    copy_str(link, sizeof link, rcs.own_link);
    copy_str(group, sizeof group, rcs.own_group);
    copy_str(group_id, sizeof group_id, rcs.own_group_id);
    unlock();
    return new_obj(env, C_BUDDYINFO, "(" SIG_STR SIG_STR SIG_STR ")V",
                   new_str(env, link), new_str(env, group), new_str(env, group_id));
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_setOwnInfo(JNIEnv *env, jclass clazz, jobject aBuddyInfo)
{
    (void)clazz;
    char link[256], group[128], group_id[64];
    call_str(env, aBuddyInfo, "getFavoriteLink", link, sizeof link);
    call_str(env, aBuddyInfo, "getGroup", group, sizeof group);
    call_str(env, aBuddyInfo, "getGroupId", group_id, sizeof group_id);
    lock();
    copy_str(rcs.own_link, sizeof rcs.own_link, link);
    copy_str(rcs.own_group, sizeof rcs.own_group, group);
    copy_str(rcs.own_group_id, sizeof rcs.own_group_id, group_id);
    unlock();
    return aBuddyInfo ? JNI_TRUE : JNI_FALSE;
}

/* Own presence: what the user chose, or (before any choice) online while registered. Never null. */
JNIEXPORT jobject JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getOwnPresence(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    char note[128];
    lock();
    int status = rcs.own_status >= 0 ? rcs.own_status : g.registered ? PRESENCE_ONLINE : PRESENCE_OFFLINE;
    copy_str(note, sizeof note, rcs.own_note);
    unlock();
    return new_obj(env, C_PRESENCE, "(" SIG_STR "I)V", new_str(env, note), status);
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_setOwnPresence(JNIEnv *env, jclass clazz, jobject aBuddyPresence)
{
    (void)clazz;
    if (!aBuddyPresence)
        return JNI_FALSE;
    char note[128];
    call_str(env, aBuddyPresence, "getPresenceNote", note, sizeof note);
    jint status = call_int(env, aBuddyPresence, "getPresenceStatus");
    status = status < 0 ? 0 : status > PRESENCE_MAX ? PRESENCE_MAX : status;
    lock();
    rcs.own_status = status;
    copy_str(rcs.own_note, sizeof rcs.own_note, note);
    unlock();
    jobject published = new_obj(env, C_PRESENCE, "(" SIG_STR "I)V", new_str(env, note), status);
    up_bool(env, JNI_FALSE, C_RCS, "onOwnPresence", "(Lcom/ixsarix/uniphone/wrappers/CbuddyPresence;)Z", published);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_addBuddyToChat(JNIEnv *env, jclass clazz, jobject aBuddy,
                                                                                  jobject aChatSession)
{
    (void)clazz;
    char sip[128];
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    int id = sip[0] ? chat_with(sip) : 0;
    unlock();
    if (!id || !aChatSession)
        return JNI_FALSE;
    jobject sessionId = call_obj(env, aChatSession, "getChatId", "()Lcom/ixsarix/uniphone/wrappers/CchatSessionId;");
    if (sessionId)
        call_void(env, sessionId, "setChatId", "(I)V", id);          /* the session learns its id */
    else
        call_void(env, aChatSession, "setChatId", "(Lcom/ixsarix/uniphone/wrappers/CchatSessionId;)V",
                  new_obj(env, C_CHATID, "(I)V", id));
    up_bool(env, JNI_FALSE, C_RCS, "onBuddyAddedToChat", "(" SIG_BUDDY SIG_CHAT ")Z", aBuddy, aChatSession);
    return JNI_TRUE;
}

static int session_id(JNIEnv *env, jobject session)
{
    jobject sessionId = call_obj(env, session, "getChatId", "()Lcom/ixsarix/uniphone/wrappers/CchatSessionId;");
    int id = sessionId ? call_int(env, sessionId, "getChatId") : 0;
    if (sessionId)
        (*env)->DeleteLocalRef(env, sessionId);
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_closeChatSession(JNIEnv *env, jclass clazz, jobject aChatSession)
{
    (void)clazz;
    int id = session_id(env, aChatSession);
    lock();
    int ok = close_chat(id, NULL);
    unlock();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_deleteBuddyFromChat(JNIEnv *env, jclass clazz, jobject aBuddy,
                                                                                       jobject aChatSession)
{
    (void)clazz;
    char sip[128];
    read_sip(env, aBuddy, sip, sizeof sip);
    int id = session_id(env, aChatSession);
    lock();
    int ok = close_chat(id, sip);          /* sessions are one-to-one: the buddy leaving ends it */
    unlock();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_sendInstantMessage(JNIEnv *env, jclass clazz, jobject aInstantMessage)
{
    (void)clazz;
    char sip[128], text[256];
    jobject buddy = call_obj(env, aInstantMessage, "getBuddy", "()" SIG_BUDDY);
    read_sip(env, buddy, sip, sizeof sip);
    call_str(env, aInstantMessage, "getMessage", text, sizeof text);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = g.registered && b && b->type == BUDDY_ACCEPTED;
    if (ok)
        copy_str(b->last_out, sizeof b->last_out, text);     /* what the buddy receives */
    unlock();
    elog(env, "IM to %s %s", sip, ok ? "delivered" : "not delivered (not registered or not a buddy)");
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_setInstantMessageTyping(JNIEnv *env, jclass clazz, jobject aBuddy,
                                                                                           jobject aSession, jboolean baIsTyping)
{
    (void)clazz; (void)aSession;
    char sip[128];
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = g.registered && b && b->type == BUDDY_ACCEPTED;
    if (ok)
        b->sees_typing = baIsTyping ? 1 : 0;
    unlock();
    if (ok)
        elog(env, "%s sees us %s", sip, baIsTyping ? "typing" : "not typing");
    return ok ? JNI_TRUE : JNI_FALSE;
}
