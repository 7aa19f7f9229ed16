package com.ixsarix.uniphone;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static build information. The build info asset is read only once, when the class is loaded.
 */
public class BuildInfoUtils
{
    private static final String BUILD_INFO_FILE       = "buildInfo.txt";
    private static final int    INVALID_LINE_POSITION = -1;
    private static final int    NO_OFFSET             = 0;
    private static final int    STRING_START          = 0;

    private static int          s_nCachedVersionCode  = 0;
    private static String       s_sCachedBuildDate    = null;
    private static String       s_sCachedVersion      = null;

    /**
     * UniPhoneService.getInstance() must already exist when this class is first touched. Its
     * resources and assets are used during class initialization.
     */
    private static final Resources s_UniPhoneResources = UniPhoneService.getInstance().getResources();

    static
    {
        // This runs once per process, so the cached version and date are never re-read.
        BuildInfoUtils.readBuildInfoFromFile();
    }

    /**
     * Returns the application build date.
     *
     * @return The build date.
     */
    public static String getAppBuildDate()
    {
        String sDate = "";

        // Returns "" when the asset is missing, unreadable or has no newline.
        if ( ( s_sCachedBuildDate != null ) && ( s_sCachedBuildDate.length() > 0 ) )
        {
            sDate = s_sCachedBuildDate;
        }
        return sDate;
    }

    /**
     * Returns the application name.
     *
     * @return The application name.
     */
    public static String getAppName()
    {
        String sAppName = s_UniPhoneResources.getString( R.string.app_name );
        return sAppName;
    }

    /**
     * Returns the application vendor name.
     *
     * @return The application vendor name.
     */
    public static String getAppVendorName()
    {
        String sAppVendorName = s_UniPhoneResources.getString( R.string.vendor_name );
        return sAppVendorName;
    }

    /**
     * Returns the application version read from the build info file.
     * If it is not available, the version name is fetched from the
     * PackageManager; the version string from the resources is used
     * if that fails as well.
     *
     * @return The application version.
     */
    public static String getAppVersion()
    {
        // Fallback order is the build info file, then the PackageManager versionName. The resource
        // string is used only if the package lookup throws.
        String sVersion = s_UniPhoneResources.getString( R.string.app_version_name );

        if ( ( s_sCachedVersion != null ) && ( s_sCachedVersion.length() > 0 ) )
        {
            sVersion = s_sCachedVersion;
        }
        else
        {
            try
            {
                PackageInfo pinfo =
                    UniPhoneService.getInstance().getApplicationContext()
                                                 .getPackageManager()
                                                 .getPackageInfo(
                                                        UniPhoneService.getInstance().getApplicationContext()
                                                                                     .getPackageName(), 0 );
                sVersion = pinfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return sVersion;
    }

    /**
     * Returns the application version Code. If the application version code
     * is not available yet, then it is fetched from the PackageManager first.
     *
     * @return The application version code.
     */
    public static int getAppVersionCode()
    {
        // 0 means "not fetched yet". A failed lookup leaves it at 0, so the lookup is retried on
        // every call.
        if ( s_nCachedVersionCode == 0 )
        {
            // Version code not yet fetched: fetch it.
            try
            {
                PackageInfo pinfo =
                    UniPhoneService.getInstance().getPackageManager()
                                                 .getPackageInfo(
                                                        UniPhoneService.getInstance().getPackageName(), 0 );
                s_nCachedVersionCode = pinfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return s_nCachedVersionCode;
    }

    /**
     * Reads buildinfo from the BUILD_INFO_FILE.
     *
     * Sets the application version to s_sCachedVersion and the build
     * date to s_sCachedBuildDate.
     */
    private static void readBuildInfoFromFile()
    {
        // Read build date and version from txt file
        AssetManager assetManager = UniPhoneService.getInstance().getAssets();
        int nLen;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The content is taken from a single read() into this 64-byte buffer, so both lines are
        // expected to fit in it.
        byte[] buf = new byte[ 64 ];
        try
        {
            InputStream inputStream = assetManager.open( BUILD_INFO_FILE );
            // read() returns -1 for an empty file.
            nLen = inputStream.read( buf );
            // read() returns -1 for an empty file
            if ( nLen > NO_OFFSET )
            {
                outputStream.write( buf, STRING_START, nLen );
            }
            outputStream.close();
            inputStream.close();

            String sFileContent = outputStream.toString();
            // Example: "1.2.3\nbuild-42\n" splits into version "1.2.3" and date "build-42". The
            // date substring starts at the newline, and trim() removes it.
            int newLinePosition = sFileContent.indexOf( "\n" );
            if ( newLinePosition > INVALID_LINE_POSITION )
            {
                // First line is version number
                s_sCachedVersion = sFileContent.substring( STRING_START, newLinePosition ).trim();
                // Second line is build date
                s_sCachedBuildDate = sFileContent.substring( newLinePosition ).trim();
            }
            else
            {
                // No newline means no usable content. The empty version makes getAppVersion fall
                // back to the PackageManager.
                s_sCachedVersion = "";
                s_sCachedBuildDate = "";
            }
        }
        catch (IOException e)
        {
            // A missing or unreadable asset is handled the same way as content with no newline.
            s_sCachedVersion = "";
            s_sCachedBuildDate = "";
        }
    }
}
