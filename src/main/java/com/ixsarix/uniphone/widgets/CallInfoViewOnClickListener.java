/*
 * Receives the call id and info of a tapped call row.
 */
package com.ixsarix.uniphone.widgets;

import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public interface CallInfoViewOnClickListener
{
	void onClick(CcallId ACallId, CcallInfo ACallInfo);
}
