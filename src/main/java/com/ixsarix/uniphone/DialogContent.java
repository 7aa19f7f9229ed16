/*
 * Holds everything needed to build an AlertDialog: an icon id, a title, a message, and a shown
 * flag plus a click listener for each of the positive, negative and neutral buttons. Code that
 * builds the dialog reads these values through the getters; this class creates no dialog itself.
 * Setting a button listener also marks that button as shown, while the plain boolean setters
 * change only the flag.
 */
package com.ixsarix.uniphone;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Container class for AlertDialog creation 
 */
public class DialogContent
{
    /**
     * Sentinel meaning no icon; the icon id holds this value until setIconId is called.
     */
    public static final int             ICON_ID_NONE            = -1;

    private Context                     m_Context               = null;
    private int                         m_nIconId               = ICON_ID_NONE;
    private String                      m_sTitle                = null;
    private String                      m_sMessage              = null;
    private boolean                     m_bPositiveButton       = false;
    private boolean                     m_bNegativeButton       = false;
    private boolean                     m_bNeutralButton        = false;
    private DialogInterface.OnClickListener m_PositiveButtonListener= null;
    private DialogInterface.OnClickListener m_NegativeButtonListener= null;
    private DialogInterface.OnClickListener m_NeutralButtonListener = null;


    /**
     * Apart from the context, everything starts empty: no icon, no title or message, and all three
     * buttons hidden with null listeners.
     */
    public DialogContent( Context aContext )
    {
        m_Context = aContext;
        m_nIconId = ICON_ID_NONE;
        m_sTitle = null;
        m_sMessage = null;
        m_bPositiveButton = false;
        m_bNegativeButton = false;
        m_bNeutralButton = false;
        m_PositiveButtonListener = null;
        m_NegativeButtonListener = null;
        m_NeutralButtonListener = null;
    }

    /**
     * Declared final, so subclasses cannot override which context is returned.
     */
    public final Context getContext()
    {
        return m_Context;
    }

    public int getIconId()
    {
        return m_nIconId;
    }
    public String getMessage()
    {
        return m_sMessage;
    }
    public DialogInterface.OnClickListener getNegativeButtonListener()
    {
        return m_NegativeButtonListener;
    }
    public DialogInterface.OnClickListener getNeutralButtonListener()
    {
        return m_NeutralButtonListener;
    }
    public DialogInterface.OnClickListener getPositiveButtonListener()
    {
        return m_PositiveButtonListener;
    }
    public String getTitle()
    {
        return m_sTitle;
    }
    /**
     * @return whether the negative button is shown
     */
    public boolean isNegativeButton()
    {
        return m_bNegativeButton;
    }
    /**
     * @return whether the neutral button is shown
     */
    public boolean isNeutralButton()
    {
        return m_bNeutralButton;
    }
    /**
     * @return whether the positive button is shown
     */
    public boolean isPositiveButton()
    {
        return m_bPositiveButton;
    }
    public void setContext(Context aContext)
    {
        m_Context = aContext;
    }
    /**
     * Passing ICON_ID_NONE resets the icon to the no-icon value.
     */
    public void setIconId(int naIconId)
    {
        m_nIconId = naIconId;
    }
    public void setMessage(String saMessage)
    {
        m_sMessage = saMessage;
    }
    /**
     * @param baNegativeButton whether the negative button is shown
     */
    public void setNegativeButton(boolean baNegativeButton)
    {
        // The flag can be true while the listener is null, for example after
        // setNegativeButton(true) alone.
        m_bNegativeButton = baNegativeButton;
    }
    /**
     * Setting a listener turns the button on even when the listener is null; calling
     * setNegativeButton(false) afterwards hides the button but keeps the listener.
     */
    public void setNegativeButtonListener(DialogInterface.OnClickListener aNegativeButtonListener)
    {
        m_NegativeButtonListener = aNegativeButtonListener;
        m_bNegativeButton = true;
    }
    /**
     * @param baNeutralButton whether the neutral button is shown
     */
    public void setNeutralButton(boolean baNeutralButton)
    {
        m_bNeutralButton = baNeutralButton;
    }
    /**
     * Same rule as the negative button: this call alone is enough to show the neutral button.
     */
    public void setNeutralButtonListener(DialogInterface.OnClickListener aNeutralButtonListener)
    {
        m_NeutralButtonListener = aNeutralButtonListener;
        m_bNeutralButton = true;
    }
    /**
     * @param baPositiveButton whether the positive button is shown
     */
    public void setPositiveButton(boolean baPositiveButton)
    {
        m_bPositiveButton = baPositiveButton;
    }
    /**
     * Same rule again: setting the listener forces the positive button to be shown.
     */
    public void setPositiveButtonListener(DialogInterface.OnClickListener aPositiveButtonListener)
    {
        m_PositiveButtonListener = aPositiveButtonListener;
        m_bPositiveButton = true;
    }
    public void setTitle(String saTitle)
    {
        m_sTitle = saTitle;
    }
}
