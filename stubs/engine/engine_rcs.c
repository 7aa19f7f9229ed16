/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_rcs.c: RCS buddies, presence and chat sessions: the jni.CrcsManager natives and the
 * EnginePeer natives through which a test plays a buddy (invites, accepts, presence, typing,
 * instant messages). Answers go through the CrcsManager.on* callbacks of engine-interface.md §4.
 * Buddy list types are Cbuddy.BUDDY_TYPE_*: the INVITED ones we asked, the PENDING ones asked us.
 */
#include "engine.h"

#include <string.h>

enum { BUDDY_ACCEPTED = 0, BUDDY_BLOCKED = 1, BUDDY_INVITED = 2, BUDDY_PENDING = 3 };
enum { PRESENCE_OFFLINE = 1, PRESENCE_ONLINE = 2, PRESENCE_MAX = 6 };
#define MAX_BUDDIES 32
#define MAX_CHATS   16

#define SIG_BUDDY "Lcom/ixsarix/uniphone/wrappers/Cbuddy;"
#define SIG_CHAT  "Lcom/ixsarix/uniphone/wrappers/CchatSession;"
#define SIG_STR   "Ljava/lang/String;"

typedef struct {
    int  used, type, status;
    char sip[128], user[128], display[128], note[128];
    char last_out[256];            /* the last message the app sent to this buddy */
} buddy_t;

typedef struct { int id; char sip[128]; } chat_t;    /* id 0 = free */

/* All guarded by g_lock, like the rest of the engine state. */
static buddy_t buddies[MAX_BUDDIES];
static chat_t chats[MAX_CHATS];
static int next_chat_id;
static int own_status;             /* -1: not chosen yet, follows registration */
static char own_note[128], own_link[256], own_group[128], own_group_id[64];

void rcs_reset(void)
{
    memset(buddies, 0, sizeof buddies);
    memset(chats, 0, sizeof chats);
    next_chat_id = 1;
    own_status = -1;
    own_note[0] = own_link[0] = own_group[0] = own_group_id[0] = '\0';
}

/* ---- table helpers (g_lock held) ------------------------------------------------------------ */

static buddy_t *find_buddy(const char *sip)
{
    for (int i = 0; i < MAX_BUDDIES; i++)
        if (buddies[i].used && strcmp(buddies[i].sip, sip) == 0)
            return &buddies[i];
    return NULL;
}

/* A buddy record for an address not in the list: offline, user name taken from the address. */
static void init_buddy(buddy_t *b, const char *sip, int type)
{
    memset(b, 0, sizeof *b);
    b->used = 1;
    b->type = type;
    b->status = PRESENCE_OFFLINE;
    copy_str(b->sip, sizeof b->sip, sip);
    copy_str(b->user, sizeof b->user, strncmp(sip, "sip:", 4) == 0 ? sip + 4 : sip);
    char *at = strchr(b->user, '@');
    if (at)
        *at = '\0';
}

/* The buddy with this address, added with list type `type` if unknown; NULL if the list is full. */
static buddy_t *get_buddy(const char *sip, int type)
{
    buddy_t *b = find_buddy(sip);
    for (int i = 0; i < MAX_BUDDIES && !b && sip[0]; i++)
        if (!buddies[i].used) {
            b = &buddies[i];
            init_buddy(b, sip, type);
        }
    return b;
}

/* The chat session with this buddy, opened if there is none; 0 if the table is full. */
static int chat_with(const char *sip)
{
    for (int i = 0; i < MAX_CHATS; i++)
        if (chats[i].id && strcmp(chats[i].sip, sip) == 0)
            return chats[i].id;
    for (int i = 0; i < MAX_CHATS; i++)
        if (!chats[i].id) {
            chats[i].id = next_chat_id++;
            copy_str(chats[i].sip, sizeof chats[i].sip, sip);
            return chats[i].id;
        }
    return 0;
}

static int close_chat(int id, const char *sip)       /* sip NULL: any buddy */
{
    for (int i = 0; i < MAX_CHATS; i++)
        if (chats[i].id && chats[i].id == id && (!sip || strcmp(chats[i].sip, sip) == 0)) {
            memset(&chats[i], 0, sizeof chats[i]);
            return 1;
        }
    return 0;
}

/* ---- Java objects --------------------------------------------------------------------------- */

static void read_sip(JNIEnv *env, jobject buddy, char *sip, size_t n)
{
    call_str(env, buddy, "getSipAddress", sip, n);
}

