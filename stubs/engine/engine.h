/*
 * Stand-in for the missing UniphoneEngine native library (libUniphoneEngine.so).
 * It is not the real VoIP/RCS engine: it keeps a small model of registration, calls and buddies,
 * built only from what Java tells it (natives, Csettings getters) and from the test peer
 * (com.ixsarix.uniphone.stubs.EnginePeer), and reports through the app's Java callbacks.
 *
 * engine.h: state and helpers shared by the engine_*.c files.
 */
#ifndef UNIPHONE_ENGINE_STANDIN_H
#define UNIPHONE_ENGINE_STANDIN_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <time.h>

/* The javac -h headers, when the build has written them, check every prototype below them. */
#if defined(__has_include)
#if __has_include("com_ixsarix_uniphone_jni_Cphone.h")
#include "com_ixsarix_uniphone_jni_Cphone.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_CrcsManager.h")
#include "com_ixsarix_uniphone_jni_CrcsManager.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_CcellPhone.h")
#include "com_ixsarix_uniphone_jni_CcellPhone.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_ChandoverManager.h")
#include "com_ixsarix_uniphone_jni_ChandoverManager.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_ChandoverTrigger.h")
#include "com_ixsarix_uniphone_jni_ChandoverTrigger.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_CnetworkManager.h")
#include "com_ixsarix_uniphone_jni_CnetworkManager.h"
#endif
#if __has_include("com_ixsarix_uniphone_wizard_provisioning_ProvisioningWizard.h")
#include "com_ixsarix_uniphone_wizard_provisioning_ProvisioningWizard.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_CuniPhoneLog.h")
#include "com_ixsarix_uniphone_jni_CuniPhoneLog.h"
#endif
#if __has_include("com_ixsarix_uniphone_jni_CcallInfoManager.h")
#include "com_ixsarix_uniphone_jni_CcallInfoManager.h"
#endif
#if __has_include("com_ixsarix_uniphone_stubs_EnginePeer.h")
#include "com_ixsarix_uniphone_stubs_EnginePeer.h"
#endif
#endif

/* Only the JNI entry points (JNIEXPORT) leave the library; the helpers below stay internal. */
#pragma GCC visibility push(hidden)

/* ---- Java classes the engine calls (global refs, resolved in Cphone.phoneInitialize) ---- */
enum {
    C_PHONEVIEW, C_SETTINGS, C_RCS, C_CALLLOG, C_CONTACTS, C_CELL, C_SPEAKER, C_RPN, C_PROV,
    C_CALLID, C_CALLINFO, C_LOGITEM, C_RTCP, C_RSSI, C_CELLSIGNAL, C_CELLCALLID,
    C_BUDDY, C_BUDDYINFO, C_PRESENCE, C_BUDDYVECTOR, C_CHAT, C_CHATID, C_IM, C_NETWORK,
    C_COUNT
};

/* CphoneView.PHONE_RES_* (failures are INT_MIN + offset) */
#define RES_BASE ((jint)0x80000000)
#define PHONE_RES_FAILED                   (RES_BASE + 0)
#define PHONE_RES_BAD_NETWORK              (RES_BASE + 1)
#define PHONE_RES_BAD_VOIP_SETTINGS        (RES_BASE + 2)
#define PHONE_RES_BUSY                     (RES_BASE + 4)
#define PHONE_RES_NO_SIP_PROXY             (RES_BASE + 11)
#define PHONE_RES_REGISTRATION_NOT_ALLOWED (RES_BASE + 16)
#define PHONE_RES_DIAL_WITHOUT_REGISTRATION_NOT_ALLOWED (RES_BASE + 17)
#define PHONE_RES_UNREGISTERED             5

/* ---- the call table ---- */
enum { CALL_FREE, CALL_DIALING, CALL_RINGING, CALL_ACTIVE, CALL_HELD, CALL_INCOMING };
#define MAX_CALLS 3            /* active + held + one waiting incoming call */

typedef struct {
    int  id;
    int  state;                /* CALL_* */
    int  outgoing;
    int  is_cell;              /* the mirrored cellular call (engine.cell) */
    long start;                /* seconds: call created (dialled / arrived) */
    long answered;             /* seconds: call connected, 0 if never */
    long held_seq;             /* order of holding, newest first when reporting */
    char number[64];
    char name[128];
    char name_type[32];
    char ringtone[256];
    char dtmf[64];             /* digits sent on this call (what the far end heard) */
    int  beeps;                /* network-quality beeps played into this call */
} call_t;

struct engine {
    int  ready;                /* between phoneInitialize and phoneUninitialize */
    int  voip_enabled;         /* enableVoip(true, ..) / loginVoip */
    int  login;                /* registration wanted (enableVoip's bForce, loginVoip) */
    int  registered;           /* what isVoipPhoneReady answers */
    int  network_up;           /* CnetworkManager.onNetworkConnect */
    char ssid[64];             /* CnetworkManager.onSsid: the Wi-Fi network, "" when none */
    int  cell_ready;           /* CcellPhone.onCellPhoneLineState */
    char acct_proxy[256];      /* the SIP account of the last registration */
    char acct_user[128];
    call_t calls[MAX_CALLS];
    call_t cell;               /* the cellular call Java reports, if any */
    int  next_call_id;
    long seq;
    int  transfer_mode;        /* blind-transfer input open (setCallTransfer(true)) */
    int  in_audio;             /* CspeakerRouter.setAudioInCall done */
    int  mic_muted, speaker_on, volume;
    int  missed;               /* CcallInfoManager counter */
    int  rpn_running;          /* an RPN validation worker is waiting for the code */
    char rpn_code[64];         /* the last validation code the app returned (EnginePeer.lastRpnCode) */
};

