package com.ixsarix.uniphone.jni;

import android.telephony.PhoneNumberUtils;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.platform.PlatformPreferences;
import com.ixsarix.uniphone.wrappers.CallIds;
import com.ixsarix.uniphone.wrappers.CcellPhoneCallId;

/**
 * Static bridge between the native engine and platform telephony. It tracks at most one cell call
 * at a time in s_CellCall, and that instance is reused from call to call.
 */
public class CcellPhone {

	private static final String LOG_TAG = "CcellPhone";
	
	private static final int SIGNAL_ENGINE_MAX = 100;
	private static final int SIGNAL_MAX = 31;
	private static final int SIGNAL_UNKNOWN = 99;
	private static final int SIGNAL_NO_SIGNAL = 0;	
	
	/**
	 * Milliseconds a dialing call may wait for a platform state change before the timeout posted
	 * by makeCall forces it back to idle.
	 */
	private static final int WAIT_FOR_CALL_TO_BECOME_ACTIVE = 5000;
	
    public static final int   eCellPhoneLineStateRegistered = 0; 
    public static final int   eCellPhoneLineStateUnRegistered = 1; 

    public static final int   eCellPhoneCallStateNone = 0; 
    public static final int   eCellPhoneCallStateActive = 1; 
    public static final int   eCellPhoneCallStateBusy = 2; 
    public static final int   eCellPhoneCallStateConference = 3; 
    public static final int   eCellPhoneCallStateDialing = 4; 
    public static final int   eCellPhoneCallStateError = 5; 
    public static final int   eCellPhoneCallStateForwarding = 6; 
    public static final int   eCellPhoneCallStateIdle = 7; 
    public static final int   eCellPhoneCallStateIncoming = 8; 
    public static final int   eCellPhoneCallStateOnHold = 9; 
    public static final int   eCellPhoneCallStateUnknown = 10; 	
    
    
    /**
     * Last issued call id. Each new call takes the next value, so callbacks that carry an older id
     * no longer match hasCallId.
     */
    private static int s_nCallId = 0;
    private static OnCellPhoneCallStateIdleRunnable s_OnCellPhoneCallStateIdleRunnable = null;
    private static CellCall s_CellCall = null;
    
    
    
	/**
	 * get the signal level of this phone
	 * if no signal --> return 0
	 * if the signal level is unknown --> return 0
	 * @return int - 0..100 where 100=strongest signal, 0=no signal	 
	 */
	public static int getSignalLevel()
	{
		int nSignalLevel = UniPhoneService.getInstance().getTelephonyManager().getSignalLevel();
		
		UniPhoneLog.d(LOG_TAG, "getSignalLevel:" + nSignalLevel);
				
		// The unknown marker 99 is checked before scaling, since scaling it would give 99 * 100 /
		// 31 = 319. Other values map 0..31 onto 0..100 with integer division, e.g. 15 gives 48 and
		// 31 gives 100.
		if (nSignalLevel == SIGNAL_UNKNOWN)
			nSignalLevel = SIGNAL_NO_SIGNAL;
		else
			nSignalLevel = nSignalLevel * SIGNAL_ENGINE_MAX / SIGNAL_MAX;
		
		return nSignalLevel;
	}	
    
	/**
	 * get the current operator that the phone is registered to
	 */
	public static String getCurrentOperator()
	{
		return UniPhoneService.getInstance().getTelephonyManager().getCurrentOperator();
	}	

	
	/**
	 * get the phone number
	 */
	public static String getPhoneNumber()
	{
		return UniPhoneService.getInstance().getTelephonyManager().getPhoneNumber();
	}
	
	
	/**
	 * checks if the phone is registered to a cell network
	 */
	public static boolean isRegistered()
	{
		return UniPhoneService.getInstance().getTelephonyManager().isRegistered();
	}
	
	
	/**
	 * Check if a rejected cell call is shown as answered
	 */
	public static boolean isRejectedCallShownAsAnswered()
	{
		return PlatformPreferences.isRejectedCallShownAsAnswered();
	}
	
	
	/**
	 * Check if the VoIP manager should hold the VoIP call when cell call is on air
	 * @return boolean
	 */
	public static boolean isVoipCallOnHoldSupportedDuringCellCall()
	{
		return PlatformPreferences.isVoipCallOnHoldSupportedDuringCellCall();
	}	
	
	
	