static jobject make_buddy(JNIEnv *env, const buddy_t *b)
{
    jobject info = new_obj(env, C_BUDDYINFO, "(" SIG_STR SIG_STR SIG_STR ")V",
                           new_str(env, ""), new_str(env, ""), new_str(env, ""));
    jobject presence = new_obj(env, C_PRESENCE, "(" SIG_STR "I)V", new_str(env, b->note), b->status);
    return new_obj(env, C_BUDDY, "(" SIG_STR SIG_STR SIG_STR "Lcom/ixsarix/uniphone/wrappers/CbuddyInfo;"
                   "Lcom/ixsarix/uniphone/wrappers/CbuddyPresence;)V",
                   new_str(env, b->sip), new_str(env, b->user), new_str(env, b->display), info, presence);
}

static jobject make_chat(JNIEnv *env, int id)
{
    return new_obj(env, C_CHAT, "(Lcom/ixsarix/uniphone/wrappers/CchatSessionId;)V",
                   new_obj(env, C_CHATID, "(I)V", id));
}

/* CrcsManager.<method>(Cbuddy) or, with a result, <method>(Cbuddy, int). */
static void report(JNIEnv *env, const char *method, const buddy_t *b, int with_result, int result)
{
    if ((*env)->PushLocalFrame(env, 16) < 0)
        return;
    if (with_result)
        up_bool(env, JNI_FALSE, C_RCS, method, "(" SIG_BUDDY "I)Z", make_buddy(env, b), result);
    else
        up_bool(env, JNI_FALSE, C_RCS, method, "(" SIG_BUDDY ")Z", make_buddy(env, b));
    (*env)->PopLocalFrame(env, NULL);
}

