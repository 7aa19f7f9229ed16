/*
 * Sends each log message either to the native logger or to the Android log, and optionally copies
 * it to a file on external storage. A message goes to the Android log only if its priority passes
 * FeatureManager.logLevel(). The static initializer opens a file named with a timestamp, but only
 * when storage is mounted and file logging is enabled. writeToFile rotates the file at 10 MB by
 * renaming it to the backup name and reopening the original name. s_bDoLogging gates every file
 * write, and any I/O failure clears it.
 */
package com.ixsarix.uniphone;

import android.os.Environment;
import android.util.Log;

import com.ixsarix.uniphone.jni.CuniPhoneLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UniPhoneLog
{
	/** Constants for logging and debugging */
	private static final String LOG_TAG = "UniPhoneLog";

	private static final String FILENAME = "uniphone";
	private static final String FILENAME_DATE_FORMAT = "dd_MM_yyyy-HH_mm_ss";
	private static final String FILE_ENDING = ".log";
	private static final String BACKUP_FILE_ENDING = ".bak";
	private static final String PATH = "/Android/data/com.ixsarix.uniphone/files";

	private static OutputStreamWriter s_OutputStreamWriter;
	
	/**
	 * 10,485,760 bytes. The size is checked before each write, so the file can grow past this by
	 * one message.
	 */
	private static final long MAX_FILE_SIZE = 1024 * 1024 * 10; //10 MB max logfile size
	
	/**
	 * Set once at class load, so every rotation renames to this same backup name.
	 */
	private static File s_BackupFile = null;
	private static boolean s_bDoLogging =  false;
	private static boolean s_bLogWithCLog = false;
	
	/**
	 * After this, writeToFile skips the file. Nothing in this class reopens it.
	 */
	public static void closeLog()
	{
		//closes the logging to file stream
		if(s_bDoLogging)
		{
			try
			{
				s_OutputStreamWriter.close();
				s_bDoLogging =  false;
			}
			catch(IOException e)
			{
				Log.e(LOG_TAG, e.toString());
				s_bDoLogging =  false;
			}
		}
	}

	private static void debug(String tag, String msg)
	{
		Log.d(tag, msg);
		writeToFile(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		// With native logging on, this class skips both the level check and the log file.
		if(s_bLogWithCLog)
		{
			CuniPhoneLog.log(Log.DEBUG, tag, msg);
		}
		else
		{
			log(Log.DEBUG, tag, msg);
		}
	}

	private static void error(String tag, String msg)
	{
		Log.e(tag, msg);
		writeToFile(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		if(s_bLogWithCLog)
		{
			CuniPhoneLog.log(Log.ERROR, tag, msg);
		}
		else
		{
			log(Log.ERROR, tag, msg);
		}
	}

	/**
	 * @param baLogWithCLog whether to log through the native log
	 */
	public static void enableLogWithCLog(boolean baLogWithCLog)
	{
		UniPhoneLog.s_bLogWithCLog = baLogWithCLog;
	}

	private static void info(String tag, String msg)
	{
		Log.i(tag, msg);
		writeToFile(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		if(s_bLogWithCLog)
		{
			CuniPhoneLog.log(Log.INFO, tag, msg);
		}
		else
		{
			log(Log.INFO, tag, msg);
		}
	}

	/**
	 * A message is shown only if its priority is at least the configured level. With level WARN
	 * (5), ERROR (6) passes but INFO (4) is dropped.
	 */
	public static void log(int priority, String tag, String msg)
	{
		switch(priority)
		{
		case Log.INFO:
			if(FeatureManager.logLevel() <= Log.INFO)
			{
				info(tag, msg);
			}
			break;
		case Log.DEBUG:
			if(FeatureManager.logLevel() <= Log.DEBUG)
			{
				debug(tag, msg);
			}
			break;
		case Log.ERROR:
			if(FeatureManager.logLevel() <= Log.ERROR)
			{
				error(tag, msg);
			}
			break;
		case Log.WARN:
			if(FeatureManager.logLevel() <= Log.WARN)
			{
				warning(tag, msg);
			}
			break;
		case Log.VERBOSE:
		// Any unknown priority is treated as verbose.
		default  :
			if(FeatureManager.logLevel() <= Log.VERBOSE)
			{
				verbose(tag, msg);
			}
			break;
		}
	}

	/**
	 * These initializers sit above the static block, so they run before it. If moved below it,
	 * they would reset the file and name that openFile sets.
	 */
	private static File s_File = null;
	private static String s_Filename = "";
	static
	{
		//only enable file logging if an external storage is mounted and file logging is enabled
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if(FeatureManager.isFileLogEnabled())
			{
				Log.d(LOG_TAG, "Log files stored at: " + Environment.getExternalStorageDirectory() + PATH);
				DateFormat lFormat = new SimpleDateFormat(FILENAME_DATE_FORMAT);   
				Date lDateNow = new Date(System.currentTimeMillis());
				// Both names use the same timestamp, so the backup and live files share a stem.
				s_BackupFile = new File(Environment.getExternalStorageDirectory().toString() + PATH, FILENAME + (lFormat.format(lDateNow)) + BACKUP_FILE_ENDING);
				s_Filename = FILENAME + (lFormat.format(lDateNow)) + FILE_ENDING;
				openFile(s_Filename);
			}
		}
	}

	private static void openFile(String saFilename)
	{
		boolean lbGood = true;
		s_File = new File(Environment.getExternalStorageDirectory().toString() + PATH, saFilename);

		try
		{
			// A file that already exists is not an error: createNewFile simply returns false.
			s_File.getParentFile().mkdirs();
			s_File.createNewFile();
		}
		catch(IOException e)
		{
			Log.e(LOG_TAG, e.toString());  
			lbGood = false;
		}

		try
		{
			// The stream is opened without append, so after rotation the file starts out empty.
			FileOutputStream lFout = new FileOutputStream(s_File);
			s_OutputStreamWriter = new OutputStreamWriter(lFout);
		}
		catch(FileNotFoundException e)
		{
			Log.e(LOG_TAG, e.toString());
			lbGood = false;
		}

		// If either step failed, file logging stays off even if a writer was created.
		if(lbGood)
		{
			s_bDoLogging =  true;
		}
		else
		{
			s_bDoLogging =  false;
		}
	}

	private static void switchFile()
	{
		//used to switch output writer when current file is getting too large.
		if(s_bDoLogging)
		{
			try
			{
				s_OutputStreamWriter.close();
				// The writer is closed first, then the full file is renamed to the backup name.
				boolean lbSuccess = s_File.renameTo(s_BackupFile);
				if(lbSuccess)
				{
					openFile(s_Filename);
				}
				else
				{
					s_bDoLogging =  false;
					Log.e(LOG_TAG, "File rename failed! Aborting log");
				}
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, e.toString());
				s_bDoLogging =  false;
			}
		}
	}

	private static void verbose(String tag, String msg)
	{
		Log.v(tag, msg);
		writeToFile(tag, msg);
	}

	public static void v(String tag, String msg)
	{
		if(s_bLogWithCLog)
		{
			CuniPhoneLog.log(Log.VERBOSE, tag, msg);
		}
		else
		{
			log(Log.VERBOSE, tag, msg);
		}
	}

	private static void warning(String tag, String msg)
	{
		Log.w(tag, msg);
		writeToFile(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		if(s_bLogWithCLog)
		{
			CuniPhoneLog.log(Log.WARN, tag, msg);
		}
		else
		{
			log(Log.WARN, tag, msg);
		}
	}

	/**
	 * writeToFile
	 * @param tag String
	 * @param text String to write
	 */
	private static synchronized void writeToFile(String tag, String text)
	{
		// The method is synchronized, so the size check, rotation and write happen as one step
		// across threads. Storage state is checked again on each call.
		if(s_bDoLogging && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			try
			{
				if(s_File.length() >= MAX_FILE_SIZE)
				{
					switchFile();
				}

				String msg = text;
				if(!text.endsWith("\n"))
				{
					msg += "\n";
				}

				if(tag != null && tag.length() > 0)
				{
					// For tag "Sip" and text "ok", the line written is "Sip: ok\n".
					msg = tag + ": " + msg;
				}

				s_OutputStreamWriter.write(msg);
				// Flushing after each message puts it on disk even if the process dies.
				s_OutputStreamWriter.flush();
			}
			catch(IOException e)
			{
				Log.e(LOG_TAG, e.toString());
				s_bDoLogging =  false;
			}
		}
	}
}
