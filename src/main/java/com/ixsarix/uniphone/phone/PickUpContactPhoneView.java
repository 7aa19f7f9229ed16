package com.ixsarix.uniphone.phone;

import android.content.Context;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.wrappers.Contact;

/**
 * @brief    PhoneView with support for picking a contact
 * @see      PhoneView
 */
abstract public class PickUpContactPhoneView extends PhoneView {
    /** Index of the first contact number */
    private static final int FIRST_CONTACT = 0;
    /** Number count of a contact with exactly one number */
    private static final int ONE_CONTACT = 1;
    /** @brief The application context */
    protected Context m_Context = null;

    /**
     * @brief Constructor
     * @param aContext - Context
     * @param naViewId - Layout resource id
     */
    public PickUpContactPhoneView(final Context aContext, final int naViewId) {
        super(aContext, naViewId);
        // Kept for the pop-ups and the number selection dialog.
        m_Context = aContext;
    }

    public void handlePickUpContact(final Contact aContact){
        // Null numbers show a "no number" pop-up. More than one number opens a selection dialog
        // with this view as target. Exactly one is passed straight to handleSelectedNumber. An
        // empty list does nothing.
        if (aContact.getNumbers() == null) {
            UiUtilities.popUpStringFromResources(m_Context, R.string.multiple_number_select_dialog_no_number);
        } else if (aContact.getNumbers().size() > ONE_CONTACT) {
            UiUtilities.popUpMultiNumberSelectionDialog(aContact, m_Context, this);
        } else if (aContact.getNumbers().size() == ONE_CONTACT) {
        	handleSelectedNumber(aContact.getNumbers().get(FIRST_CONTACT));
        }
    }

    /**
     * @brief Contact selector callback
     * @param saSelectedNumber - The selected number from the list of contacts
     */
	abstract public void handleSelectedNumber(String saSelectedNumber);
}
