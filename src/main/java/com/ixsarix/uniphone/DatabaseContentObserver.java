/*
 * Relays content-provider change notifications. Subclasses register an instance with a
 * ContentResolver, and onChange hands the fixed content type to every listener registered at that
 * moment. All list access is synchronized on the list itself, so listeners may be added and
 * removed from other threads.
 */
package com.ixsarix.uniphone;

import android.database.ContentObserver;

import java.util.ArrayList;

/**
 * General purpose observer for database content.
 * It listens to changes in the content and informs 
 * its registered listeners.
 */
public class DatabaseContentObserver extends ContentObserver
{
    private static final String         LOG_TAG                 = "DatabaseContentObserver";
    private ArrayList<ContentChangeListenerInterface> m_ListenerList = new ArrayList<ContentChangeListenerInterface>(); 
    private int                         m_nObserveContentType   = 0;
    
	public DatabaseContentObserver( int naContentType )
	{
		// With a null Handler, onChange is called on the framework's delivering thread rather than
		// the main thread, so listeners must not assume the UI thread.
		super( null );
        m_nObserveContentType = naContentType;
	}

	@Override
	public void onChange( boolean baSelfChange )
	{
		super.onChange( baSelfChange );
		UniPhoneLog.v( LOG_TAG, "Calling onChange" );
		ArrayList<ContentChangeListenerInterface> listeners;
		synchronized ( m_ListenerList )
		{
			// The listeners are copied under the lock and called outside it, so a listener can
			// register or unregister during its callback without disturbing the loop or holding
			// the lock.
			listeners = new ArrayList<ContentChangeListenerInterface>( m_ListenerList );
		}
		for ( ContentChangeListenerInterface listener : listeners )
		{
        	listener.onContentChange( m_nObserveContentType );
		}
	}

	public void registerListener( ContentChangeListenerInterface aContentChangeListener )
	{
		synchronized ( m_ListenerList )
		{
			// Duplicates are ignored, so each listener gets exactly one call per change.
			if ( m_ListenerList.contains( aContentChangeListener ) == false )
			{
				m_ListenerList.add( aContentChangeListener );
			}
		}
	}

	public void uninitialize()
	{
		synchronized ( m_ListenerList )
		{
			m_ListenerList.clear();
		}
	}

	public boolean unregisterListener( ContentChangeListenerInterface aContentChangeListener )
	{
		synchronized ( m_ListenerList )
		{
			return m_ListenerList.remove( aContentChangeListener );
		}
	}
}
