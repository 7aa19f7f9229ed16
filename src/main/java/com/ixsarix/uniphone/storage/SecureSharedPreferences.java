/*
 * Wraps a private preferences file so that string values are written encrypted and read back
 * decrypted. The constructor loads a 128-bit AES key from a second private file, or generates and
 * saves one on first use; getString and the Editor both use that key. Each stored value is the
 * Base64 text of a fresh 16-byte IV followed by the AES/CBC ciphertext of the value's UTF-8 bytes,
 * so the same value stored twice gives different text.
 */
package com.ixsarix.uniphone.storage;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Preferences for secrets (passwords): each value is stored AES-encrypted in a preferences file
 * of its own. The key is made at random on first use and kept in the app's private storage.
 */
public class SecureSharedPreferences
{
	private static final String PREFERENCES_NAME = "secure_preferences";
	private static final String KEY_NAME = "secure_preferences_key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SharedPreferences m_Preferences;
	private final SecretKeySpec m_Key;

	public SecureSharedPreferences(Context aContext)
	{
		m_Preferences = aContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences keyStore = aContext.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
		// The key is kept Base64-encoded under the same name as its file; a missing entry means no
		// key has been made yet.
		String key = keyStore.getString(KEY_NAME, null);
		if (key == null)
		{
			try
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			// commit writes at once, so the key is on disk before any value is encrypted with it;
			// values encrypted with a key that was not kept could not be read with a newly
			// generated one.
			keyStore.edit().putString(KEY_NAME, key).commit();
		}
		m_Key = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}

	public String getString(String aKey, String aDefault)
	{
		String stored = m_Preferences.getString(aKey, null);
		if (stored == null)
		{
			return aDefault;
		}
		try
		{
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 bytes of the decoded data are the IV written by Editor.putString, and
			// the rest is ciphertext.
			cipher.init(Cipher.DECRYPT_MODE, m_Key, new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
		}
		catch (Exception e)
		{
			// Any failure here (bad Base64, data shorter than an IV, bad padding) yields the
			// caller's default instead of an exception.
			return aDefault;
		}
	}

	public Editor edit()
	{
		return new Editor();
	}

	public class Editor
	{
		/**
		 * Changes collect in the wrapped editor and reach the file only when commit is called.
		 */
		private final SharedPreferences.Editor m_Editor = m_Preferences.edit();

		public Editor putString(String aKey, String aValue)
		{
			// A null value removes the entry, so a later getString returns its default.
			if (aValue == null)
			{
				m_Editor.remove(aKey);
				return this;
			}
			try
			{
				byte[] iv = new byte[16];
				// A new random IV is made for each write. For example, a 6-byte value pads to one
				// 16-byte block, giving 32 bytes of data and a 44-character Base64 string.
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.ENCRYPT_MODE, m_Key, new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(aValue.getBytes("UTF-8"));
				byte[] data = new byte[iv.length + encrypted.length];
				System.arraycopy(iv, 0, data, 0, iv.length);
				System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
				m_Editor.putString(aKey, Base64.encodeToString(data, Base64.NO_WRAP));
			}
			catch (Exception e)
			{
				// Unlike getString, a failure here surfaces as an IllegalStateException instead of
				// being ignored.
				throw new IllegalStateException(e);
			}
			return this;
		}

		public boolean commit()
		{
			return m_Editor.commit();
		}
	}
}
