/*
 * Lists the app's bundled ringtones plus one platform-default entry as a single-choice list and
 * marks the one currently stored in Csettings. On a tap it stores the chosen file and plays a
 * preview. parseRingtoneSettings fills both the display names and a name-to-data map that later
 * steps read, so it must run before the adapter is set and before matchRingtoneUri. The preview
 * Ringtone is held in a field, so a new tap or onStop can stop the one already playing.
 */
package com.ixsarix.uniphone.menu_more;

import android.app.ListActivity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.callalert.RingtoneUtillity;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuMoreRingtoneActivity extends ListActivity {
	/**
	 * Pairs a ringtone's list index with the filename stored in settings; entries are looked up by
	 * display name.
	 */
	class RingtoneData{
		public final int m_position;
		public final String m_filename;
		public RingtoneData(int aPosition, String aFilename){
			m_position = aPosition;
			m_filename = aFilename;
		}
	}

	private final String PLATFORM_RINGTONE_URI = "";

	private Ringtone m_Ringtone = null;
	private String[] m_RingtoneNames = null;
	/**
	 * Keyed by display name, so when two entries share a name only the last one is kept.
	 */
	private Map<String, RingtoneData> m_RingtoneMap = new HashMap<String, RingtoneData>();

	public MenuMoreRingtoneActivity() {
	}

	public void parseRingtoneSettings() {
		List<String> customRingtoneNames = new ArrayList<String>();

		// Each item is "filename,display name", and only the name is trimmed: "bell, Bell Tone"
		// gives filename "bell" and name "Bell Tone". An item without a comma, such as "bell",
		// serves as both.
		final String[] ringtoneArray = getResources().getStringArray(R.array.custom_ringtones);

		for (int pos = 0; pos < ringtoneArray.length; pos++) {
			final String entry = ringtoneArray[pos];

			final int separatorIndex = entry.indexOf(",");
			String ringtoneFilename, ringtoneName;

			if (separatorIndex != -1) {
				ringtoneFilename = entry.substring(0, separatorIndex);
				ringtoneName = entry.substring(separatorIndex + 1).trim();
			} else {
				ringtoneFilename = ringtoneName = entry;
			}

			customRingtoneNames.add(ringtoneName);
			m_RingtoneMap.put(ringtoneName, new RingtoneData(pos, ringtoneFilename));
		}
		
		String platformRingtoneName = UniPhoneService.getInstance().getApplicationContext().getString(R.string.menu_more_subringtone_platform); 
		customRingtoneNames.add(platformRingtoneName);
		// The platform entry goes last, and its position is the map size before insertion; after
		// three custom entries it gets position 3, the last list index.
		m_RingtoneMap.put(platformRingtoneName, new RingtoneData(m_RingtoneMap.size(), PLATFORM_RINGTONE_URI));

		m_RingtoneNames = customRingtoneNames.toArray(new String[0]);
	}
	
	private int matchRingtoneUri(String aRingtoneFilename){

		int currentPos;

		// Resource URIs are first cut down to their filename; then both this value and each
		// candidate lose their extension, so "bell.ogg" matches "bell".
		if(aRingtoneFilename.startsWith("android.resource")){
			aRingtoneFilename = RingtoneUtillity.getFilenameFromUri(aRingtoneFilename);
		}
		aRingtoneFilename = RingtoneUtillity.stripFilenameExtension(aRingtoneFilename);

		//Default to platform default ringtone
		currentPos = m_RingtoneMap.size()-1;

		// HashMap iteration order is arbitrary, so when several filenames match, whichever is
		// found first wins.
		for (RingtoneData entry : m_RingtoneMap.values()) {

			if(aRingtoneFilename.equals(RingtoneUtillity.stripFilenameExtension(entry.m_filename))){
				currentPos = entry.m_position;
				break;
			}
		}
		return currentPos;
	}

	@Override
	public void onCreate(Bundle aBundle) {
		super.onCreate(aBundle);

		setContentView(R.layout.menu_more_activity);

		parseRingtoneSettings();

		setListAdapter(new ArrayAdapter<String>(this, R.layout.oneline_radiobutton_screen, android.R.id.text1, m_RingtoneNames));

		final ListView listView = getListView();

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		final String currentRingtone = Csettings.getCurrentRingtone();

		final int ringtoneId = matchRingtoneUri(currentRingtone);

		// setItemChecked does not fire onListItemClick, so opening the screen marks the stored
		// ringtone without playing it.
		listView.setItemChecked(ringtoneId, true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final ListView listView = getListView();
		final String ringtone = (String)listView.getItemAtPosition(position);
		// Maps the row's display name back to its filename, since Csettings stores the filename,
		// not the name.
		final String ringtoneFilename = m_RingtoneMap.get(ringtone).m_filename;

		Csettings.setCurrentRingtone(ringtoneFilename);

		playRingtone(ringtoneFilename);
	}

	private void playRingtone(String aFilename) {
		// The previous preview is stopped first, so only one plays at a time.
		stopRingtone();

		// A zero-length filename, or one for which createRingtoneUri yields an empty URI, plays
		// the system default ringtone instead.
		if (aFilename.length() > 0) {

			Uri uri = Uri.parse(RingtoneUtillity.createRingtoneUri(this, aFilename));

			if(uri.compareTo(Uri.EMPTY) != 0){
				m_Ringtone = RingtoneManager.getRingtone(this, uri);
			}else{
				m_Ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);	
			}
		} else {
			m_Ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
		}

		m_Ringtone.play();
	}

	private void stopRingtone() {
		if(m_Ringtone != null){
			if (m_Ringtone.isPlaying()) {
				m_Ringtone.stop();
			}
			m_Ringtone = null;
		}
	}

	@Override
	protected void onStart() {
		// focus flag of this screen
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_RINGTONE_ACTIVITY, true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_RINGTONE_ACTIVITY, false);
		// Stops any preview once the screen is no longer visible.
		stopRingtone();
		super.onStop();
	}
}
