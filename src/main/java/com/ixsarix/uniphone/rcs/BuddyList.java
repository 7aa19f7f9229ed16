/*
 * Shows the RCS buddy list screen: a list of buddies and incoming invitations held in a
 * BuddyListAdapter, plus widgets to view and change the user's own presence status and note.
 * onCreate builds the widgets and binds to UniPhoneService. Once the service connects, this screen
 * registers as the service's buddy list and asks CrcsManager for the buddies. The
 * BuddyListInterface callbacks then edit the adapter and call notifyDataSetChanged. User actions
 * go the other way: accept, block, revoke and presence changes go to CrcsManager, and chat and
 * calls go to ChatActivity or Cphone. The selected row positions and the pending invitation are
 * kept in fields shared by the click handlers, the dialogs and their button listeners.
 */
package com.ixsarix.uniphone.rcs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.ActivityComunicationManager;
import com.ixsarix.uniphone.DialogContent;
import com.ixsarix.uniphone.HelpActivity;
import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniPhoneTabActivity;
import com.ixsarix.uniphone.UserPreferencesActivity;
import com.ixsarix.uniphone.about.AboutActivity;
import com.ixsarix.uniphone.chat.ChatActivity;
import com.ixsarix.uniphone.chat.ChatConversationPersister;
import com.ixsarix.uniphone.chat.ChatListItem;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;
import com.ixsarix.uniphone.wrappers.CbuddyVector;
import com.ixsarix.uniphone.wrappers.CinstantMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BuddyList extends ListActivity implements BuddyListInterface
{                        
  /**
   * Maximum width and height, in pixels, given to the own-image button in createMyImageButton.
   */
  private static final int IMAGE_SIZE = 50;
  /**
   * Request code for the image picker; onActivityResult switches on it.
   */
  private static final int ACTIVITY_SELECT_IMAGE = 5;
  /**
   * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on these values.
   */
  private static final int DIALOG_STATUS_LIST_ID = 0;
  private static final int DIALOG_ACCEPT_INVITE_ID = 1;
  
  private static final int NO_FLAGS = 0;
  /**
   * Preference key for the stored sort order, whose value is one of the two SORT_ constants below.
   */
  private static final String KEY_BUDDY_LIST_SORT_SETTING = "buddylist_sort_setting";
  private static final int SORT_BY_PRESENCE_STATUS = 0;
  private static final int SORT_BY_BUDDY_NAME = 1;
  /**
   * Return values of the presence comparator, standing for less, equal and greater.
   */
  private static final int COMPARATOR_EQUAL = 0;
  private static final int COMPARATOR_LESS_THAN = -1;
  private static final int COMPARATOR_GREATER_THAN = 1;

  private static final String BUDDY_VIEW_POPUP_TITLE_START = "Info about ";
  private static final String BUDDY_VIEW_POPUP_CHAT_BUTTON_TEXT = "Chat";
  private static final String BUDDY_VIEW_POPUP_CALL_BUTTON_TEXT = "Call";
  private static final String LOG_TAG = "BuddyList";
  /**
   * Bundle key under which m_SelectedInvitation is saved in onSaveInstanceState and read back in
   * onCreate.
   */
  private static final String KEY_SELECTED_INVITATION = "selected_invitation";

  private BuddyListAdapter m_Adapter = null;
  private PresenceStatusListAdapter m_PresenceListAdapter = null;
  private ImageButton m_MyImageButton = null;
  private ImageButton m_PresenceStatusButton = null;
  private EditText m_PresenceTextEditor = null;
  /**
   * The first two entries are the fixed defaults from createPresenceStatusList. Later entries are
   * notes appended by addNewPresenceNoteToList. The selection dialog treats indexes 2 and up as
   * custom notes.
   */
  private List<CbuddyPresence> m_PresenceStatusList = null;
  /**
   * Fetched once in onCreate, then changed in place by updateOwnPresence, so the widgets and the
   * dialog listener always compare against the latest own presence.
   */
  private CbuddyPresence m_OwnPresence = null;
  /**
   * Invitation that the accept dialog refers to. It is set by a row click, by
   * showAcceptInviteDialog, by the start intent or by saved state, and it is cleared by the
   * dialog's buttons.
   */
  private Cbuddy m_SelectedInvitation = null;
  /**
   * Adapter position of the last long-clicked row, or -1 for none. The context menu handler and
   * the delete dialog read it.
   */
  private int m_nLongClickedSelectItemIndex = -1;
  /**
   * Adapter position of the tapped invitation row, or -1. When it is -1,
   * removeSelectedInvitationFromList finds the row by SIP address instead.
   */
  private int m_nShortClickedSelectItemIndex = -1;
  private static final String PATH_TO_IMAGES = "/sdcard/uniphone/images/";
  private Resources m_Res = null;
  private static final String PNG_FILE_ENDING = ".png";

  /**
   * Null until onServiceConnected runs and again after onServiceDisconnected, which is why the log
   * in and log out menu handlers test it.
   */
  private UniPhoneService m_UniPhoneService = null;
  private ActivityComunicationManager m_ActivityCommunicationManager = null;

  /**
   * Looks for PATH_TO_IMAGES + address + ".png". An address A gives the file PATH_TO_IMAGES + A +
   * ".png". When that file does not exist, the default contact picture from resources is returned
   * instead. BitmapFactory.decodeFile returns null if the file exists but cannot be decoded.
   */
  public static Bitmap getBuddyImageFromFile(String saAddress, Context aContext)
  {  
    Bitmap image;  
    File imageFile = new File (PATH_TO_IMAGES + saAddress + PNG_FILE_ENDING);
    if (imageFile.exists())
    {
      image = BitmapFactory.decodeFile(PATH_TO_IMAGES + saAddress + PNG_FILE_ENDING);            
    }
    else
    {
      Resources res = aContext.getResources();
      image = BitmapFactory.decodeResource(res, R.drawable.default_contact_picture);
    }
    return image;
  }
    
  public static int getBuddyListSortSetting(String saKey, Context aContext)
  {
    // Returns SORT_BY_PRESENCE_STATUS when no value has been stored yet.
    int nSortSetting = PreferenceManager.getDefaultSharedPreferences(aContext).getInt(KEY_BUDDY_LIST_SORT_SETTING, SORT_BY_PRESENCE_STATUS);
    return nSortSetting;
  }
  
  public static void setBuddyListSortSetting(int naSortSetting, Context aContext)
  {
    SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(aContext);
    SharedPreferences.Editor spe = prefs.edit();
    spe.putInt(KEY_BUDDY_LIST_SORT_SETTING, naSortSetting);
    // commit writes the change to the preference file before returning, so a read right after sees
    // the new order.
    spe.commit();
  }

  /**
   * Builds a one-off dialog for the buddy. It shows the buddy's own image, or the default contact
   * picture when getImage returns null. The positive button opens a chat with that buddy.
   */
  public void launchBuddyViewPopup(Cbuddy aBuddy)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    Bitmap image = aBuddy.getImage();
    if (image == null)
    {
      image = BitmapFactory.decodeResource(m_Res, R.drawable.default_contact_picture);
    }
    builder.setIcon(new BitmapDrawable(m_Res, image));
    // A final copy is needed so the anonymous click listener can capture the buddy.
    final Cbuddy buddy = aBuddy;
    builder.setTitle(BUDDY_VIEW_POPUP_TITLE_START + aBuddy.getName())
           .setMessage("")
           .setPositiveButton(BUDDY_VIEW_POPUP_CHAT_BUTTON_TEXT, new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface aDialog, int naWhich)
              {
                launchChatActivity(buddy);
              }
           })
           .setNegativeButton(BUDDY_VIEW_POPUP_CALL_BUTTON_TEXT, new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface aDialog, int naWhich)
              {
              }
           });
    final AlertDialog alert = builder.create();
    alert.show();
  }
  
  public void launchChatActivity(Cbuddy aBuddy)
  {
    Intent chatActivity = new Intent(this, ChatActivity.class);
    // The buddy is stored under a key equal to ChatActivity's package name, so ChatActivity must
    // read it back under that same key.
    chatActivity.putExtra(ChatActivity.class.getPackage().getName(), aBuddy);
    startActivity(chatActivity);
  }
  
  // item types: 0 = buddy, 1 = incoming invitation, 3 = buddy with unread messages
  public void onItemClicked(int naPosition)
  {
    // Dispatches on the row's item type. A plain or highlighted buddy opens the chat. An
    // invitation is remembered and the accept dialog is shown. Clicking a highlighted buddy also
    // cancels the message notification.
    BuddyListViewItem listViewItem = (BuddyListViewItem)m_Adapter.getItem(naPosition);
    switch (listViewItem.getItemType())
    {
      case BuddyListAdapter.NORMAL_BUDDY_TYPE:
        handleBuddyItemClicked((Cbuddy)listViewItem.getItemData());
        break;
      case BuddyListAdapter.INCOMING_INVITATION_TYPE:
        m_SelectedInvitation = (Cbuddy)listViewItem.getItemData();
        // Keeping the position lets the accept and block listeners remove exactly this row instead
        // of searching by address.
        m_nShortClickedSelectItemIndex = naPosition;
        showDialog(DIALOG_ACCEPT_INVITE_ID);
        break;
      case BuddyListAdapter.HIGHLIGHT_BUDDY_TYPE:
        handleBuddyItemClicked((Cbuddy)listViewItem.getItemData());
        NotificationUtilities.cancelNotification(getApplicationContext(), UiUtilities.SIP_MESSAGE_NOTIFICATION_ID);
        break;
    }
  }

  public void onItemLongClicked(ContextMenu aMenu, int naPostion)
  {
    BuddyListViewItem listViewItem = (BuddyListViewItem)m_Adapter.getItem(naPostion);
    // The position is stored before the switch, so it is set even for invitation rows, which get
    // no menu items.
    m_nLongClickedSelectItemIndex = naPostion;
    switch (listViewItem.getItemType())
    {
      case BuddyListAdapter.NORMAL_BUDDY_TYPE:
      case BuddyListAdapter.HIGHLIGHT_BUDDY_TYPE:
        // Only buddy rows get the context menu, titled with the buddy's name.
        String sBuddyName = ((Cbuddy)listViewItem.getItemData()).getName();
        aMenu.setHeaderTitle(sBuddyName);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buddy_list_long_clicked_context_menu, aMenu);
        break;
      case BuddyListAdapter.INCOMING_INVITATION_TYPE:
        break;
    }
  }
  
  public CbuddyVector sortBuddyListByCurrentSetting(CbuddyVector aBuddyList, Context aContext)
  {
    // Picks the sort from the stored setting. A stored value that matches neither constant leaves
    // the list in its current order. Both sorts work on the list returned by getBuddyList and hand
    // back the same vector object.
    CbuddyVector buddyList = aBuddyList;
    int nCurrentSortSetting = BuddyList.getBuddyListSortSetting(KEY_BUDDY_LIST_SORT_SETTING, aContext);
    switch (nCurrentSortSetting)
    {
      case SORT_BY_PRESENCE_STATUS:
        buddyList = sortBuddyListByPresenceStatus(buddyList);
        break;

      case SORT_BY_BUDDY_NAME:
        buddyList = sortBuddyListByName(buddyList);
       break;
    }
    return buddyList;
  }

  public CbuddyVector sortBuddyListByName(CbuddyVector aBuddyList)
  {
    UniPhoneLog.d(LOG_TAG, "sortBuddyListByName");
    // Collections.sort is stable, so buddies whose names differ only in letter case keep their
    // earlier order.
    Collections.sort(aBuddyList.getBuddyList(), createBuddyNameComparator());
    return aBuddyList;
  }

  public CbuddyVector sortBuddyListByPresenceStatus(CbuddyVector aBuddyList)
  {
    UniPhoneLog.d(LOG_TAG, "sortBuddyListAfterPresenceStatus");
    // Sorts by ascending status value, keeping ties in their earlier order. Statuses 2, 1, 2 come
    // out as 1, 2, 2.
    Collections.sort(aBuddyList.getBuddyList(), createBuddyPresenceComparator());
    return aBuddyList;
  }
  
