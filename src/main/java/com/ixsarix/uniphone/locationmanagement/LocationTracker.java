/*
 * Tracks the device location and reverse-geocodes it to decide whether the phone is in the
 * configured home country (HOME, ROAMING or UNKNOWN). The constructor starts passive location
 * updates and registers a receiver that reports the network provider's on/off state to the
 * service's home-country handler. getIsInHomeCountry is the entry point: with no fix, or a fix
 * older than an hour, it switches the listener to the network provider and reports
 * FETCHING_UPDATE. The listener's onLocationChanged stores the fix in m_CurrentLocation,
 * recomputes m_homeCountryStatus and drops back to passive updates, so the getter and the callback
 * share those two fields. The static isConnected methods classify the current data connection.
 */
package com.ixsarix.uniphone.locationmanagement;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Csettings;

import java.util.List;

public class LocationTracker {
    private static final String LOG_TAG = "LocationTracker";
    /**
     * Minimum time between updates: 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes, used for both
     * passive and network requests.
     */
    private static final int sm_nLOCATION_UPDATE_TIME = 30*60*1000;
    private static final int s_UPDATE_MIN_DISTANCE = 1000; // Minimum distance between updates in meters
    /**
     * Compared against getFixAgeMinutes; a fix exactly 60 minutes old still counts as fresh, 61
     * does not.
     */
    private static final int MAX_FIX_AGE = 60; // Max age of location fix in minutes
    /**
     * Used both as the notification id and as the PendingIntent request code, so notify and cancel
     * address the same notification.
     */
    private static final int s_nPROVIDER_NOT_AVAILABLE_NOTIFICATION = 17;

