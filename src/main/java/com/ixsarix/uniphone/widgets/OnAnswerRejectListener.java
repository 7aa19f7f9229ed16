/*
 * Callback pair for answering or rejecting a call.
 */
package com.ixsarix.uniphone.widgets;

public abstract class OnAnswerRejectListener
{
	public abstract void onAnswer();

	public abstract void onReject();
}
