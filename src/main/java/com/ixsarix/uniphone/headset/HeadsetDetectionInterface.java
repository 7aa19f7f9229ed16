/*
 * Callback that receives the new headset connection state as a boolean.
 */
package com.ixsarix.uniphone.headset;

public interface HeadsetDetectionInterface
{
    void headsetStateChanged( boolean bHeadsetConnected );
}