    /**
     * Answer an incoming cell call
     */
    public static void answerCall()
    {
        UniPhoneLog.d(LOG_TAG, "answerCall");		
    	
        UniPhoneService.getInstance().getTelephonyManager().answerCall();
    }	
	
	

	/***
	 * Initiate end a cell call / reject an incoming cell call
	 */
	public static void dropCall(CcellPhoneCallId ACellPhoneCallId)
	{
        UniPhoneLog.d(LOG_TAG, "dropCall");		
        
		// The platform is asked to end the call before any local state changes.
		UniPhoneService.getInstance().getTelephonyManager().endCall();
		
		// a call that is still dialing is set back to idle
		if (s_CellCall != null && s_CellCall.isDialing())
		{
			// Going through onCellPhoneCallState reports idle to the engine and cancels the
			// pending dialing timeout. Other states wait for the platform's own idle callback.
			onCellPhoneCallState(CcellPhone.eCellPhoneCallStateIdle, "");
		}
	}
	
	
	
	/***
	 * Callback from the Service for updating the call state
	 */
    public static void onCellPhoneCallState(int ACallState, String AIncomingNumber)
    {
        CellCall  cellCall = null;

        // States are filtered here. Dialing and Incoming start a call only from idle, Active and
        // Idle update the tracked call, and repeating the current state produces no report. Any
        // other state is logged and dropped.
        switch(ACallState)
        {
           case eCellPhoneCallStateActive:
        	   UniPhoneLog.d(LOG_TAG, "eCellPhoneCallStateActive");
        	   
               if (isIdle())
               {            	   
            	   // the call became active without a dialing state: report dialing first
                   cellCall = addNewCall(ACallState);
                   
                   // The engine gets Dialing here and Active at the end of this method, so it
                   // always sees a dialing step.
                   onCellPhoneCallState(cellCall.getCallId(), eCellPhoneCallStateDialing);
               }
               else        
            	   cellCall = updateCallState(ACallState);
               
               break;
               
           case eCellPhoneCallStateDialing:
           case eCellPhoneCallStateIncoming:
        	   UniPhoneLog.d(LOG_TAG, ACallState==eCellPhoneCallStateIncoming? "eCellPhoneCallStateIncoming" : "eCellPhoneCallStateDialing");
        	   
               // Dialing or Incoming while a call is tracked is ignored. This includes the
               // platform's own dialing callback after makeCall has already set Dialing.
               if (isIdle())
               {
                   cellCall = addNewCall(ACallState);
                   
                   if (cellCall != null)
                	   cellCall.setNumber(AIncomingNumber);
               }
               
               break;
               
           case eCellPhoneCallStateIdle:
        	   UniPhoneLog.d(LOG_TAG, "eCellPhoneCallStateIdle");
        	   
        	   // Null when no call exists or it is already idle, so idle is reported only once.
        	   cellCall = updateCallState(ACallState);
               break;
               
           default:
               UniPhoneLog.d(LOG_TAG, "Unknown call state: " + ACallState);
        }

        if (cellCall != null)
        {        	
        	// Any reported state other than Dialing cancels the dialing timeout; a Dialing report
        	// leaves it pending.
        	if (ACallState != eCellPhoneCallStateDialing && s_OnCellPhoneCallStateIdleRunnable !=null)
        	{
    			UniPhoneService.getInstance().getHandler().removeCallbacks(s_OnCellPhoneCallStateIdleRunnable);      	                    	    			
        	}
        	
            onCellPhoneCallState(cellCall.getCallId(), ACallState);
        }
    }	
	
    
    
