package com.ixsarix.uniphone.callalert;

import android.content.Context;

public class RingtoneUtillity {


    /**
     * Puts the passed in file name in the correct Android Uri format.
     * E.g file name uniphone.rings will be changed to
     * android.resource://com.uniphone/raw/uniphone
     *
     * @param filename The file name to be converted byte the function
     */
    public static String createRingtoneUri(Context context, String filename) {

        // A filename that is already a full resource uri path needs stripping
        if (filename.startsWith("android.resource")) {
            // Only the text after the last '/' is kept.
            int index = filename.lastIndexOf('/');
            if (index != -1) {
                filename = filename.substring(index + 1);
            }
        }

        StringBuilder sb = new StringBuilder();

        // Only fill in uri if filename has been specified, leaving empty will cause the fallback to the default ringtone
        if (filename.length() > 0) {
            sb.append("android.resource://");
            sb.append(context.getPackageName());
            sb.append("/raw/");
            int index = filename.lastIndexOf('.');
            sb.append((index != -1) ? filename.substring(0, index) : filename);
        }

        // Empty input returns "", which the player treats as Uri.EMPTY and answers with the
        // default ringtone.
        return sb.toString();
    }

    public static String stripFilenameExtension(String fileName) {
        String returnString;

        // "a.b.c" becomes "a.b". A name without a dot is returned unchanged.
        int pos = fileName.lastIndexOf('.');
        if (pos != -1) {
            returnString = fileName.substring(0, pos);
        } else {
            returnString = fileName;
        }
        return returnString;
    }

    public static String getFilenameFromUri(String uri) {
        String retString;

        // "x/raw/ring" gives "ring". A trailing '/' gives "".
        int pos= uri.lastIndexOf('/');
        if (pos != -1) {
            retString = uri.substring(pos + 1);
        } else {
            retString = uri;
        }
        return retString;
    }
}