static jboolean report_list(JNIEnv *env, int type)
{
    buddy_t list[MAX_BUDDIES];
    int n = 0;
    lock();
    for (int i = 0; i < MAX_BUDDIES; i++)
        if (buddies[i].used && buddies[i].type == type)
            list[n++] = buddies[i];
    unlock();
    if ((*env)->PushLocalFrame(env, 8 + 8 * n) < 0)
        return JNI_FALSE;
    jobject vector = new_obj(env, C_BUDDYVECTOR, "()V");
    for (int i = 0; i < n && vector; i++)
        call_void(env, vector, "addBuddy", "(" SIG_BUDDY ")V", make_buddy(env, &list[i]));
    if (vector)
        up_bool(env, JNI_FALSE, C_RCS, "onGetBuddies", "(ILcom/ixsarix/uniphone/wrappers/CbuddyVector;I)Z",
                type, vector, 0);
    (*env)->PopLocalFrame(env, NULL);
    return vector ? JNI_TRUE : JNI_FALSE;
}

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
    report(env, "onBuddyInvited", &copy, 1, refused ? -1 : 0);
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
        report(env, "onInviteAccepted", &copy, 0, 0);
        report(env, "onBuddyPresence", &copy, 0, 0);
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
        report(env, "onBuddyBlocked", &copy, 1, 0);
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
            if (chats[i].id && strcmp(chats[i].sip, copy.sip) == 0)
                memset(&chats[i], 0, sizeof chats[i]);
    }
    unlock();
    report(env, "onBuddyRevoked", &copy, 1, b ? 0 : -1);
    return b ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getBuddyInfo(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    char sip[128];
    buddy_t copy;
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    if (b)
        copy = *b;
    unlock();
    if (b)
        report(env, "onBuddyInfo", &copy, 0, 0);
    return b ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getBuddyPresence(JNIEnv *env, jclass clazz, jobject aBuddy)
{
    (void)clazz;
    char sip[128];
    buddy_t copy;
    read_sip(env, aBuddy, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = b && b->type == BUDDY_ACCEPTED;
    if (ok)
        copy = *b;
    unlock();
    if (ok)
        report(env, "onBuddyPresence", &copy, 0, 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getOwnInfo(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    char link[256], group[128], group_id[64];
    lock();
    copy_str(link, sizeof link, own_link);
    copy_str(group, sizeof group, own_group);
    copy_str(group_id, sizeof group_id, own_group_id);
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
    copy_str(own_link, sizeof own_link, link);
    copy_str(own_group, sizeof own_group, group);
    copy_str(own_group_id, sizeof own_group_id, group_id);
    unlock();
    return aBuddyInfo ? JNI_TRUE : JNI_FALSE;
}

/* Own presence: what the user chose, or (before any choice) online while registered. Never null. */
JNIEXPORT jobject JNICALL Java_com_ixsarix_uniphone_jni_CrcsManager_getOwnPresence(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    char note[128];
    lock();
    int status = own_status >= 0 ? own_status : g.registered ? PRESENCE_ONLINE : PRESENCE_OFFLINE;
    copy_str(note, sizeof note, own_note);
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
    own_status = status;
    copy_str(own_note, sizeof own_note, note);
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
    unlock();
    if (ok)
        elog(env, "%s sees us %s", sip, baIsTyping ? "typing" : "not typing");
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- EnginePeer: what a buddy does ------------------------------------------------------------ */

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_incomingMessage(JNIEnv *env, jclass clazz, jstring sipAddress,
                                                                                jstring text)
{
    (void)clazz;
    char sip[128];
    buddy_t from;
    get_str(env, sipAddress, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int id = g.ready && g.registered && sip[0] && !(b && b->type == BUDDY_BLOCKED) ? chat_with(sip) : 0;
    if (b)
        from = *b;
    else
        init_buddy(&from, sip, -1);         /* a stranger: shown by address, not added to the list */
    unlock();
    if (!id || (*env)->PushLocalFrame(env, 16) < 0)
        return -1;
    jobject im = new_obj(env, C_IM, "(" SIG_BUDDY SIG_CHAT SIG_STR "Z)V", make_buddy(env, &from),
                         make_chat(env, id), text ? text : new_str(env, ""), JNI_TRUE);
    up_bool(env, JNI_FALSE, C_RCS, "onInstantMessage", "(Lcom/ixsarix/uniphone/wrappers/CinstantMessage;)Z", im);
    (*env)->PopLocalFrame(env, NULL);
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_buddyInvites(JNIEnv *env, jclass clazz, jstring sipAddress,
                                                                                 jstring displayName)
{
    (void)clazz;
    char sip[128], display[128];
    buddy_t copy;
    get_str(env, sipAddress, sip, sizeof sip);
    get_str(env, displayName, display, sizeof display);
    lock();
    buddy_t *b = find_buddy(sip);
    int refused = !g.ready || !g.registered || !sip[0] || (b && (b->type == BUDDY_ACCEPTED || b->type == BUDDY_BLOCKED))
                  || !(b = get_buddy(sip, BUDDY_PENDING));
    int mutual = !refused && b->type == BUDDY_INVITED;   /* we had invited them already */
    if (!refused) {
        b->type = mutual ? BUDDY_ACCEPTED : BUDDY_PENDING;
        if (display[0])
            copy_str(b->display, sizeof b->display, display);
        copy = *b;
    }
    unlock();
    if (refused)
        return JNI_FALSE;
    report(env, mutual ? "onInviteAccepted" : "onBuddyInvite", &copy, 0, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_buddyAccepts(JNIEnv *env, jclass clazz, jstring sipAddress)
{
    (void)clazz;
    char sip[128];
    buddy_t copy;
    get_str(env, sipAddress, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = g.ready && g.registered && b && b->type == BUDDY_INVITED;
    if (ok) {
        b->type = BUDDY_ACCEPTED;
        copy = *b;
    }
    unlock();
    if (!ok)
        return JNI_FALSE;
    report(env, "onInviteAccepted", &copy, 0, 0);
    report(env, "onBuddyPresence", &copy, 0, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_buddyPresence(JNIEnv *env, jclass clazz, jstring sipAddress,
                                                                                  jint status, jstring note)
{
    (void)clazz;
    char sip[128], text[128];
    buddy_t copy;
    get_str(env, sipAddress, sip, sizeof sip);
    get_str(env, note, text, sizeof text);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = g.ready && b && b->type == BUDDY_ACCEPTED && status >= 0 && status <= PRESENCE_MAX;
    if (ok) {
        b->status = status;
        copy_str(b->note, sizeof b->note, text);
        copy = *b;
    }
    unlock();
    if (ok)
        report(env, "onBuddyPresence", &copy, 0, 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_buddyTyping(JNIEnv *env, jclass clazz, jstring sipAddress,
                                                                                jboolean typing)
{
    (void)clazz;
    char sip[128];
    buddy_t copy;
    get_str(env, sipAddress, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int ok = g.ready && g.registered && b && b->type == BUDDY_ACCEPTED;
    int id = ok ? chat_with(sip) : 0;
    if (ok)
        copy = *b;
    unlock();
    if (!ok || (*env)->PushLocalFrame(env, 16) < 0)
        return JNI_FALSE;
    up_bool(env, JNI_FALSE, C_RCS, "onInstantMessageTyping", "(" SIG_BUDDY SIG_CHAT "Z)Z",
            make_buddy(env, &copy), make_chat(env, id), typing);
    (*env)->PopLocalFrame(env, NULL);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_lastMessageTo(JNIEnv *env, jclass clazz, jstring sipAddress)
{
    (void)clazz;
    char sip[128], text[256] = "";
    get_str(env, sipAddress, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    if (b)
        copy_str(text, sizeof text, b->last_out);
    unlock();
    return new_str(env, text);
}

JNIEXPORT jint JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_buddyType(JNIEnv *env, jclass clazz, jstring sipAddress)
{
    (void)clazz;
    char sip[128];
    get_str(env, sipAddress, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int type = b ? b->type : -1;
    unlock();
    return type;
}