	/***
	 * Make a cell call 	
	 */	
    public static void makeCall(String saNumber)
    {
        UniPhoneLog.d(LOG_TAG, "makeCall " + saNumber);
        

    	if (PhoneNumberUtils.isEmergencyNumber(saNumber))
    	{
    		// emergency calls are not tracked as dialing
    	}
    	else if (UniPhoneService.getInstance().getTelephonyManager().isRegistered() && isIdle())
    	{
    		onCellPhoneCallState(eCellPhoneCallStateDialing, saNumber);	// set this state, in case the platform does not give callback 
    		                                                             // Note, the callback may come very late ==> the user may end the call meanwhile.
    		        
    		// if the call does not change state in time, set it back to idle
    		if (s_OnCellPhoneCallStateIdleRunnable == null)
    			s_OnCellPhoneCallStateIdleRunnable = new OnCellPhoneCallStateIdleRunnable();
    		
			// After five seconds the runnable forces idle unless a later state has cancelled it.
			// Reusing one runnable instance lets removeCallbacks find it.
			UniPhoneService.getInstance().getHandler().postDelayed(s_OnCellPhoneCallStateIdleRunnable, WAIT_FOR_CALL_TO_BECOME_ACTIVE);      	                    
    	}

    	// Local Dialing is set before the platform is asked to dial, so a platform callback
    	// arriving afterwards finds the call already tracked.
    	UniPhoneService.getInstance().makeCall(saNumber);
    	
    	// emergency calls reset the cell call state to idle
        if (PhoneNumberUtils.isEmergencyNumber(saNumber))
        	onCellPhoneCallState(eCellPhoneCallStateIdle, saNumber);   	    	        	
    }
    

	/***
	 * transfer the current cell call to another party
	 */
	public static void transferCall(String saTransferNumber)
	{
		
	}
	


	/***
	 * hold the current cell call
	 */	
	public static void holdCall(CcellPhoneCallId ACellPhoneCallId)
	{
		
	}
	
	/***
	 * unhold the current cell call	 
	 */	
	public static void unholdCall()
	{
		
	}
	
	/***
	 * checks if holding a cell call is possible	 
	 */	
	public static boolean isHoldSupported()
	{		
		return false;
	}

	/***
	 * Mute or unmute the microphone
	 */	
	public static void muteMic(boolean AMuteMic)
	{
		UniPhoneLog.d(LOG_TAG, "muteMic " + AMuteMic);
		
		UniPhoneService.getInstance().getAudioManager().muteMic(AMuteMic);
	}
	
	/***
	 * checks if the mic is muted	 
	 */		
	public static boolean isMicMuted()
	{
		return UniPhoneService.getInstance().getAudioManager().isMicMuted();
	}		
	
	
	/***
	 * send a string of DTMF tones when in a call
	 */	
	public static void sendDtmf(String DTMFDigits)
	{	
		
	}
	
	

    public static CallIds getCallIds(CcellPhoneCallId ACellPhoneCallId)
    {
    	CallIds  callIds = new CallIds();
        
    	// With no matching tracked call, the default-constructed CallIds is returned.
    	if (s_CellCall != null && s_CellCall.hasCallId(ACellPhoneCallId))
        {
        	UniPhoneLog.d(LOG_TAG, "CcellPhoneCallId matched the current call");      		

        	callIds = new CallIds(s_CellCall.getNumber(), "");
        }
        
        return callIds;
    }

    
	/***
	 * checks if the given call is outgoing; unknown calls count as outgoing
	 */	
    public static boolean isOutgoingCall(CcellPhoneCallId ACellPhoneCallId)
    {
    	boolean bResult = true;
    	
    	if (s_CellCall != null && s_CellCall.hasCallId(ACellPhoneCallId))
    	{
    		bResult = s_CellCall.isOutgoing();
    	}
    	
    	return bResult;
    }

    
    /**
     * Reuses the single CellCall, giving it a fresh id and the new state.
     */
    private static CellCall addNewCall(int ACallState)
    {
       if (s_CellCall == null)
    	   s_CellCall = new CellCall();
    	
       // call id 0 is skipped
       s_nCallId++;
       // After int overflow the counter runs through negative values; when it returns to 0 it is
       // bumped to 1.
       if (s_nCallId == 0)
    	   s_nCallId++;

       CcellPhoneCallId CellPhoneCallId = new CcellPhoneCallId(s_nCallId);
	           
	   s_CellCall.setCallId(CellPhoneCallId);
	   s_CellCall.setCallState(ACallState);
	   
	   return s_CellCall;	    
	}
    

