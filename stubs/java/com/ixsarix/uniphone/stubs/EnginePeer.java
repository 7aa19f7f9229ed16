package com.ixsarix.uniphone.stubs;

/**
 * Stand-in for the missing UniphoneEngine: the "other side" of the stand-in engine library.
 *
 * Everything a remote party or the network would do enters here: a call arriving, the far end
 * answering or hanging up, RTCP reports, instant messages, buddy invitations and presence, and an
 * RPN validation request. Each method is a native of the same library (libUniphoneEngine), which
 * updates its state and reports to the app through the usual CphoneView / CrcsManager /
 * CrpnManager callbacks. Nothing happens on a timer: only these calls move the far end.
 *
 * No app code calls this class; tests and the start command do. The engine must have been started
 * (UniPhoneService.onCreate -> Cphone.phoneInitialize) before any of these does anything.
 */
public final class EnginePeer {

    static {
        // Same library, same class loader as UniPhoneService: a second load is a no-op.
        System.loadLibrary("UniphoneEngine");
    }

    private EnginePeer() {
    }

    // ---- calls -------------------------------------------------------------------------------

    /**
     * A VoIP call from {@code number} arrives (setCallIncoming + startIncomingRinging).
     * @return the new call id, or -1 if the engine cannot take it (not registered, lines full).
     */
    public static native int incomingCall(String number);

    /** The far end answers our outgoing call {@code callId} (setCallActive). False if no such call rings. */
    public static native boolean remoteAnswer(int callId);

    /**
     * The far end hangs up call {@code callId}. An unanswered incoming call becomes a missed call,
     * an unanswered outgoing call is reported as busy (setCallFailed). False if there is no such call.
     */
    public static native boolean remoteHangup(int callId);

    /** An RTCP report for call {@code callId} (setMediaRtcpStats). Jitter in microseconds. */
    public static native boolean rtcpStats(int callId, int rxJitterMax, int rxPackets, int rxLostPackets,
            int txJitterMax, int txPackets, int txLostPackets);

    /** State of call {@code callId} as the engine holds it: 0 none, 1 dialing, 2 ringing, 3 active, 4 held, 5 incoming. */
    public static native int callState(int callId);

    /** The DTMF digits the far end of call {@code callId} has received so far ("" if none). */
    public static native String dtmfReceived(int callId);

    /** How many network-quality beeps (Cphone.playNotificationSound) call {@code callId} has had. */
    public static native int notificationSounds(int callId);

    /**
     * The registrar refuses our registration with SIP status {@code sipStatus} (401, 404, 606...): the
     * engine drops the registration and reports it (setVoipRegistrationFailed with bad VoIP settings
     * and that status, then the new state). False if the account is not registered.
     */
    public static native boolean registrarRefuses(int sipStatus);

    // ---- network -------------------------------------------------------------------------------

    /** The Wi-Fi network the app last reported to the engine (onSsid), "" when not on Wi-Fi. */
    public static native String wifiNetwork();

    // ---- RCS -----------------------------------------------------------------------------------

    /** An instant message from {@code sipAddress} arrives (onInstantMessage). @return the chat session id, or -1. */
    public static native int incomingMessage(String sipAddress, String text);

    /** {@code sipAddress} invites us to be buddies (onBuddyInvite). */
    public static native boolean buddyInvites(String sipAddress, String displayName);

    /** {@code sipAddress} accepts the invitation we sent (onInviteAccepted + onBuddyPresence). */
    public static native boolean buddyAccepts(String sipAddress);

    /** A buddy publishes presence: status 0..6 as in PresenceHandler, note text (onBuddyPresence). */
    public static native boolean buddyPresence(String sipAddress, int status, String note);

    /** A buddy starts or stops typing to us (onInstantMessageTyping). */
    public static native boolean buddyTyping(String sipAddress, boolean typing);

    /** The last instant message the app sent to {@code sipAddress} ("" if none). */
    public static native String lastMessageTo(String sipAddress);

    /** Whether {@code sipAddress} is shown that we are typing (the last setInstantMessageTyping to it). */
    public static native boolean seesUsTyping(String sipAddress);

    /** The engine's list type for {@code sipAddress}: Cbuddy.BUDDY_TYPE_* (0 accepted, 1 blocked, 2 invited, 3 pending), or -1 if unknown. */
    public static native int buddyType(String sipAddress);

    // ---- RPN -----------------------------------------------------------------------------------

    /**
     * The network asks for RPN validation. On a worker thread the engine asks
     * CrpnManager.getValidationCode() (which may block until the user answers) and then, whatever
     * the code, reports CrpnManager.validationFailed(): the stand-in has no RPN server.
     * @return false if a validation is already running.
     */
    public static native boolean requestRpnValidation();

    /** The last validation code the app returned to the engine ("" if none since the engine started). */
    public static native String lastRpnCode();
}
