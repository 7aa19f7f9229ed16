/*
 * Turns a NotificationContent into an android Notification and posts it, or cancels posted
 * notifications through the system NotificationManager. showNotification picks the custom-layout
 * builder when a RemoteViews is set and the standard builder otherwise. It then applies the flag
 * and the number and posts under the content's id, returning the built Notification. The cancel
 * helpers look up the manager from the given context each time.
 */
package com.ixsarix.uniphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtilities
{
    private static final String   LOG_TAG              = "NotificationUtilities";

    public static void cancelAllNotifications(Context aApplicationContext)
    {
        NotificationManager nm = (NotificationManager) aApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static boolean cancelNotification(Context aApplicationContext, int naId)
    {
        // Returns true in every case; NotificationManager.cancel reports no outcome to pass on.
        boolean bResult = true;
        NotificationManager nm = (NotificationManager) aApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(naId);
        return bResult;
    }

    public static Notification showNotification(NotificationContent aNotificationContent)
    {
        Notification notification = null;

        if (aNotificationContent.getRemoteView() == null)
        {
            notification = NotificationUtilities.createGeneralNotification(aNotificationContent);
        }
        else
        {
            notification = NotificationUtilities.createCustomNotification(aNotificationContent);
        }

        // The content flag replaces the whole flags field rather than being OR-ed in, so any flags
        // set by the builder are lost; NO_FLAG keeps them.
        if (aNotificationContent.getFlag() != NotificationContent.NO_FLAG)
        {
            notification.flags = aNotificationContent.getFlag();
        }
        notification.number = aNotificationContent.getNumber();

        NotificationManager nm = (NotificationManager) aNotificationContent.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(aNotificationContent.getNotificationId(), notification);

        return notification;
    }

    private static Notification createCustomNotification(NotificationContent aNotificationContent)
    {
        UniPhoneLog.v(LOG_TAG, "Create custom notification");
        Notification notification = new Notification();

        // No ticker text, title or timestamp is set here; the RemoteViews carries all visible
        // content.
        notification.contentView = aNotificationContent.getRemoteView();
        notification.icon = aNotificationContent.getIconId();
        notification.contentIntent = aNotificationContent.getIntent();

        return notification;
    }

    private static Notification createGeneralNotification(NotificationContent aNotificationContent)
    {
        UniPhoneLog.v(LOG_TAG, "Normal notific");
        long lWhen = 0;
        // The -1 sentinel becomes the current time so the notification is stamped when it is
        // posted.
        if (aNotificationContent.getWhen() == NotificationContent.NO_TIMESTAMP)
        {
            lWhen = System.currentTimeMillis();
        }
        else
        {
            lWhen = aNotificationContent.getWhen();
        }

        Notification notification = new Notification(aNotificationContent.getIconId(), aNotificationContent.getStatusBarMessage(), lWhen);
        // Without an intent setLatestEventInfo is skipped, so the title and extended message are
        // not shown in the expanded view.
        if (aNotificationContent.getIntent() != null)
        {
            notification.setLatestEventInfo(aNotificationContent.getApplicationContext(), aNotificationContent.getTitle(),
                    aNotificationContent.getExtendViewMessage(), aNotificationContent.getIntent());
        }

        return notification;
    }
}