	public static boolean isIdle()
	{
	    // True before any call has ever been tracked.
	    return (s_CellCall == null || s_CellCall.isIdle());
	}	    
    
	
    /**
     * Returns null when no call exists or the state is unchanged; callers treat null as nothing to
     * report.
     */
    private static CellCall updateCallState(int ACallState)
    {
        CellCall  cellCall = null;
        
		if (s_CellCall != null && s_CellCall.getCallState()!=ACallState)
        {
			s_CellCall.setCallState(ACallState);

            cellCall = s_CellCall;
        }
        
        return cellCall;
    } 	
    	
	
	
	/***
	 * Callback to uniphoneengine informing updates on the line state
	 */		
	public native static void onCellPhoneLineState(int ALineState); 
	
	
	/***
	 * Callback to uniphoneengine informing updates on the call state
	 */		
	public native static void onCellPhoneCallState(CcellPhoneCallId ACellPhoneCallId, int ACallState); 	
	
		
	/**
	 * Dialing timeout posted by makeCall. It takes the normal idle path, so a call that is already
	 * idle is not reported again.
	 */
	private static class OnCellPhoneCallStateIdleRunnable implements Runnable {

	    @Override
	    public void run() 
	    {	    	
	    	onCellPhoneCallState(eCellPhoneCallStateIdle, "");
	    }
	}	

	
	
	/***
	 * Checks if the number is an SOS number. Tele2 and Zon use their own number lists
	 */		
	public static boolean isSosNumber(String ANumber)
	{
		UniPhoneLog.d(LOG_TAG, "isSosNumber " + ANumber);
		
		boolean bRet = false;
		
		// Without telephony, no number counts as an SOS number.
		if (PlatformInfo.hasTelephonyFeature())
		{
			if (FeatureManager.isTele2Customized())
			{
			    String[] asNonEmergencyNumbers = {"000","065","112","120","192","911","1155","90000"}; 
			    
			    // A match in this fixed list returns true whatever the home country. ANumber must
			    // not be null in this branch or the next one.
			    if (ANumber.equals(asNonEmergencyNumbers[0]) || ANumber.equals(asNonEmergencyNumbers[1]) || ANumber.equals(asNonEmergencyNumbers[2]) || 
			    	ANumber.equals(asNonEmergencyNumbers[3]) || ANumber.equals(asNonEmergencyNumbers[4]) || ANumber.equals(asNonEmergencyNumbers[5]) || 
			    	ANumber.equals(asNonEmergencyNumbers[6]) || ANumber.equals(asNonEmergencyNumbers[7])) 
			    {
			    	return true;   	
			    }
			    
			    // Country codes are compared case-insensitively; other home countries add no
			    // numbers.
			    if (Csettings.getHomeCountry().compareToIgnoreCase("EE") == 0)	// Estonia
			    {
			    	if (ANumber.equals("110"))
			    		bRet = true;				    				    	
			    }
			    else if (Csettings.getHomeCountry().compareToIgnoreCase("LT") == 0)	// Lithuania
			    {
			    	if (ANumber.equals("011") || ANumber.equals("022") || ANumber.equals("033"))
			    		bRet = true;			    	
			    }
			    else if (Csettings.getHomeCountry().compareToIgnoreCase("LV") == 0)	// Latvia
			    {
			    	if (ANumber.equals("01") || ANumber.equals("02") || ANumber.equals("03"))
			    		bRet = true;			    
			    }
			}
			else if (FeatureManager.isZonPhoneCustomized())
			{
				// strip the Portuguese country code
				if (ANumber.startsWith("+351"))
				{
					ANumber = ANumber.substring(4);
				}
				else if (ANumber.startsWith("00351"))
				{
					ANumber = ANumber.substring(5);
				}
				
				// Compared after the prefix is removed, so +351112 and 00351112 both reduce to 112
				// and match. The change to ANumber stays inside this method.
				if (ANumber.equals("112") || ANumber.equals("115")  || ANumber.equals("117") || ANumber.equals("911"))
	    		{
					bRet = true;	
	    		}
			}
			else
				bRet = PhoneNumberUtils.isEmergencyNumber(ANumber);
		}
		
		return bRet;
	}
	
}
