/*
 * Receives key presses by identifier string, with backspace presses reported separately.
 */
package com.ixsarix.uniphone.widgets;

public interface KeyPadClickListener
{
	void onKeyPadClick(String Identifier);
	void onBackspaceClick();
}