// BuddyListInterface Implementation ->

  public boolean addIncomingInvite(Cbuddy aInvitation)
  {
    boolean bResult = true;
    // The result is always true. The new row appears once notifyDataSetChanged makes the list
    // redraw.
    m_Adapter.addIncomingInviteItem(aInvitation);
    m_Adapter.notifyDataSetChanged();
    return bResult;
  }

  public void highlightBuddyItem(Cbuddy aBuddy, boolean baHighlight)
  {
    int nDrawableId = 0;
    ListView buddyListView = getListView();       
    // findBuddy returns -1 when no row has this SIP address, which takes the error branch below.
    int nPosition = m_Adapter.findBuddy(aBuddy.getSipAddress());
    if (nPosition != -1)
    {
      UniPhoneLog.v(LOG_TAG, "change high light state of buddy in position: " + nPosition);
      // Invitation rows cannot be highlighted. Only rows of the normal or highlight type switch
      // between those two types.
      if (m_Adapter.getItemViewType(nPosition) != BuddyListAdapter.INCOMING_INVITATION_TYPE)
      {
        BuddyListViewItem listViewItem = (BuddyListViewItem)m_Adapter.getItem(nPosition);
        // The adapter position minus the first visible position gives the child index in the
        // ListView. When the view is null, only the item type changes, and the new background
        // appears the next time the adapter binds that row.
        View buddyView = buddyListView.getChildAt(nPosition - buddyListView.getFirstVisiblePosition());
        if (baHighlight)
        {
          // Only a normal row becomes highlighted. A row that is already highlighted keeps
          // nDrawableId at 0 and is not redrawn.
          if (listViewItem.getItemType() == BuddyListAdapter.NORMAL_BUDDY_TYPE)
          {
            listViewItem.setItemType(BuddyListAdapter.HIGHLIGHT_BUDDY_TYPE);
            nDrawableId = R.drawable.buddy_item_hight_light_bachground;
            UniPhoneLog.v(LOG_TAG, "high light buddy in position: " + nPosition);
          }
        }
        else
        {
          if (listViewItem.getItemType() == BuddyListAdapter.HIGHLIGHT_BUDDY_TYPE)
          {
            listViewItem.setItemType(BuddyListAdapter.NORMAL_BUDDY_TYPE);
            nDrawableId = R.drawable.contact_log_item_background;
            UniPhoneLog.v(LOG_TAG, "disable high light buddy in position: " + nPosition);
          }
        }
        // A value of 0 means the type did not change, so the background is left alone.
        if (nDrawableId != 0)
        {
          Drawable backgroundDrawable = getResources().getDrawable(nDrawableId);
          if (buddyView != null)
          {
              buddyView.setBackgroundDrawable(backgroundDrawable);
          }
        }
      }
      else
      {
        UniPhoneLog.e(LOG_TAG, "Can not high light a invitation item");
      }
    }
    else
    {
      UniPhoneLog.e(LOG_TAG, "Can not find buddy " + aBuddy.getSipAddress());
    }
  }

  public boolean onBuddyInvited(Cbuddy aBuddy, int naResult)
  {
    // Any result of 0 or more counts as success and adds the buddy. A negative result shows the
    // failure toast. The method returns true either way.
    if (naResult > -1)
    {
      m_Adapter.addBuddy(aBuddy);
      m_Adapter.notifyDataSetChanged();
      UniPhoneLog.d(LOG_TAG, "Add invited buddy in to buddy list");
    }
    else
    {
      UniPhoneLog.d(LOG_TAG, "invite buddy failed");
      UiUtilities.popUpStringFromResources(this, R.string.add_buddy_toast_invite_failed); 
    }
    return true;
  }

  public boolean onBuddyPresence(Cbuddy aBuddy)
  {
    boolean bResult = false;
    // The list is redrawn only when updateBuddy reports that a row with this SIP address was
    // changed.
    bResult = m_Adapter.updateBuddy(aBuddy.getSipAddress(), aBuddy);
    if (bResult)
    {
      m_Adapter.notifyDataSetChanged();
      UniPhoneLog.d(LOG_TAG, "mUpdateBuddyListHandler called notifyDataSetChanged()");
    }
    return bResult;
  }

  public boolean onBuddyRevoked(Cbuddy aBuddy)
  {
    m_Adapter.removeBuddy(aBuddy.getSipAddress());
    m_Adapter.notifyDataSetChanged();
    // Removing a row shifts the positions of later rows, so any stored long-click position no
    // longer points at the same buddy and is cleared.
    m_nLongClickedSelectItemIndex = -1;
    UniPhoneLog.d(LOG_TAG, "revoked buddy has accept invitation, update buddy list");
    return true;
  }

  public boolean onGetBuddies(CbuddyVector aBuddyVector)
  {
    // The whole list is replaced. Unread-message highlighting is applied before the single
    // notifyDataSetChanged, so the first redraw already shows it.
    m_Adapter.setBuddyList(aBuddyVector);
    highlightUnreadMessageBuddyies();
    m_Adapter.notifyDataSetChanged();
    return true;
  }

  public boolean onInstantMessage(CinstantMessage aInstantMessage)
  {
    // Reports the message as not handled by this screen.
    return false;
  }

  public boolean onInviteAccepted(Cbuddy aBuddy)
  {
    // Removes the row found by this SIP address, then adds aBuddy again, so the row reflects the
    // accepted buddy's current data.
    m_Adapter.removeBuddy(aBuddy.getSipAddress());
    m_Adapter.addBuddy(aBuddy);    
    m_Adapter.notifyDataSetChanged();
    return true;
  }

  public boolean onOwnPresence(CbuddyPresence aBuddyPresence)
  {
    updateOwnPresence(aBuddyPresence);
    return true;
  }

  public boolean onRcsUserChanged()
  {
    // A fresh adapter drops every row of the previous user. CrcsManager is then asked for the own
    // presence; its return value is not kept here.
    m_Adapter = new BuddyListAdapter(this);
    setListAdapter(m_Adapter);
    CrcsManager.getOwnPresence();
    return true;
  }
