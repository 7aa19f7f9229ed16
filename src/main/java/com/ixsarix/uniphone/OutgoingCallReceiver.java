/*
 * Catches the ordered ACTION_NEW_OUTGOING_CALL broadcast and redials the number through
 * Cphone.dialCall, over VoIP or over the cell network, cancelling the system call. The constructor
 * registers the receiver at once with a high priority, and a flag makes repeated register or
 * unregister calls harmless. onReceive lets a one-time exempted number, emergency numbers and USSD
 * codes pass untouched. For any other number it decides from the dual-mode feature and the VoIP
 * preference whether to take over. dontInterceptNextCallToNumber exempts the next call to a single
 * number.
 */
package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.wrappers.Contact;

public class OutgoingCallReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "OutgoingCallReceiver";

    /**
     * Read only for logging; the number that is acted on comes from the broadcast's result data.
     */
    private static final String OUTGOING_CALL_INTENT_ORIGINAL_URI_EXTRA = "android.phone.extra.ORIGINAL_URI";
    /**
     * Receivers with a higher priority get an ordered broadcast earlier, so this receiver can
     * cancel the call before lower-priority ones see it.
     */
    private static final int    OUTGOING_CALL_INTENT_PRIORITY           = 999;

    private Context m_Context = null;
    private boolean m_bIsRegistered = false;
    /**
     * One-shot exemption compared against each dialled number; empty means none, and it is cleared
     * after the first match.
     */
    private String m_sDontInterceptNextCallToNumber = "";

    public OutgoingCallReceiver(Context aContext)
    {
        m_Context = aContext;
        registerReceiver();
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        if (aIntent != null && aIntent.getAction() != null)
        {
            String sAction = aIntent.getAction();
            // Result data holds the number as left by earlier receivers of the ordered broadcast;
            // when it is null nothing is done.
            String sNumber = getResultData();
            String sFullNumber = aIntent.getStringExtra(OUTGOING_CALL_INTENT_ORIGINAL_URI_EXTRA);
            UniPhoneLog.d(LOG_TAG, "action=" + sAction + " number=" + sNumber + " full number=" + sFullNumber + " dont intercept next call to number="
                    + m_sDontInterceptNextCallToNumber);

            if (sNumber != null)
            {
                if (sAction.equals(Intent.ACTION_NEW_OUTGOING_CALL))
                {
                    // Exact, case-insensitive match; clearing it afterwards means a second call to
                    // the same number is intercepted again.
                    if (m_sDontInterceptNextCallToNumber.equalsIgnoreCase(sNumber))
                    {
                        UniPhoneLog.d(LOG_TAG, "Don't intercept this call to: " + m_sDontInterceptNextCallToNumber);
                        m_sDontInterceptNextCallToNumber = "";
                    }
                    else if (Cphone.isSosNumber(sNumber))
                    {
                        UniPhoneLog.d(LOG_TAG, "Don't intercept emergency call");
                    }
                    else if (isUssdMessage(sNumber))
                    {
                        UniPhoneLog.d(LOG_TAG, "Don't intercept USSD message " + sNumber);
                    }
                    else
                    {
                        boolean bInterceptCall = true;
                        // Always true; it is passed negated to dial over VoIP instead of the cell
                        // network.
                        final boolean bUseCellPhone = true;
                        boolean bPreferVoip = isVoipPreferred(sNumber);

                        // In dual mode every remaining call is intercepted; otherwise only calls
                        // whose number prefers VoIP while the VoIP phone is ready are taken, and
                        // the rest go to the normal dialer.
                        if (!FeatureManager.isDualModeEnabled())
                        {
                            bInterceptCall = false;

                            // consider VoIP preffered calls also on virtual only solutions
                            if (Cphone.isVoipPhoneReady() && bPreferVoip)
                            {
                                UniPhoneLog.d(LOG_TAG, "VoIP is preferred");
                                bInterceptCall = true;
                            }
                        }

                        if (bInterceptCall)
                        {
                            String sName = "";
                            // The per-call query is only enabled when the query is not already
                            // applied to all calls, the cell phone is ready and the user setting
                            // is on.
                            if (!FeatureManager.isQueryDialingLineForAllCallsEnabled())
                            {
                                if (Cphone.isCellPhoneReady() && Csettings.isQueryDialingLineEnabled())
                                {
                                    UniPhoneLog.d(LOG_TAG, "Enable query if VoIP should be used");
                                    UniPhoneService.getInstance().enableQueryDialingLineForThisCall(true);
                                }
                            }

                            // The caller name stays empty when no contact matches the partial
                            // number.
                            Contact contact = ContactsLookup.getContactFromPartialNumber(sNumber);
                            if (contact != null)
                            {
                                sName = contact.getName();
                            }
                            UniPhoneLog.d(LOG_TAG, "Intercept call. num=" + sNumber);
                            if (bPreferVoip)
                            {
                                Cphone.dialCall(null, sNumber, sName, "", !bUseCellPhone);
                            }
                            else
                            {
                                Cphone.dialCall(null, sNumber, sName, "", bUseCellPhone);
                            }

                            // setResultData nullifies the shared resultData, cancels the broadcast
                            setResultData(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The number is stored without normalisation, so it must match the later result data exactly,
     * apart from letter case.
     */
    public void dontInterceptNextCallToNumber(String saNumber)
    {
        UniPhoneLog.d(LOG_TAG, "Don't intercept next call to number " + saNumber);
        m_sDontInterceptNextCallToNumber = saNumber;
    }

    /**
     * True only for a string of at least two characters that starts with "*" and ends with "#":
     * "*100#" and "*#" qualify, "#100#" and "*100" do not.
     */
    public boolean isUssdMessage(String saNumber)
    {
        UniPhoneLog.d(LOG_TAG, "isUssdMessage " + saNumber);
        boolean bResult = false;
        if (saNumber.length() > 1)
        {
            if (saNumber.startsWith("*") && saNumber.endsWith("#"))
            {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * The flag guards against unregistering twice, which would make Context.unregisterReceiver
     * throw.
     */
    public void unregisterReceiver()
    {
        if (m_bIsRegistered)
        {
            UniPhoneLog.d(LOG_TAG, "unregister outgoing call receiver.");
            m_Context.unregisterReceiver(this);
            m_bIsRegistered = false;
        }
    }

    /**
     * The flag keeps the receiver from being registered twice with the same context.
     */
    public void registerReceiver()
    {
        if (!m_bIsRegistered)
        {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);

            // high priority to make sure we handle this intent as fast as possible
            intentFilter.setPriority(OUTGOING_CALL_INTENT_PRIORITY);

            UniPhoneLog.d(LOG_TAG, "Register out going call Receiver");
            m_Context.registerReceiver(this, intentFilter);
            m_bIsRegistered = true;
        }
    }

    /**
     * A number must first qualify by isVoipPreferredForNumber; then VoIP is preferred in dual mode
     * without the call-intercept feature regardless of the user setting, and otherwise only when
     * the user has intercept enabled.
     */
    private boolean isVoipPreferred(String number)
    {
        UniPhoneLog.d(LOG_TAG, "isVoipPreferred " + number);

        boolean bResult = false;
        if (isVoipPreferredForNumber(number))
        {
            if (FeatureManager.isDualModeEnabled() && !FeatureManager.isCallInterceptEnabled())
            {
                bResult = true;
            }
            else if (Csettings.isInterceptEnabled())
            {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Based on {@link FeatureManager} we need to return from this method
     * <ul>
     * <li>1. Always {@code true} default value
     * <li>2. if customized, only check fixed stationary numbers
     * </ul>
     */
    private boolean isVoipPreferredForNumber(String number)
    {
        UniPhoneLog.d(LOG_TAG, "isVoipPreferredForNumber " + number);

        boolean bResult = true;

        // Only in the customized build is the preference narrowed to landline numbers; in every
        // other build each number qualifies.
        if (FeatureManager.isZonPhoneCustomized())
        {
            bResult = isZonLandlineNumber(number);
        }

        return bResult;
    }

    /**
     * Landline numbers will be in the following format:<br>
     * <ul>
     * <li>1. Country code followed by number +351... <i>(We need to remove country code)</i>
     * <li>2. Country code as prefix 00351... <i>(We need to remove country code)</i>
     * <li>3. No country code 21... <i>(No need to remove anything)</i>
     * </ul>
     * 
     * @param number a {@link String} with the number to check
     * @return TRUE if number corresponds to a landline number.Otherwise, FALSE.
     */
    private boolean isZonLandlineNumber(String number)
    {
        UniPhoneLog.d(LOG_TAG, "isZonLandlineNumber " + number);
        boolean bResult = false;

        // Only the +351 and 00351 prefixes are removed; e.g. "+351212345678" becomes "212345678"
        // and qualifies, while "00351912345678" becomes "912345678" and does not, and other
        // international numbers keep their "+" or "00" and are rejected.
        if (number.startsWith("+351"))
        {
            number = number.substring(4);
        }
        else if (number.startsWith("00351"))
        {
            number = number.substring(5);
        }

        if (number.startsWith("2") || number.startsWith("3"))
        {
            bResult = true;
        }

        return bResult;
    }

}
