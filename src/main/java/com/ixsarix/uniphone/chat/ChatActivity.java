package com.ixsarix.uniphone.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.ActivityComunicationManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.rcs.BuddyList;
import com.ixsarix.uniphone.rcs.ChatActivityInterface;
import com.ixsarix.uniphone.rcs.PresenceHandler;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;
import com.ixsarix.uniphone.wrappers.CchatSession;
import com.ixsarix.uniphone.wrappers.CinstantMessage;

import java.util.List;

/**
 * Chat window for one buddy. It shows the saved conversation, sends messages through CrcsManager,
 * and receives presence, typing and incoming messages once the service is bound.
 */
public class ChatActivity extends Activity implements ChatActivityInterface
{
	protected static final String LOG_TAG = "ChatActivity";
	
	public static final String MESSAGE = "message";
	public static final String NAME = "name";
	public static final String BUDDY = "buddy";
	public static final String ADDRESS = "address";
	public static final String IMAGE = "image";
	
	// the first connect menu service id
	protected static final int MENU_CLEAR_CONVERSATION = Menu.FIRST;

	
	// used for displaying the chat messages 
	private ListView m_ChatListView;
	
	// the adapter that creates the ChatListView and represents the conversation data
	private ChatListAdapter m_ChatListAdaper;
	
	// the edittext used for getting the messages from the user
	private EditText m_OutEditText;
	
	// the button used for sending the messages 
	private Button m_SendButton;
	
	// the buddy associated to this chat
	Cbuddy m_Buddy;
	
	// Buddy image retrieved from file 
	private Bitmap m_BuddyImage;
	
	// chat session associated with Chat window, used for sending Instant Messages
	CchatSession m_ChatSession;
	
	// the full conversation list , it is obtained from the ConversationPersister from file if one exists 
	private List<ChatListItem> m_ChatListConversation;
	
	// flag for identifying if user is typing 
	private boolean m_bIsTyping = false;
	
	// the main interface class of uniphone
	private UniPhoneService m_UniPhoneService = null;
	
	private ActivityComunicationManager m_ActivityCommunicationManager = null;
	
	/**
	 * Sender of the last entry that had a name header. Together with the list size, it decides
	 * whether the next message gets a header.
	 */
	private boolean m_bLastMessageIsFromMe = false;
	
	private static final String ME = "Me";
	
	// custom title showing the buddy name and typing state
	private TextView m_CustomTitle;
	
	// image from presencestatus
	private ImageView m_PresenceIcon;
	
	/**
	 * Set it to false when user stop writing the text in the m_OutEditText field
	 * set it to true when user starts writing the text in the m_OutEditText field
	 * 
	 * @param baIsTyping
	 */
	public void setIsTyping(boolean baIsTyping)
	{
		// Every call sends a typing notice to the stack; the text watcher calls this only when the
		// field turns empty or non-empty.
		UniPhoneLog.v(LOG_TAG, "isTyping: " + baIsTyping);
		
		m_bIsTyping = baIsTyping;
		CrcsManager.setInstantMessageTyping(m_Buddy, m_ChatSession, baIsTyping);
	}
	
