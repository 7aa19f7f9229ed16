/*
 * Stand-in for the missing UniphoneEngine native library (not the real engine).
 * engine_buddies.c: the RCS state (buddy list, chat sessions, own presence and info), its helpers
 * and the EnginePeer natives through which a test plays a buddy: invitations, acceptance,
 * presence, typing and incoming instant messages (CrcsManager.on* callbacks).
 * Buddy list types are Cbuddy.BUDDY_TYPE_*: the INVITED ones we asked, the PENDING ones asked us.
 */
#include "engine.h"

#include <string.h>

struct rcs_state rcs;              /* guarded by g_lock, like the rest of the engine state */

void rcs_reset(void)
{
    memset(rcs.buddies, 0, sizeof rcs.buddies);
    memset(rcs.chats, 0, sizeof rcs.chats);
    rcs.next_chat_id = 1;
    rcs.own_status = -1;
    rcs.own_note[0] = rcs.own_link[0] = rcs.own_group[0] = rcs.own_group_id[0] = '\0';
}

/* ---- table helpers (g_lock held) ------------------------------------------------------------ */

buddy_t *find_buddy(const char *sip)
{
    for (int i = 0; i < MAX_BUDDIES; i++)
        if (rcs.buddies[i].used && strcmp(rcs.buddies[i].sip, sip) == 0)
            return &rcs.buddies[i];
    return NULL;
}

/* A buddy record for an address not in the list: offline, user name taken from the address. */
void init_buddy(buddy_t *b, const char *sip, int type)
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
buddy_t *get_buddy(const char *sip, int type)
{
    buddy_t *b = find_buddy(sip);
    for (int i = 0; i < MAX_BUDDIES && !b && sip[0]; i++)
        if (!rcs.buddies[i].used) {
            b = &rcs.buddies[i];
            init_buddy(b, sip, type);
        }
    return b;
}

/* The chat session with this buddy, opened if there is none; 0 if the table is full. */
int chat_with(const char *sip)
{
    for (int i = 0; i < MAX_CHATS; i++)
        if (rcs.chats[i].id && strcmp(rcs.chats[i].sip, sip) == 0)
            return rcs.chats[i].id;
    for (int i = 0; i < MAX_CHATS; i++)
        if (!rcs.chats[i].id) {
            rcs.chats[i].id = rcs.next_chat_id++;
            copy_str(rcs.chats[i].sip, sizeof rcs.chats[i].sip, sip);
            return rcs.chats[i].id;
        }
    return 0;
}

int close_chat(int id, const char *sip)       /* sip NULL: any buddy */
{
    for (int i = 0; i < MAX_CHATS; i++)
        if (rcs.chats[i].id && rcs.chats[i].id == id && (!sip || strcmp(rcs.chats[i].sip, sip) == 0)) {
            memset(&rcs.chats[i], 0, sizeof rcs.chats[i]);
            return 1;
        }
    return 0;
}

/* ---- Java objects --------------------------------------------------------------------------- */

void read_sip(JNIEnv *env, jobject buddy, char *sip, size_t n)
{
    call_str(env, buddy, "getSipAddress", sip, n);
}

jobject make_buddy(JNIEnv *env, const buddy_t *b)
{
    jobject info = new_obj(env, C_BUDDYINFO, "(" SIG_STR SIG_STR SIG_STR ")V",
                           new_str(env, ""), new_str(env, ""), new_str(env, ""));
    jobject presence = new_obj(env, C_PRESENCE, "(" SIG_STR "I)V", new_str(env, b->note), b->status);
    return new_obj(env, C_BUDDY, "(" SIG_STR SIG_STR SIG_STR "Lcom/ixsarix/uniphone/wrappers/CbuddyInfo;"
                   "Lcom/ixsarix/uniphone/wrappers/CbuddyPresence;)V",
                   new_str(env, b->sip), new_str(env, b->user), new_str(env, b->display), info, presence);
}

jobject make_chat(JNIEnv *env, int id)
{
    return new_obj(env, C_CHAT, "(Lcom/ixsarix/uniphone/wrappers/CchatSessionId;)V",
                   new_obj(env, C_CHATID, "(I)V", id));
}

/* CrcsManager.<method>(Cbuddy) or, with a result, <method>(Cbuddy, int). */
void report_buddy(JNIEnv *env, const char *method, const buddy_t *b, int with_result, int result)
{
    if ((*env)->PushLocalFrame(env, 16) < 0)
        return;
    if (with_result)
        up_bool(env, JNI_FALSE, C_RCS, method, "(" SIG_BUDDY "I)Z", make_buddy(env, b), result);
    else
        up_bool(env, JNI_FALSE, C_RCS, method, "(" SIG_BUDDY ")Z", make_buddy(env, b));
    (*env)->PopLocalFrame(env, NULL);
}

jboolean report_list(JNIEnv *env, int type)
{
    buddy_t list[MAX_BUDDIES];
    int n = 0;
    lock();
    for (int i = 0; i < MAX_BUDDIES; i++)
        if (rcs.buddies[i].used && rcs.buddies[i].type == type)
            list[n++] = rcs.buddies[i];
    unlock();
    if ((*env)->PushLocalFrame(env, 16 + 16 * n) < 0)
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
    report_buddy(env, mutual ? "onInviteAccepted" : "onBuddyInvite", &copy, 0, 0);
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
    report_buddy(env, "onInviteAccepted", &copy, 0, 0);
    report_buddy(env, "onBuddyPresence", &copy, 0, 0);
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
        report_buddy(env, "onBuddyPresence", &copy, 0, 0);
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

JNIEXPORT jboolean JNICALL Java_com_ixsarix_uniphone_stubs_EnginePeer_seesUsTyping(JNIEnv *env, jclass clazz, jstring sipAddress)
{
    (void)clazz;
    char sip[128];
    get_str(env, sipAddress, sip, sizeof sip);
    lock();
    buddy_t *b = find_buddy(sip);
    int typing = b && b->sees_typing;
    unlock();
    return typing ? JNI_TRUE : JNI_FALSE;
}