extern struct engine g;        /* guarded by g_lock; never hold it across a Java call */
void lock(void);
void unlock(void);
int  locked_int(const int *field);              /* one field of g, read under the lock */
int  engine_ready(void);                        /* g.ready, read under the lock */

/* ---- JNI helpers (engine_core.c) ---- */
extern JavaVM *g_vm;
jclass cls(int c);
int  cache_classes(JNIEnv *env);
int  caught(JNIEnv *env);                   /* describe + clear a pending exception */
void up_void(JNIEnv *env, int c, const char *name, const char *sig, ...);
jboolean up_bool(JNIEnv *env, jboolean dflt, int c, const char *name, const char *sig, ...);
jint up_int(JNIEnv *env, jint dflt, int c, const char *name, const char *sig, ...);
jobject up_obj(JNIEnv *env, int c, const char *name, const char *sig, ...);
void up_str(JNIEnv *env, int c, const char *name, char *buf, size_t n);   /* static ()String */
jobject new_obj(JNIEnv *env, int c, const char *sig, ...);
jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig);
void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...);
jint call_int(JNIEnv *env, jobject o, const char *name);                  /* ()I */
jboolean call_bool(JNIEnv *env, jobject o, const char *name);             /* ()Z */
void call_str(JNIEnv *env, jobject o, const char *name, char *buf, size_t n);
void field_str(JNIEnv *env, jobject o, const char *field, char *buf, size_t n);
void get_str(JNIEnv *env, jstring s, char *buf, size_t n);                /* null -> "" */
jstring new_str(JNIEnv *env, const char *s);
void copy_str(char *dst, size_t n, const char *src);
void elog(JNIEnv *env, const char *fmt, ...);   /* the engine's own logcat line */
void cache_log_class(JNIEnv *env);
JNIEnv *worker_attach(void);
void worker_detach(void);
int  run_worker(void *(*fn)(void *), void *arg);

/* ---- calls (engine_calls.c) ---- */
#define SIG_STR   "Ljava/lang/String;"
#define SIG_ID    "Lcom/ixsarix/uniphone/wrappers/CcallId;"
#define SIG_INFO  "Lcom/ixsarix/uniphone/wrappers/CcallInfo;"
enum { IDLE_STATUS, IDLE_CALLS };
long now(void);                                 /* seconds */
void post_state(JNIEnv *env, int idle_kind);   /* report the current state */
int  read_call_id(JNIEnv *env, jobject callId, int *is_cell);   /* 0 for "no call" */
/* with g_lock held: */
int  calls_count(void);                         /* VoIP calls in the table */
void calls_reset(void);
call_t *find_call(int id);
call_t *find_state(int state);
void hold_active_calls(void);
int  connect_call(call_t *c);                   /* 1 if the audio route must be opened */
/* without g_lock: */
jobject make_id(JNIEnv *env, const call_t *c);  /* new CcallId() for a free slot */
jobject make_info(JNIEnv *env, const call_t *c);
void start_ringing(JNIEnv *env);
void stop_ringing(JNIEnv *env, const call_t *c);
void report_failed(JNIEnv *env, const call_t *c, jint result, jint details);
void report_transferring(JNIEnv *env, const call_t *c, const char *target, const call_t *held);
int  finish_call(JNIEnv *env, int id, int by_remote);   /* 0 if there is no such call */

/* ---- registration (engine_phone.c) ---- */
void register_now(JNIEnv *env, int report_failure);

/* ---- RCS (engine_buddies.c, engine_rcs.c) ---- */
enum { BUDDY_ACCEPTED = 0, BUDDY_BLOCKED = 1, BUDDY_INVITED = 2, BUDDY_PENDING = 3 };  /* Cbuddy.BUDDY_TYPE_* */
enum { PRESENCE_OFFLINE = 1, PRESENCE_ONLINE = 2, PRESENCE_MAX = 6 };                 /* PresenceHandler */
#define MAX_BUDDIES 32
#define MAX_CHATS   16
#define SIG_BUDDY "Lcom/ixsarix/uniphone/wrappers/Cbuddy;"
#define SIG_CHAT  "Lcom/ixsarix/uniphone/wrappers/CchatSession;"

typedef struct {
    int  used, type, status;
    int  sees_typing;              /* the buddy sees us typing (setInstantMessageTyping) */
    char sip[128], user[128], display[128], note[128];
    char last_out[256];            /* the last message the app sent to this buddy */
} buddy_t;

typedef struct { int id; char sip[128]; } chat_t;    /* id 0 = free */

struct rcs_state {
    buddy_t buddies[MAX_BUDDIES];
    chat_t  chats[MAX_CHATS];
    int     next_chat_id;
    int     own_status;            /* -1: not chosen yet, follows registration */
    char    own_note[128], own_link[256], own_group[128], own_group_id[64];
};
extern struct rcs_state rcs;      /* guarded by g_lock */

/* with g_lock held: */
void rcs_reset(void);
buddy_t *find_buddy(const char *sip);
void init_buddy(buddy_t *b, const char *sip, int type);
buddy_t *get_buddy(const char *sip, int type);   /* added with `type` if unknown */
int  chat_with(const char *sip);                  /* open (or new) session id, 0 if full */
int  close_chat(int id, const char *sip);
/* without g_lock: */
void read_sip(JNIEnv *env, jobject buddy, char *sip, size_t n);
jobject make_buddy(JNIEnv *env, const buddy_t *b);
jobject make_chat(JNIEnv *env, int id);
void report_buddy(JNIEnv *env, const char *method, const buddy_t *b, int with_result, int result);
jboolean report_list(JNIEnv *env, int type);     /* onGetBuddies(type, list, 0) */

#pragma GCC visibility pop

#endif
