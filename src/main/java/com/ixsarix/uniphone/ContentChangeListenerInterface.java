package com.ixsarix.uniphone;

public interface ContentChangeListenerInterface
{
    /**
     * Passed to onContentChange so a listener can tell which observer fired.
     */
    public final static int             CONTENT_TYPE_CALL_LOG   = 1;
    public final static int             CONTENT_TYPE_CONTACT    = 2;
    
    /**
     * Handler for content changes
     * 
     * @param naContentType Type of content 
     */
    public void onContentChange( int naContentType );
}
