package com.ixsarix.uniphone.rcs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyInfo;

/**
 * This class implements AddBuddy functionality.
 */
public class AddBuddy extends Activity
{  
    /**
     * Both fields are assigned in onCreate. The text watcher and the click listener read them, so
     * neither listener may run before onCreate.
     */
    private EditText m_AddressEditText = null;
    private Button m_SubmitButton = null;
    
    /** This TAG is used for logging messages. */
    static final String LOG_TAG = "Add_Buddy";
    
    /** The default user group id. */
    static final String DEFAULT_USER_GROUP_ID = "friends";
    
    /** This is the ctor of the class. */
    public AddBuddy() 
    {
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_buddy);
        // The button is found and disabled before the watcher is attached, so m_SubmitButton is
        // already set whenever onTextChanged runs.
        initialiseSubmitButton();
        initialiseAddressEditText();
    }
    
    //----------------------------------------------------------------------------------------------
    // TextWatcher Listener creators
    //----------------------------------------------------------------------------------------------
    
    /**
     * Creates a new instance of a TextWatcher that handles changed in the 
     * address edittext field.
     * 
     * @return a new instance of a TextWatcher
     */
    private TextWatcher createAddressEditTextChangedListener()
    {
       TextWatcher theChangedListener = new TextWatcher()
       {
           /** {@inheritDoc} */
           @Override
           public void afterTextChanged(Editable aEditable) 
           {}

           /** {@inheritDoc} */
           @Override
           public void beforeTextChanged(CharSequence aCharSequence, int naStart, int naCount,
                                         int naAfter) 
           {}

           /** {@inheritDoc} */
           @Override
           public void onTextChanged(CharSequence aCharSequence, int naStart, int naBefore, int naCount) 
           {                
              // This reads the field rather than aCharSequence. Any non-empty text, even spaces
              // only, enables the button.
              if( m_AddressEditText.getText().length() == 0 )
              {
                 m_SubmitButton.setEnabled(false);
              }
              else
              {
                 m_SubmitButton.setEnabled(true);
              }
           }
       };
       return theChangedListener;
    }
    
    //----------------------------------------------------------------------------------------------
    //Click Listener creators
    //----------------------------------------------------------------------------------------------
    
    /**
     * Creates a new listener that handles clicks on the Submit button.
     * 
     * @return a new instance of a onClickListener
     */
    private View.OnClickListener createSubmitButtonOnClickListener()
    {
       View.OnClickListener theListener = new View.OnClickListener()
       {
           /** {@inheritDoc} */
           @Override
           public void onClick(View aView) 
           {
              // finish runs whatever submitInvitation returns, so a false result is never shown to
              // the user.
              submitInvitation();
              finish();
           }
       };
       return theListener;
    }
    
    //----------------------------------------------------------------------------------------------
    //Initialization methods
    //----------------------------------------------------------------------------------------------
   
    /**
     * Initialise the address edittext field.
     */
    private void initialiseAddressEditText()
    {
        m_AddressEditText = (EditText)findViewById(R.id.add_buddy_address);
        
        TextWatcher theTextChangedListener = createAddressEditTextChangedListener();
        m_AddressEditText.addTextChangedListener(theTextChangedListener);
    }
    
    /**
     * Initialise the Submit button, disabled at start.
     */
    private void initialiseSubmitButton()
    {
        m_SubmitButton = (Button)findViewById(R.id.add_buddy_commit_button);
        // The button starts disabled because the address field starts empty; the text watcher then
        // keeps it in step with the field.
        m_SubmitButton.setEnabled(false);
        
        //Creates a new listener on the Submit button
        View.OnClickListener theOnClickListener = createSubmitButtonOnClickListener();
        m_SubmitButton.setOnClickListener(theOnClickListener);
    }
    
    /**
     * Send and invitation according to the fields values.
     * 
     * @return true if the request has been passed to the RCS client.
     */
    private boolean submitInvitation()
    {
       // The address is sent as typed, with no trimming or format check here.
       String sInvitationAddress = m_AddressEditText.getText().toString();
       Cbuddy theBuddy = new Cbuddy();
       theBuddy.setSipAddress(sInvitationAddress);
       
       CbuddyInfo theBuddyInfo = new CbuddyInfo();
       // A new, empty CbuddyInfo is attached so the buddy carries an info object.
       theBuddy.setBuddyInfo(theBuddyInfo);
       
       // The return value only says whether CrcsManager.inviteBuddy accepted the request. Delivery
       // of the invitation is not known here.
       return CrcsManager.inviteBuddy(theBuddy);
    }
}
