/*
 * Stores each chat conversation as a Java-serialized List<ChatListItem> in app-private storage.
 * The file name is the value of Csettings.getSipUserName() joined directly to the remote address.
 * Reading returns an empty list on any failure, writing logs errors as stack traces and carries
 * on, and deletion only logs whether it worked.
 */
package com.ixsarix.uniphone.chat;

import android.content.Context;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatConversationPersister
{
	private static final String LOG_TAG = "ChatConversationPersister";
	
	public static void deleteConversationFile(String saAddress, Context aContext)
	{
        // Context.deleteFile returns false when no file exists, so clearing a conversation that
        // was never saved logs an error.
        boolean bFileDeleted = aContext.deleteFile(Csettings.getSipUserName() + saAddress);
        if(!bFileDeleted)
        {
        	UniPhoneLog.e(LOG_TAG, "conversation file: " + saAddress+ " could not be deleted");
        }
        else
        {
        	UniPhoneLog.d(LOG_TAG, "conversation file: " + saAddress+ " deleted");
        }
	}
	
	@SuppressWarnings({ "unchecked", "finally" })
	public static List<ChatListItem> readConversationFromFile(String saAddress, Context aContext)
	{
		// Starts as an empty list so that, when the file is missing or unreadable, callers get an
		// empty conversation they can add to rather than null.
		List<ChatListItem> savedConversation = new ArrayList<ChatListItem>();	 
        FileInputStream fis = null;
        try 
        { 
            fis = aContext.openFileInput(Csettings.getSipUserName() + saAddress); 
            ObjectInputStream ois = new ObjectInputStream(fis); 
            // The cast is unchecked: element types are not verified here. A class mismatch or a
            // changed serialVersionUID throws during readObject and lands in the generic catch,
            // leaving the empty list.
            savedConversation = (List<ChatListItem>) ois.readObject(); 
        } 
        // probably the save file does not exist
        catch(FileNotFoundException  ex)
        {
        	UniPhoneLog.d(LOG_TAG, "conversation file not found, OK for newly initialized conversations");
        }
        catch (Exception e)
        {
			e.printStackTrace();
		}
        finally
        {
            if (fis != null)
            {
                try { fis.close(); } catch (Exception closeEx) { closeEx.printStackTrace(); }
            }
        }
        
        UniPhoneLog.d(LOG_TAG, "readConversationFromFile " + savedConversation.size() + " messages read" );
        
        return savedConversation;
    } 
	
	public static void writeConversationToFile(String saAddress, List<ChatListItem> aConversation, Context aContext)
	{
        FileOutputStream fos = null;
        try 
        { 
            // MODE_PRIVATE truncates any earlier file, so each write replaces the whole saved
            // conversation with the current list.
            fos = aContext.openFileOutput(Csettings.getSipUserName() + saAddress, Context.MODE_PRIVATE); 
            ObjectOutputStream oos = new ObjectOutputStream(fos); 
            oos.writeObject(aConversation); 
            // Closing the object stream flushes its buffered bytes to the file. The finally block
            // then closes fos again, which has no effect on a stream that is already closed.
            oos.close(); 
        } 
        catch (Exception e) 
        { 
        	e.printStackTrace();
        } 
        finally
        {
            if (fos != null)
            {
                try { fos.close(); } catch (Exception closeEx) { closeEx.printStackTrace(); }
            }
        }
	}
}
