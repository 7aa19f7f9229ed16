package com.ixsarix.uniphone.screen;

/**
 * Common interface of the two screen blankers that ScreenController picks between.
 */
public interface ScreenBlankerInterface
{
	/**
	 * Enable screen blanker.
	 */
	void enable();

	/**
	 * Disable screen blanker.
	 */
	void disable();

	/**
	 * Unregister has to be called on destruction.
	 */
	void unregister();
}
