/*
 * Declares callbacks for hardware key presses and releases, each returning a boolean.
 */
package com.ixsarix.uniphone;

import android.view.KeyEvent;

public interface HardKeyHandler {
    public boolean handleHardKeyDown(int keyCode, KeyEvent event);
	public boolean handleHardKeyUp(int keyCode, KeyEvent event);

}
