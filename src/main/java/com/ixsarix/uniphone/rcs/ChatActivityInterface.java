package com.ixsarix.uniphone.rcs;

import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CchatSession;

/**
 * This class implements the interface between the ChatActivity and the RCS engine.
 */
public interface ChatActivityInterface extends RcsManagerInterface
{
    /**
     * This callback notifies about a change in the sip 'message\is-composing' state.
     * 
     * @param[in] aBuddy - the buddy for which the composing state has changed.
     * @param[in] aChatSession - the session we are composing messages on.
     * @param[in] baIsTyping - true if the participant 'is-composing', false otherwise.
     * 
     * @return - false if the buddy is null, true otherwise.
     */
    public boolean onInstantMessageTyping(Cbuddy aBuddy, CchatSession aChatSession, boolean baIsTyping);
}
