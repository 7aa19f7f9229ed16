/*
 * Holds the parameters of one status-bar notification, which
 * NotificationUtilities.showNotification reads back through the getters to build and post it. The
 * constructor fills in defaults: empty strings, the stock chat icon, no timestamp, no flag, a
 * number of zero, and no intent or remote view. Setting a RemoteViews sends posting down the
 * custom-layout path, where title, messages and timestamp are ignored; leaving it null uses the
 * standard path built from those texts.
 */
package com.ixsarix.uniphone;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationContent
{
    /**
     * Sentinel meaning "leave the Notification's own flags alone"; showNotification only
     * overwrites flags when the value differs from 0.
     */
    public static final int    NO_FLAG      = 0;
    /**
     * Sentinel for "no time chosen"; createGeneralNotification replaces -1 with the current time
     * when posting.
     */
    public static final long   NO_TIMESTAMP = -1;
    private static final int   ZERO_NUMBER_NOTIFICATIONS = 0;

    /**
     * Used only to reach the NotificationManager and, on the standard path, setLatestEventInfo, so
     * it must be non-null before posting.
     */
    private Context            m_ApplicationContext;
    private int                m_nIconId;
    private int                m_nNotificationId;
    private int                m_nFlag;
    private int                m_nNumber;
    private String             m_sTitle;
    private String             m_sExtendViewMessage;
    private String             m_sStatusBarMessage;
    private long               m_lWhen;
    /**
     * When non-null, the custom layout path is taken and only this view, the icon and the intent
     * are used.
     */
    private RemoteViews        m_RemoteView;
    private PendingIntent      m_Intent;

    /**
     * The id is passed to NotificationManager.notify, so posting twice with the same id replaces
     * the earlier notification instead of adding one.
     */
    public NotificationContent(int naNotificationId, Context aApplicationContext)
    {
        m_nNotificationId = naNotificationId;
        m_sTitle = "";
        m_sStatusBarMessage = "";
        m_sExtendViewMessage = "";

        m_lWhen = NO_TIMESTAMP;
        m_nIconId = android.R.drawable.stat_notify_chat;
        m_ApplicationContext = aApplicationContext;
        m_Intent = null;
        m_nFlag = NO_FLAG;
        m_nNumber = ZERO_NUMBER_NOTIFICATIONS;
        m_RemoteView = null;
    }

    public Context getApplicationContext()
    {
        return m_ApplicationContext;
    }

    public String getExtendViewMessage()
    {
        return m_sExtendViewMessage;
    }

    public int getFlag()
    {
        return m_nFlag;
    }

    public int getIconId()
    {
        return m_nIconId;
    }

    public PendingIntent getIntent()
    {
        return m_Intent;
    }

    public int getNotificationId()
    {
        return m_nNotificationId;
    }

    public int getNumber()
    {
        return m_nNumber;
    }

    public RemoteViews getRemoteView()
    {
        return m_RemoteView;
    }

    public String getStatusBarMessage()
    {
        return m_sStatusBarMessage;
    }

    public String getTitle()
    {
        return m_sTitle;
    }

    public long getWhen()
    {
        return m_lWhen;
    }

    public void setExtendViewMessage(String saMessage)
    {
        m_sExtendViewMessage = saMessage;
    }

    public void setFlag(int naFlag)
    {
        m_nFlag = naFlag;
    }

    public void setIconId(int naIconId)
    {
        m_nIconId = naIconId;
    }

    public void setIntent(PendingIntent aIntent)
    {
        m_Intent = aIntent;
    }

    public void setNotificationId(int naNotificationId)
    {
        m_nNotificationId = naNotificationId;
    }

    /**
     * Copied into notification.number on every post, including the default zero.
     */
    public void setNumber(int naNumber)
    {
        m_nNumber = naNumber;
    }

    public void setRemoteView(RemoteViews aRemoteView)
    {
        m_RemoteView = aRemoteView;
    }

    public void setStatusBarMessage(String saStatusBarMessage)
    {
        m_sStatusBarMessage = saStatusBarMessage;
    }

    public void setTitle(String saTitle)
    {
        m_sTitle = saTitle;
    }

    /**
     * Passing NO_TIMESTAMP makes the notification take its posting time again.
     */
    public void setWhen(long laWhen)
    {
        m_lWhen = laWhen;
    }
}