// BuddyListInterface Implementation <-

  public boolean showAcceptInviteDialog(Cbuddy aInvite)
  {
    boolean bResult = true;
    // The short-click index is not set on this path. It may still be -1, in which case the accept
    // and block buttons find the invitation row by SIP address.
    m_SelectedInvitation = aInvite;
    showDialog(DIALOG_ACCEPT_INVITE_ID);
    // Brings UniPhoneTabActivity to the front. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already
    // at the top of the stack instead of stacking a new one.
    refreshUniPhonePendingIntent();
    return bResult;
  }

  // overide
  public boolean onContextItemSelected(MenuItem aItem)
  { 
    boolean bResult = true;    
    if (bResult)
    {
      // Reads the row recorded by onItemLongClicked. The call and chat actions reset that position
      // to -1. An unknown item id returns false, so the framework keeps looking for a handler.
      BuddyListViewItem listViewItem = (BuddyListViewItem)m_Adapter.getItem(m_nLongClickedSelectItemIndex); 
      Cbuddy selectedBuddy = (Cbuddy)listViewItem.getItemData();
      if (aItem.getItemId() == R.id.context_menu_call)
      {
        // Dials the buddy's user name through Cphone; the two empty strings and false are passed
        // as given.
        Cphone.dialCallIfReady(getBaseContext(), selectedBuddy.getUserName(), "", "", false);
        m_nLongClickedSelectItemIndex = -1;
      }
      else if (aItem.getItemId() == R.id.context_menu_delete)
      {
        createDeleteContactConfirmDialog(selectedBuddy);
      }
      else if (aItem.getItemId() == R.id.context_menu_open_chat)
      {
        launchChatActivity(selectedBuddy);
        m_nLongClickedSelectItemIndex = -1;
      }
      else
      {
        bResult = false;
      }
    }
    return bResult;
  }

  // overide
  public void onCreate(Bundle savedInstanceState)
  {
    // The order matters. m_Res must be set before createPresenceWidgets reads strings.
    // m_OwnPresence must be fetched before the status button and editor read it. The widgets must
    // exist before addNewPresenceNoteToList uses the presence list and its adapter.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.buddy_list);
    m_Res = getResources();
    m_Adapter = new BuddyListAdapter(this);
    setListAdapter(m_Adapter);
    m_OwnPresence = CrcsManager.getOwnPresence();                   
    createPresenceWidgets();
    addNewPresenceNoteToList(m_OwnPresence);
    if (savedInstanceState != null)
    {
      // Restores the invitation of an accept dialog that was open before the activity was
      // recreated.
      m_SelectedInvitation = (Cbuddy)savedInstanceState.getParcelable(KEY_SELECTED_INVITATION);
    }
    // An invitation passed in the start intent replaces any restored one and opens the accept
    // dialog right away.
    Parcelable invitation = getIntent().getParcelableExtra("ShowAcceptInviteDialog");
    if (invitation != null)
    {
      m_SelectedInvitation = (Cbuddy)invitation; 
      showDialog(DIALOG_ACCEPT_INVITE_ID);
    } 
    // Adds a row for every invitation already held in the InviteList singleton, such as ones
    // received while this screen did not exist.
    List<Cbuddy> inviteList =  InviteList.getInstance().get();
    for (Cbuddy invite : inviteList)
    {
      addIncomingInvite(invite);
    }
    Intent startServiceIntent = new Intent(BuddyList.this, UniPhoneService.class);
    // Binding through the application context must be undone the same way, which onDestroy does.
    // BIND_AUTO_CREATE starts the service if it is not running.
    getApplication().bindService(startServiceIntent, m_Connection, Context.BIND_AUTO_CREATE);
  }                      
         
  // overide
  public Dialog onCreateDialog(int naId)
  {
    // The framework calls this once per id and then reuses the dialog, which is why
    // onPrepareDialog refreshes the invitation text before each showing.
    Dialog dialog = null;
    switch (naId)
    {
      case DIALOG_STATUS_LIST_ID:
        dialog = createPresenceStatusSelectionDialog(this);
        break;
         
      case DIALOG_ACCEPT_INVITE_ID:
        dialog = createAcceptInviteDialog();
        break;
    }
    return dialog;
  }
  
  // overide
  public boolean onCreateOptionsMenu(Menu aMenu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.buddy_list_menu, aMenu);
    return true;
  }
				  
  // overide               
  public boolean onOptionsItemSelected(MenuItem aItem)
  {
    boolean bResult = true;
    Intent launchPreferencesIntent = null;
    Intent intent = null;

    // Log in and log out do nothing while the service is not bound. Exit stops the service and
    // then finishes this activity.
    int optionsId = aItem.getItemId();
         
    if (optionsId == R.id.menu_add_buddy)
    {
      bResult = launchAddBuddyActivity();
    } 
    else if (optionsId == R.id.menu_log_in)
    {        
    	if (m_UniPhoneService != null)
    	{
    	  m_UniPhoneService.logIn();
    	}
    }
    else if (optionsId == R.id.menu_log_out)
    {
        if (m_UniPhoneService != null)
        {
          m_UniPhoneService.logOut();
        }
    }
    else if (optionsId == R.id.menu_settings)
    {
      launchPreferencesIntent = new Intent().setClass(getApplicationContext(), UserPreferencesActivity.class);
      // onActivityResult only handles ACTIVITY_SELECT_IMAGE, so nothing is done with the result of
      // request code 1.
      startActivityForResult(launchPreferencesIntent, 1);
    }
    else if (optionsId == R.id.menu_exit)
    {
      Intent stopUniPhoneServiceIntent = new Intent(this, UniPhoneService.class);
      stopService(stopUniPhoneServiceIntent);
      finish();
    }
    else if (optionsId == R.id.menu_help)
    {
      intent = new Intent(this, HelpActivity.class);
      intent.putExtra("internalwebpage", HelpActivity.InternalWebPage.HELP.getCode());
      startActivity(intent);
    }
    else if (optionsId == R.id.menu_about)
    {
      intent = new Intent(this, AboutActivity.class);
      startActivity(intent);
    }
    else
    {
      bResult = false;
    }
         
    return bResult;
  }

  // overide
  public boolean onPrepareOptionsMenu(Menu aMenu)
  {       
    MenuItem menuLogIn = aMenu.findItem(R.id.menu_log_in);
    MenuItem menuLogOut = aMenu.findItem(R.id.menu_log_out);         
    boolean bShowMenuLogOut = false;
    boolean bShowMenuLogIn = false;         
    // Runs each time the menu opens, so exactly one of log in or log out is visible, based on
    // whether the VoIP phone is ready at that moment.
    if (Cphone.isVoipPhoneReady())
    {
      bShowMenuLogOut = true; 
    }
    else
    {
      bShowMenuLogIn = true;
    }
         
    menuLogIn.setVisible(bShowMenuLogIn);
    menuLogOut.setVisible(bShowMenuLogOut);         
    return true;
  }

  // overide
  protected void onActivityResult(int naRequestCode, int naResultCode, Intent aImageReturnedIntent)
  {
    super.onActivityResult(naRequestCode, naResultCode, aImageReturnedIntent);
    Cursor cursor;
     
    switch(naRequestCode)
    {
      case ACTIVITY_SELECT_IMAGE:
        // Only a successful pick is handled. The content URI is turned into a file path by
        // querying the DATA column of the first row. The file is then decoded and shown on the
        // own-image button.
        if(naResultCode == RESULT_OK)
        {        
          Uri selectedImageUri = aImageReturnedIntent.getData();                    
          String[] filePathColumn = { MediaStore.Images.Media.DATA };
          cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
          if (cursor != null)
          {
            cursor.moveToFirst();
            int nColumnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(nColumnIndex);
            Bitmap selectedImage = BitmapFactory.decodeFile(filePath);
            m_MyImageButton.setImageBitmap(selectedImage);
            cursor.close();
          }
        }
      break;
    }
  }
  // overide
  protected void onDestroy()
  {
    super.onDestroy();
    UniPhoneLog.d(LOG_TAG, "onDestroy - unregisterOnSharedPreferenceChangeListener");
    if (m_UniPhoneService != null)
    {
      // Passing null detaches this screen from the service's callbacks before the activity goes
      // away.
      m_UniPhoneService.registerBuddyList(null);
    }
    getApplication().unbindService(m_Connection);
  }

  // overide
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the pending invitation so a recreated activity can show the same accept dialog again.
    outState.putParcelable(KEY_SELECTED_INVITATION, m_SelectedInvitation);
  }

  // overide
  protected void onPrepareDialog(int naId,  Dialog aDialog)
  {
    switch (naId)
    {
      case DIALOG_ACCEPT_INVITE_ID:
        // Opening the accept dialog cancels the incoming invite notification. The message is
        // rebuilt as name + " " + prompt text, because the cached dialog may still show an earlier
        // invitation.
        NotificationUtilities.cancelNotification(getApplicationContext(), UiUtilities.INCOMING_INVITE_NOTIFICATION_ID);
        StringBuilder stringBuilder = new StringBuilder(m_SelectedInvitation.getName());
        stringBuilder.append(" ");
        stringBuilder.append(m_Res.getString(R.string.dialog_accept_invite_text));
        ((AlertDialog)aDialog).setMessage(stringBuilder);
        break;
    }
    super.onPrepareDialog(naId, aDialog);
  }

  // overide
  protected void onStart()
  {
    // Marks the buddy list as visible in VisibilityHandler while it is started; onStop clears the
    // mark.
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.BUDDY_LIST_ACTIVITY, true);
    super.onStart();
  }
  
  // overide
  protected void onStop()
  {
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.BUDDY_LIST_ACTIVITY, false);
    super.onStop();
  }

  /**
   * onServiceConnected takes the service from UniPhoneService.getInstance rather than from the
   * binder. It registers this screen before handling cached invitations and requesting buddies, so
   * the responses reach this screen's callbacks.
   */
  private ServiceConnection m_Connection = new ServiceConnection()
  {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
        m_UniPhoneService = UniPhoneService.getInstance();
         m_UniPhoneService.registerBuddyList(BuddyList.this);
         m_ActivityCommunicationManager = m_UniPhoneService.getActivityCommunicationManager();
         m_ActivityCommunicationManager.handleCachedInvitationForBuddyList();
         CrcsManager.getBuddies();
      }

      public void onServiceDisconnected(ComponentName className)
      {
         m_UniPhoneService = null;
         m_ActivityCommunicationManager = null;
      }
  };
               
  private CbuddyPresence addNewPresenceNoteToList(CbuddyPresence aPresence)
  {
    CbuddyPresence newPresence = null;
    // Appends a copy only when the note is not empty and the status and note pair is not already
    // in the list. It returns the copy, or null. A note n with status s is added once; calling
    // again with the same pair returns null.
    if ((aPresence.getPresenceNote().length() != 0) &&
        (isNewPresence(aPresence)))
    {
      newPresence = new CbuddyPresence();
      newPresence.setPresenceStatus(aPresence.getPresenceStatus());
      newPresence.setPresenceNote(aPresence.getPresenceNote());
      m_PresenceStatusList.add(newPresence);
      m_PresenceListAdapter.notifyDataSetChanged();
    }
    return newPresence;
  }

  private boolean buddyHasUnreadMessage(Cbuddy aBuddy)
  {
    boolean bResult = false; 
    // Loads the saved conversation for the buddy's SIP address. It returns true at the first
    // unread item, and false when there is no saved conversation or nothing is unread.
    List<ChatListItem> chatList = ChatConversationPersister.readConversationFromFile(aBuddy.getSipAddress(), this); 
    if (chatList != null)
    {        
      for (ChatListItem chatListItem : chatList)
      {
        if (chatListItem.isUnread())
        {
          bResult = true;
          break;
        }      
      }
    }
    return bResult;
  }

  private Dialog createAcceptInviteDialog()
  {
    // setCancelable(false) blocks the back key, so the user must choose accept, block or ignore.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    StringBuilder stringBuilder = new StringBuilder(m_SelectedInvitation.getName());
    stringBuilder.append(" ");
    stringBuilder.append(m_Res.getString(R.string.dialog_accept_invite_text));
    builder.setMessage(stringBuilder)
           .setCancelable(false)                  
           .setTitle(m_Res.getString(R.string.dialog_accept_invite_title))
           .setPositiveButton(m_Res.getString(R.string.dialog_accept_invite_accept_button)         
           , createInviteDialogPositiveButtonOnClickListener())
           .setNeutralButton(m_Res.getString(R.string.dialog_accept_invite_block_button), createInviteDialogNeutralButtonOnClickListener()) 
           .setNegativeButton(m_Res.getString(R.string.dialog_accept_invite_ignore_button), createInviteDialogNegativeButtonOnClickListener());                     
    Dialog dialog = builder.create();
    return dialog;
  }

  private Comparator<Cbuddy> createBuddyNameComparator()
  {
    Comparator<Cbuddy> comparator = new Comparator<Cbuddy>()
    {
      public int compare(Cbuddy aBuddy1, Cbuddy aBuddy2)
      {    
        // Compares names ignoring letter case.
        return aBuddy1.getName().compareToIgnoreCase(aBuddy2.getName());
      }
    };
    return comparator;
  }
    
  private Comparator<Cbuddy> createBuddyPresenceComparator()
  {
    Comparator<Cbuddy> comparator = new Comparator<Cbuddy>()
    {
      public int compare(Cbuddy aBuddy1, Cbuddy aBuddy2)
      {
        // Compares the integer presence status values and returns the constants -1, 0 or 1.
        return (aBuddy1.getPresenceStatus() < aBuddy2.getPresenceStatus())?COMPARATOR_LESS_THAN:
               (aBuddy1.getPresenceStatus() == aBuddy2.getPresenceStatus())?COMPARATOR_EQUAL:COMPARATOR_GREATER_THAN;
      }
    };
    return comparator;
  }
         
  private void createDeleteContactConfirmDialog(Cbuddy aBuddy)
  {
    // Builds a confirm dialog whose message is part 1 + " " + name + " " + part 2. Only the
    // positive button has a listener, which revokes the buddy.
    DialogContent dialogContent = new DialogContent(this);
    dialogContent.setIconId(R.drawable.ic_dialog_alert);
    dialogContent.setTitle(m_Res.getString(R.string.dialog_delete_contact_confirm_title));
    StringBuilder builder = new StringBuilder(m_Res.getString(R.string.dialog_delete_contact_confirm_message_part_1));
    builder.append(" ");
    builder.append(aBuddy.getName());
    builder.append(" ");
    builder.append(m_Res.getString(R.string.dialog_delete_contact_confirm_message_part_2));
    dialogContent.setMessage(builder.toString());
    dialogContent.setNegativeButton(true);
    dialogContent.setPositiveButton(true);       
    DialogInterface.OnClickListener positiveButtonListener = createDeleteDialogPositiveButtonOnClickListener();
    dialogContent.setPositiveButtonListener(positiveButtonListener);
    UiUtilities.popUpDialog(dialogContent);
  }

  private DialogInterface.OnClickListener createDeleteDialogPositiveButtonOnClickListener()
  {
    // The long-click index is read when the dialog opens, not when the user confirms.
    // onContextItemSelected leaves it set for the delete action for this reason. The row
    // itself is removed later, in onBuddyRevoked.
    final BuddyListViewItem viewItem = (BuddyListViewItem)m_Adapter.getItem(m_nLongClickedSelectItemIndex);
    DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface adialog, int naid)
      {
        CrcsManager.revokeBuddy((Cbuddy)viewItem.getItemData());
      }
    };
    return positiveButtonListener;
  }

  private View.OnClickListener createImageButtonOnClickListener()
  {      
    View.OnClickListener myimageButtonOnclickListner = new View.OnClickListener()
    {
      public void onClick(View aView)
      {
        // Opens the picker on internal-storage images. The chosen image comes back to
        // onActivityResult under ACTIVITY_SELECT_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTIVITY_SELECT_IMAGE );           
      }
    };
    return myimageButtonOnclickListner;
  }
         
  private DialogInterface.OnClickListener createInviteDialogNegativeButtonOnClickListener()
  {
    DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface aDialogInterface, int naId)
      {
        // Ignore only clears the selection and closes the dialog. The invitation row and its
        // InviteList entry stay, so it can be answered later.
        m_nShortClickedSelectItemIndex = -1;
        m_SelectedInvitation = null;
        aDialogInterface.cancel();
      }
    };
    return negativeButtonListener;
  }
         
  private DialogInterface.OnClickListener createInviteDialogNeutralButtonOnClickListener()
  {
    DialogInterface.OnClickListener neutralButtonListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface aDialogInterface, int naWhich)
      {
        // The row must be removed while m_SelectedInvitation is still set, because the address
        // search in removeSelectedInvitationFromList reads it. The invitation is then put in the
        // "friends" group and blocked.
        removeSelectedInvitationFromList();
        m_SelectedInvitation.getBuddyInfo().setGroup("friends");
        CrcsManager.blockBuddy(m_SelectedInvitation);
        m_nShortClickedSelectItemIndex = -1;
        m_SelectedInvitation = null;
      }
    };
    return neutralButtonListener;
  }
         
  private DialogInterface.OnClickListener createInviteDialogPositiveButtonOnClickListener()
  {
    DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface aDialogInterface, int naId)
      {
        // As with block, the row and InviteList entry are removed before the accept request is
        // sent and the selection is cleared.
        removeSelectedInvitationFromList();
        CrcsManager.acceptBuddy(m_SelectedInvitation);
        m_nShortClickedSelectItemIndex = -1;
        m_SelectedInvitation = null;
      }
    };
    return positiveButtonListener;
  }
         
  private void createMyImageButton()
  {
    m_MyImageButton = (ImageButton)findViewById(R.id.my_image_button);
    // Starts with a placeholder icon. The button is kept within IMAGE_SIZE and center-cropped, and
    // a tap opens the image picker.
    m_MyImageButton.setImageResource(R.drawable.btn_contact_add);
    m_MyImageButton.setAdjustViewBounds(true);
    m_MyImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    m_MyImageButton.setMaxHeight(IMAGE_SIZE);
    m_MyImageButton.setMaxWidth(IMAGE_SIZE);
    m_MyImageButton.setOnClickListener(createImageButtonOnClickListener());
  }
         
  private void createMyPresenceStatusButton()
  {
    m_PresenceStatusButton = (ImageButton)findViewById(R.id.my_status_button);              
    // The icon comes from PresenceHandler for the current own status. updateOwnPresence refreshes
    // it when the status changes.
    m_PresenceStatusButton.setImageDrawable(PresenceHandler.getPresenceIcon(m_OwnPresence.getPresenceStatus(),this));
    m_PresenceStatusButton.setOnClickListener(createPresenceStatusOnClickListener());
  }         
  private void createMyPresenceTextEditor()
  {
    m_PresenceTextEditor = (EditText)findViewById(R.id.my_status_editoer);
    m_PresenceTextEditor.setText(m_OwnPresence.getPresenceNote());
    m_PresenceTextEditor.setOnEditorActionListener(createPresenceTextOnEditorActionListener());
  }

  private List<CbuddyPresence> createPresenceStatusList()
  {
    List<CbuddyPresence> PresenceStatusList = new ArrayList<CbuddyPresence>();
    // Builds two fixed entries from string resources with the status values shown. The selection
    // dialog treats indexes 0 and 1 as these defaults and uses only their status.
    PresenceStatusList.add(new CbuddyPresence(m_Res.getString(R.string.dialog_presence_status_available), 2));
    PresenceStatusList.add(new CbuddyPresence(m_Res.getString(R.string.dialog_presence_status_offline), 1));
    return PresenceStatusList;
  }

  private View.OnClickListener createPresenceStatusOnClickListener()
  {
    View.OnClickListener presenceStatusOnClickListener = new View.OnClickListener()
    {
      public void onClick(View aView)
      {
        showDialog(DIALOG_STATUS_LIST_ID);
      }
    };
    return presenceStatusOnClickListener;
  }
         
  private Dialog createPresenceStatusSelectionDialog(Context aContext)
  {         
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
         
    // The list rows come from m_PresenceListAdapter, which is shared with m_PresenceStatusList.
    // Later changes to that list show up the next time the dialog is displayed.
    builder.setAdapter(m_PresenceListAdapter, createPresenceStatusSelectionDialogOnClickListener());
    builder.setTitle(R.string.dialog_presence_status_selection_title);         
    Dialog dialog = builder.create();
    return dialog;
  }
         
  private DialogInterface.OnClickListener createPresenceStatusSelectionDialogOnClickListener()
  {
    DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener()
    {         
      public void onClick(DialogInterface aDialogInterface, int naWhich)
      {
        // A position equal to the list size, one past the last entry, is the reset choice. It
        // trims the custom notes, builds a presence with the current status and a default note,
        // and sends it only if the current note differs.
        if (naWhich == m_PresenceStatusList.size())
        {
          // keep only the two default presence entries
          int i = 2;
          // Each removal at index 2 shifts the later entries down. A list of 5 loses three entries
          // and ends with size 2.
          while (m_PresenceStatusList.size() > i)
          {                             
            m_PresenceStatusList.remove(i);
          }
          CbuddyPresence resetPresence = new CbuddyPresence();
          resetPresence.setPresenceStatus(m_OwnPresence.getPresenceStatus());
          if (!m_OwnPresence.getPresenceNote().equals(resetPresence.getPresenceNote()))
          {
            CrcsManager.setOwnPresence(resetPresence);
          }
          m_PresenceListAdapter.notifyDataSetChanged();                               
        }
        else
        {
          // For the default entries only the status is copied, so the note keeps the
          // CbuddyPresence default. A custom entry is used whole. The request is sent only when
          // the status or the note differs from the own presence.
          CbuddyPresence selectedPresence = new CbuddyPresence();
          selectedPresence.setPresenceStatus(m_PresenceStatusList.get(naWhich).getPresenceStatus());
         
          if (naWhich >=2)
          {
            selectedPresence = m_PresenceStatusList.get(naWhich);
          }
          if ((m_OwnPresence.getPresenceStatus() != selectedPresence.getPresenceStatus()) ||
               !m_OwnPresence.getPresenceNote().equals(selectedPresence.getPresenceNote()))
          {                     
            CrcsManager.setOwnPresence(selectedPresence);
          }
        }
      }
    };
    return dialogOnClickListener;
  }
         
  private TextView.OnEditorActionListener createPresenceTextOnEditorActionListener()
  {         
    TextView.OnEditorActionListener textOnEditorActionListener = new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView aView, int naActionId, KeyEvent aEvent)
      {
        // Any editor action sends the edited note with the current status. m_OwnPresence itself
        // changes only when onOwnPresence reports back. The keyboard is then hidden and focus
        // cleared, and returning true consumes the action.
        String newPresenceNote = m_PresenceTextEditor.getText().toString();
        CbuddyPresence newPresence = new CbuddyPresence();
        newPresence.setPresenceStatus(m_OwnPresence.getPresenceStatus());
        newPresence.setPresenceNote(newPresenceNote);
        CrcsManager.setOwnPresence(newPresence);
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(m_PresenceTextEditor.getWindowToken(), NO_FLAGS);
        m_PresenceTextEditor.clearFocus();
        return true;
      }
    };
    return textOnEditorActionListener;
  }
         
  private void createPresenceWidgets()
  {
    // The list and its adapter are created before the buttons, which then read m_OwnPresence for
    // the initial icon and note.
    m_PresenceStatusList = createPresenceStatusList();
    m_PresenceListAdapter = new PresenceStatusListAdapter(this, m_PresenceStatusList);
    createMyImageButton();
    createMyPresenceStatusButton();
    createMyPresenceTextEditor();         
  }
         
  private boolean handleBuddyItemClicked(Cbuddy aBuddy)
  {
    boolean bResult = true;
    // Always opens the chat and returns true.
    UniPhoneLog.d(LOG_TAG, "ListItem clicked! [" + aBuddy.getName() + "]");
    launchChatActivity(aBuddy);
    return bResult;
  }    

  private void highlightUnreadMessageBuddyies()
  {
    // Only normal buddy rows are checked. Rows already highlighted and invitation rows are
    // skipped, and the conversation file is read once per checked buddy.
    for (int i = 0; i < m_Adapter.getCount(); i++)
    {
      BuddyListViewItem buddylistItem = (BuddyListViewItem)m_Adapter.getItem(i);
      if (buddylistItem.getItemType() == BuddyListAdapter.NORMAL_BUDDY_TYPE)
      {
        if (buddyHasUnreadMessage((Cbuddy)buddylistItem.getItemData()))
        {
          highlightBuddyItem((Cbuddy)buddylistItem.getItemData(), true);
        }          
      }
    }
  }
         
  private boolean isNewPresence(CbuddyPresence aPresence)
  {
    boolean bResult = true;
    for (CbuddyPresence presence : m_PresenceStatusList)
    {
      // A match needs both the same note and the same status, so the same note under another
      // status counts as new.
      if(presence.getPresenceNote().equals(aPresence.getPresenceNote()) &&
         presence.getPresenceStatus() == aPresence.getPresenceStatus())
      {
        bResult = false;
        break;
      }
    }

    return bResult;
  }                 
  
  private boolean launchAddBuddyActivity()
  {
    boolean bResult = true;
    Intent addBuddyActivity = new Intent(this, AddBuddy.class);
    startActivity(addBuddyActivity);
    return bResult;
  }
  
  private void refreshUniPhonePendingIntent()
  {    
    Intent intent = new Intent(this, UniPhoneTabActivity.class);  
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }
         
  private boolean removeSelectedInvitationFromList()
  {
    boolean bResult = false;
    // With a known position, the row is removed whatever its type, but only an invitation row is
    // also dropped from InviteList. With no position, invitation rows are searched by SIP address,
    // which needs m_SelectedInvitation to be set.
    if (m_nShortClickedSelectItemIndex != -1)
    {
      BuddyListViewItem listViewItem = (BuddyListViewItem)m_Adapter.getItem(m_nShortClickedSelectItemIndex);
      if(listViewItem.getItemType() == BuddyListAdapter.INCOMING_INVITATION_TYPE)
      {
        Cbuddy invite = ((Cbuddy)listViewItem.getItemData());
        InviteList.getInstance().remove(invite);
      }
      m_Adapter.removeDataSetItem(m_nShortClickedSelectItemIndex);
      m_Adapter.notifyDataSetChanged();
      bResult = true;
    }
    else
    {
      BuddyListViewItem item;
      for (int i=0; i<m_Adapter.getCount(); i++)
      {
        if (m_Adapter.getItemViewType(i) == BuddyListAdapter.INCOMING_INVITATION_TYPE)
        {
          item = (BuddyListViewItem)m_Adapter.getItem(i);
          Cbuddy invitation = (Cbuddy)item.getItemData();
          if (invitation.getSipAddress().equals(m_SelectedInvitation.getSipAddress()))
          {
            InviteList.getInstance().remove(invitation);  
            m_Adapter.removeDataSetItem(i);
            m_Adapter.notifyDataSetChanged();
            // Stops at the first matching invitation. If no row matches, the method returns false.
            return true;
          }
        }
      }
    }
    return bResult;
  }
         
  private void updateOwnPresence(CbuddyPresence aNewPresence)
  {
    // The note is added to the list before m_OwnPresence changes, because the list is compared
    // against the incoming presence, not the old one. The fields are then copied in place, and the
    // editor and status icon are refreshed.
    addNewPresenceNoteToList(aNewPresence);
    m_OwnPresence.setPresenceNote(aNewPresence.getPresenceNote());
    m_OwnPresence.setPresenceStatus(aNewPresence.getPresenceStatus());
    m_PresenceTextEditor.setText(m_OwnPresence.getPresenceNote());
    m_PresenceStatusButton.setImageDrawable(PresenceHandler.getPresenceIcon(m_OwnPresence.getPresenceStatus(), this));         
  }
}