    public static ConnectionType IsConnected( Context ctx ) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
        return isConnected( connectivity );
    }

    /**
     * Checks run in a fixed order: Wi-Fi, mobile GPRS, mobile EDGE, any other connected mobile
     * subtype (reported as 3G), then WiMAX (reported as 4G), else NONE. Only a network that is
     * both available and connected or connecting counts.
     */
    public static ConnectionType isConnected( ConnectivityManager connectivity ) {
        NetworkInfo network;
        ConnectionType type;

        network = connectivity.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        if ( network != null && network.isAvailable() && network.isConnectedOrConnecting() ) {
            type = ConnectionType.WIFI;
        }
        else {
            network = connectivity.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
            if ( network != null && network.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS &&
                 network.isAvailable() && network.isConnectedOrConnecting() ) {
                type = ConnectionType.MOBILE_GPRS;
            }
            else {
                // EDGE is tested as its own branch, so an EDGE network that is not connected skips
                // the 3G branch and falls through to the WiMAX check instead of being reported as
                // MOBILE_3G.
                if ( network != null && network.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE ) {
                    if ( network.isAvailable() && network.isConnectedOrConnecting() ) {
                        return ConnectionType.MOBILE_EDGE;
                    }
                }
                else if ( network != null && network.isAvailable() && network.isConnectedOrConnecting() ) {
                    return ConnectionType.MOBILE_3G;
                }

                network = connectivity.getNetworkInfo( ConnectivityManager.TYPE_WIMAX );// assume this is 4G
                if ( network != null && network.isAvailable() && network.isConnectedOrConnecting() ) {
                    type = ConnectionType.MOBILE_4G;
                }
                else {
                    type = ConnectionType.NONE;
                }
            }
        }

        return type;
    }

    
    private LocationManager m_locationManager;
    private LocationListener m_locationListener;
    private Location m_CurrentLocation;
    private Context m_Context;
    private Geocoder m_geocoder;
    private HomeCountryStatus m_homeCountryStatus;
    ConnectivityManager m_connectivity;

    /**
     * Passive updates start at once, so fixes requested by other apps can fill m_CurrentLocation
     * without this class driving a provider itself.
     */
    public LocationTracker( Context aContext ) {
        m_connectivity = (ConnectivityManager) aContext.getSystemService( Context.CONNECTIVITY_SERVICE );

        m_Context = aContext;
        m_geocoder = new Geocoder( m_Context );

        m_locationManager =
            (LocationManager) m_Context.getSystemService( Context.LOCATION_SERVICE );
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "android.location.PROVIDERS_CHANGED" );
        aContext.registerReceiver(new ProviderStatusChange(), intentFilter);
            
        m_locationListener = new LocationListener() {

            public void onStatusChanged( String provider, int status, Bundle extras ) {
            }

            public void onProviderEnabled( String provider ) {
            }

            public void onProviderDisabled( String provider ) {
                UniPhoneLog.i( LOG_TAG, "Networkprovider not enabled" );
                if ( provider.equals( LocationManager.NETWORK_PROVIDER ) ) {
                }
            }

            public void onLocationChanged( Location location ) {
                UniPhoneLog.i( LOG_TAG, "onLocationChanged" );
                m_CurrentLocation = location;
                // Status reads FETCHING_UPDATE while the blocking geocode below runs, then it is
                // replaced by that geocode's result.
                m_homeCountryStatus = HomeCountryStatus.FETCHING_UPDATE;

                m_homeCountryStatus = checkIfInHomeCountry();

                // Fall back to passive updates after a fix was received
                m_locationManager.removeUpdates( m_locationListener );
                // Removing and re-registering on the passive provider undoes the network-provider
                // request made by getIsInHomeCountry, so a single fix ends active tracking.
                m_locationManager.requestLocationUpdates( LocationManager.PASSIVE_PROVIDER, sm_nLOCATION_UPDATE_TIME,
                                                       s_UPDATE_MIN_DISTANCE, m_locationListener );

            }
        };

        m_locationManager.requestLocationUpdates( LocationManager.PASSIVE_PROVIDER,
            sm_nLOCATION_UPDATE_TIME, s_UPDATE_MIN_DISTANCE, m_locationListener );

    }

    private void displayProviderNotAvailableNotification() {
        UniPhoneLog.i( LOG_TAG, "Networkprovider not enabled" );
        NotificationManager notificationManager =
            (NotificationManager) m_Context.getSystemService( Context.NOTIFICATION_SERVICE );

        int icon = R.drawable.stat_notify_error;
        CharSequence tickerText =
            m_Context.getString( R.string.network_provider_not_enabled_notification_title );
        long when = System.currentTimeMillis();

        Notification notification = new Notification( icon, tickerText, when );

        // open location service if clicked
        Intent notificationIntent =
            new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        // A request code of s_nPROVIDER_NOT_AVAILABLE_NOTIFICATION with flags 0 reuses any
        // matching existing PendingIntent for the settings screen.
        PendingIntent contentIntent =
            PendingIntent.getActivity( m_Context, s_nPROVIDER_NOT_AVAILABLE_NOTIFICATION,
                                       notificationIntent,
                                       0 );
        notification.setLatestEventInfo( m_Context,
                                         m_Context.getString( R.string.network_provider_not_enabled_notification_title ),
                                         m_Context.getString( R.string.network_provider_not_enabled_notification_text ),
                                         contentIntent );

        // AUTO_CANCEL dismisses the notification when it is tapped; ONLY_ALERT_ONCE keeps a
        // repeated notify with the same id from alerting again.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify( s_nPROVIDER_NOT_AVAILABLE_NOTIFICATION, notification );

    }

    private long getFixAgeMinutes( Location _location ) {
        // Integer division truncates: a fix 119 seconds old gives 1 minute. Location.getTime and
        // currentTimeMillis are both milliseconds since the epoch.
        return ( System.currentTimeMillis() - _location.getTime() ) / ( 1000 * 60 );
    }

    /**
     * abForceUpdate only matters when the fix is fresh and a HOME or ROAMING result is already
     * cached. Example: a fix 61 minutes old gives 61 > 60, so network updates are requested and
     * FETCHING_UPDATE is returned, and the answer arrives later through onLocationChanged.
     */
    public HomeCountryStatus getIsInHomeCountry( boolean abForceUpdate ) {

        HomeCountryStatus status;
        // Are we acting upon a location?
        if ( m_CurrentLocation == null || getFixAgeMinutes( m_CurrentLocation ) > MAX_FIX_AGE ) {
            // Cancel all previous updates and request an update of location
            m_locationManager.removeUpdates( m_locationListener );
            m_locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,
                                                   sm_nLOCATION_UPDATE_TIME, s_UPDATE_MIN_DISTANCE,
                                                   m_locationListener );

            status = HomeCountryStatus.FETCHING_UPDATE;
        }
        else {
            // We are acting upon a location

            // Are we already updating?
            if ( m_homeCountryStatus == HomeCountryStatus.FETCHING_UPDATE ) {
                status = HomeCountryStatus.FETCHING_UPDATE;
            }
            // If the status isn't updated yet
            else if ( m_homeCountryStatus == HomeCountryStatus.UNKNOWN ) {
                status = HomeCountryStatus.UNKNOWN;
                if ( LocationTracker.isConnected( m_connectivity ) != ConnectionType.NONE ) {
                    // The result is returned but not stored, so m_homeCountryStatus stays UNKNOWN
                    // and the next call geocodes again if a connection exists.
                    status = checkIfInHomeCountry();
                }
            }
            // We got an update before
            else {
                // Refresh only if forced
                if ( abForceUpdate ) {
                    // A forced refresh skips the connectivity check; if the geocode fails, the
                    // cached status becomes UNKNOWN.
                    m_homeCountryStatus = checkIfInHomeCountry();
                }
                status = m_homeCountryStatus;
            }
        }
        return status;

    }

    /**
     * Asks the geocoder for at most one address. Any exception from the lookup, or a missing
     * address or country code, leaves the result UNKNOWN. Otherwise the country code is compared
     * case-insensitively with Csettings.getHomeCountry().
     */
    private HomeCountryStatus checkIfInHomeCountry() {
        HomeCountryStatus bResult = HomeCountryStatus.UNKNOWN;
        try {
            // Reverse geocode the current location
            List<Address> addresses;
            addresses =
                m_geocoder.getFromLocation( m_CurrentLocation.getLatitude(), m_CurrentLocation.getLongitude(), 1 );
            if ( addresses != null && addresses.size() > 0 ) {
                String sCurrentCountryCode = addresses.get( 0 ).getCountryCode();
                if ( sCurrentCountryCode != null ) {
                    UniPhoneLog.i( LOG_TAG, "is in country: " + sCurrentCountryCode );
                    if ( sCurrentCountryCode.compareToIgnoreCase( Csettings.getHomeCountry() ) == 0 ) {
                        bResult = HomeCountryStatus.HOME;
                    }
                    else {
                        bResult = HomeCountryStatus.ROAMING;
                    }
                }

            }
        }
        catch ( Exception e ) {
            UniPhoneLog.i( LOG_TAG, "checkIfInHomeCountry: exception: " + e.toString() );
        }
        UniPhoneLog.i( LOG_TAG, "Location status: " + bResult.name() );
        return bResult;

    }

    /**
     * Cancels by the same id that displayProviderNotAvailableNotification posts with.
     */
    private void removeProviderNotAvailableNotification() {

        NotificationManager notificationManager =
            (NotificationManager) m_Context.getSystemService( Context.NOTIFICATION_SERVICE );

        notificationManager.cancel( s_nPROVIDER_NOT_AVAILABLE_NOTIFICATION );
    }

    /**
     * Registered in the constructor for PROVIDERS_CHANGED. On each broadcast it reads the network
     * provider's current enabled state and forwards it, so the handler tracks the latest state
     * whichever provider changed.
     */
    private class ProviderStatusChange extends BroadcastReceiver {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( intent == null || intent.getAction() == null ) {
                return;
            }
            
            UniPhoneLog.i( LOG_TAG, "received broadcast" + intent.getAction() );
            if ( intent.getAction().matches( "android.location.PROVIDERS_CHANGED" ) ) {
                if ( m_locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) == false ) {
                    UniPhoneService.getInstance().getHomeCountryHandler().setNetworkProviderEnabled( false);
                }
                else if ( m_locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) == true ) {
                    UniPhoneService.getInstance().getHomeCountryHandler().setNetworkProviderEnabled( true );                    
                }
                    
            }

        }
 
    }


}
