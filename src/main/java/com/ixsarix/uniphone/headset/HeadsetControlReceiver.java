package com.ixsarix.uniphone.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ixsarix.uniphone.UniPhoneService;

/**
 * Receives the media (headset hook) button and hands it to the service, which runs the headset
 * command of the current call state. A handled button ends the ordered broadcast.
 */
public class HeadsetControlReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(aIntent.getAction()))
        {
            return;
        }
        KeyEvent event = (KeyEvent) aIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        UniPhoneService service = UniPhoneService.getInstance();
        if (event != null && service != null && service.handleHeadsetButton(event) && isOrderedBroadcast())
        {
            abortBroadcast();
        }
    }
}