	private ServiceConnection m_Connection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName aClassName, IBinder aService)
		{
			// The binder is unused; the instance comes from the singleton, and binding only keeps
			// the service running.
			m_UniPhoneService = UniPhoneService.getInstance();
			// onPause registers null to undo this.
			m_UniPhoneService.registerChatActivity(ChatActivity.this);
			m_ActivityCommunicationManager = m_UniPhoneService.getActivityCommunicationManager();
			m_ActivityCommunicationManager.highLightBuddyListItem(m_Buddy, false);
		}
		
		public void onServiceDisconnected(ComponentName className) 
		{
			m_UniPhoneService = null;
		}
	};
	
	private TextView.OnEditorActionListener m_EnterListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView aView, int naActionId, KeyEvent aEvent)
		{
			// The short-circuit keeps aEvent from being read for other actions, where it can be
			// null. Sending only on key-up stops one Enter press from sending twice. Returning
			// true consumes every editor action.
			if (naActionId == EditorInfo.IME_NULL && aEvent.getAction() == KeyEvent.ACTION_UP) 
			{
				String sMessage = aView.getText().toString();
				sendMessage(sMessage);
		    }
		    return true;
		}
	};
	
	private final TextWatcher m_TextChangeWatcher = new TextWatcher() 
	{
		public void afterTextChanged(Editable aEditable) 
		{
		}

	    public void onTextChanged(CharSequence aText, int naStart, int naBefore, int naCount) 
	    {
	    	// Only the change between empty and non-empty sends a notice, not every keystroke.
	    	// Clearing the field after sending reports typing false.
	    	if(aText.length() > 0 && !m_bIsTyping)
	    	{
	    		setIsTyping(true);
	    	}
	    	else if(aText.length() == 0 && m_bIsTyping) 
	    	{
	    		setIsTyping(false);
	    	}
	    }

	    public void beforeTextChanged(CharSequence aText, int naStart, int naCount, int naAfter) {
	    }
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{
	    aMenu.add(0, MENU_CLEAR_CONVERSATION, 0, getResources().getString(R.string.chat_menu_clear_conversation)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);  
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) 
	{
	    boolean bResult = false;
	
	    switch (aItem.getItemId()) 
	    {
	    	case MENU_CLEAR_CONVERSATION:
	    	{
	    		// The adapter holds this same list, so it is cleared in place rather than
	    		// replaced.
	    		m_ChatListConversation.clear();
	    		m_ChatListAdaper.notifyDataSetChanged();
	    		// clear the file
	    		ChatConversationPersister.deleteConversationFile(m_Buddy.getSipAddress(), this);
	    		
	    		bResult = true;
	    		break;
	    	}
	    	default:
	    	{
	    		break;
	    	}
	    }
	    return bResult;
	}
	
	@Override
	public boolean onBuddyPresence(Cbuddy aBuddy)
	{
		// check if related Buddy has changes in presence , if yes update presence icon ( cloud )
		boolean bResult = false;
		// Only this chat's buddy updates the title. The display name falls back to the plain name
		// when empty.
		if(aBuddy.equals(m_Buddy))
		{
			String sName = aBuddy.getDisplayName();
			if(sName.length() == 0)
			{
				sName = aBuddy.getName();
			}
			
			m_CustomTitle.setText(sName);
			m_PresenceIcon.setImageDrawable(PresenceHandler.getPresenceIcon(aBuddy.getPresenceStatus(), this));
			bResult = true;
		}
		return bResult;
	}
	
	@Override
	public boolean onInstantMessage(CinstantMessage aInstantMessage)
	{
		boolean bResult = false;
		// if we already have an opened chat with that buddy do something else return false
		if(aInstantMessage.getBuddy().equals(m_Buddy))
		{
			String sName = aInstantMessage.getBuddy().getName();
			addInstantMessage(false, sName, aInstantMessage.getMessage());
			
			bResult = true;
		}
		return bResult; 
	}
	
	
	
	@Override
	public boolean onInstantMessageTyping(Cbuddy aBuddy, CchatSession aChatSession, boolean baIsTyping)
	{
		// check if the typing buddy is our current buddy, if yes show "is typing" in custom title
		if(aBuddy.equals(m_Buddy))
		{
			if(baIsTyping)
			{
				m_CustomTitle.setText(m_Buddy.getName() + " " + getString(R.string.chat_buddy_is_typing));
			}
			else
			{
				m_CustomTitle.setText(m_Buddy.getName());
			}
		}
		return true;
	}
	
	@Override
	public boolean onOwnPresence(CbuddyPresence aBuddyPresence)
	{
		return false;
	}
	
	@Override
	public boolean onRcsUserChanged()
	{
		// A change of RCS user closes the chat.
		finish();
		return true;
	}
	
	protected void sendMessage(String saMessage)
	{
		// Null and empty messages are ignored. Own messages are shown under the label "Me".
		if(saMessage != null)
		{
			// add the message to the chat list
			if(saMessage.length() > 0)
			{
				addInstantMessage(true,"Me",saMessage);
				m_OutEditText.setText("");
				m_ChatListAdaper.notifyDataSetChanged();
				// create the parcelable instant message instance
				CinstantMessage instantMessage = new CinstantMessage(m_Buddy, m_ChatSession, saMessage, true);
				// send it trough the JNI interface to the stack
				CrcsManager.sendInstantMessage(instantMessage);
			}
		}
	}
	
	/**
	 * Runs on every onResume, so the list is reread from the file onPause wrote, and a new adapter
	 * wraps it.
	 */
	protected void setupChat() 
	{
		//Initialize the array that will hold all the instantmessages
		m_ChatListConversation = ChatConversationPersister.readConversationFromFile(m_Buddy.getSipAddress() , this);
		// The newest full item of the reloaded list tells who sent last.
		for (ChatListItem item : m_ChatListConversation)
		{
			if (item instanceof ChatListItemFull)
			{
				m_bLastMessageIsFromMe = ((ChatListItemFull) item).isMe();
			}
		}
        
        // Initialize the ChatListAdapter
        m_ChatListAdaper = new ChatListAdapter (this, m_ChatListConversation, m_BuddyImage);
        m_ChatListView = (ListView) findViewById(R.id.chat_list);
        m_ChatListView.setAdapter(m_ChatListAdaper);
        
        // assign the text field for incoming data that will be sent
        m_OutEditText = (EditText) findViewById(R.id.edit_text_out);
        m_OutEditText.setOnEditorActionListener(m_EnterListener);
        m_OutEditText.addTextChangedListener(m_TextChangeWatcher);
        
        // assign the send button
        m_SendButton = (Button) findViewById(R.id.button_send);
        m_SendButton.setOnClickListener(createSendButtonOnClickListener());
        
        // mark all messages from buddyList as read
        setAllMessagesAsRead();
        
        
	}

	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.chat_list_view);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chat_custom_title);
        // The buddy must arrive as a Parcelable extra keyed by this class's package name. It is
        // used without a null check, so the extra is required.
        m_Buddy = getIntent().<Cbuddy>getParcelableExtra(ChatActivity.class.getPackage().getName());
        
        m_CustomTitle = (TextView)findViewById(R.id.chat_title_name_and_address);
        m_CustomTitle.setText(m_Buddy.getName());
        m_PresenceIcon = (ImageView)findViewById(R.id.chat_title_presence_icon);
        m_PresenceIcon.setImageDrawable(PresenceHandler.getPresenceIcon(m_Buddy.getPresenceStatus(), this));
        
        // Loaded here, before onResume calls setupChat, so the adapter gets the image.
        m_BuddyImage = BuddyList.getBuddyImageFromFile(m_Buddy.getSipAddress(), this);
        
        Intent startServiceIntent = new Intent(this,UniPhoneService.class);
    	// Bound through the application context; unbindService in onDestroy must use the same
    	// context.
    	getApplication().bindService(startServiceIntent, m_Connection, BIND_AUTO_CREATE);
    }
    
    @Override
	protected void onDestroy()
    {
    	super.onDestroy();
    	getApplication().unbindService(m_Connection);	
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// if the user closes the Chat activity save the chat list into a file
    	// it should be retrieved again when Chat Activity is started again 
    	ChatConversationPersister.writeConversationToFile(m_Buddy.getSipAddress(), m_ChatListConversation, this);
    	// Each resume opens a new session, and this closes it.
    	CrcsManager.closeChatSession(m_ChatSession);
    	
    	// if the user closed the window it means that he is not typing
    	setIsTyping(false);
    	
    	UniPhoneService.getInstance().registerChatActivity(null);
    	// Because of this finish(), leaving the foreground always ends the activity. Reopening
    	// goes through onCreate and reloads the file saved above.
    	finish();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	setupChat();
    	m_ChatSession = new CchatSession();
    	CrcsManager.addBuddyToChat(m_Buddy, m_ChatSession);
    }
    
    @Override
    protected void onStart()
    {
		// onStop passes the same id; the two calls must match.
		VisibilityHandler.setActivityIsInForeground( VisibilityHandler.CHAT_ACTIVITY,true);
		super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	VisibilityHandler.setActivityIsInForeground( VisibilityHandler.CHAT_ACTIVITY,false);
    	super.onStop();
    }
    
    /**
     * Add a chat message to the conversation list
     * if the sender differs from the last message's sender (or the list is empty)
     * add the sender's name together with the message,
     * otherwise just add the message text
     * 
     * @param bIsFromMe
     * @param saFrom
     * @param saMessage
     */
    private void addInstantMessage(boolean bIsFromMe, String saFrom, String saMessage)
    {
    	// Example: "Me" sends twice, then the buddy replies. The list becomes a full entry for Me,
    	// a text entry, then a full entry for the buddy.
    	if(m_bLastMessageIsFromMe == bIsFromMe && m_ChatListConversation.size() > 0)
    	{
    		m_ChatListConversation.add(new ChatListItemText(saMessage));
    	}
    	else
    	{
    		m_ChatListConversation.add(new ChatListItemFull(saFrom, saMessage, bIsFromMe));
    		m_bLastMessageIsFromMe = bIsFromMe;	
    	}
    	m_ChatListAdaper.notifyDataSetChanged();
    }
    
    /**
     * This listener is responsible for retrieving the data from the edittext field
     * and packing it into an CinstantMessage class object for sending to the stack
     * 
     * @return
     */
    private View.OnClickListener createSendButtonOnClickListener()
    {
    	View.OnClickListener listener = new View.OnClickListener()
        {
			public void onClick(View aView)
			{
				String sMessage = m_OutEditText.getText().toString();
				sendMessage(sMessage);
			}
		};
		return listener;
    }
    
    private void setAllMessagesAsRead() 
    {
    	// Clears unread flags in memory only; they reach the file when onPause saves.
    	for(ChatListItem item : m_ChatListConversation)
    	{
    		item.setUnread(false);
    	}
    }
    
}
