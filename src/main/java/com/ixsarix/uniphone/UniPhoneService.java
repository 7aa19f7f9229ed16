/*
 * Runs the phone application's background Android service, which loads the native engine, wires
 * its view event handlers and platform receivers on creation, and tears them all down before
 * ending the process on destroy. Other components reach the one live service through the static
 * instance or the binder. They then use it to place, answer and end calls, switch VoIP login on
 * and off, and read or write preferences. Two blocking requests, the dialing-line query and RPN
 * validation, each start an activity and park the calling thread on a shared zero-permit semaphore
 * until the matching static callback stores a result and releases it.
 */
package com.ixsarix.uniphone;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ixsarix.uniphone.activation.RpnActivationActivity;
import com.ixsarix.uniphone.audio.AudioManager;
import com.ixsarix.uniphone.callalert.CallAlert;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.database.BuddyStorage;
import com.ixsarix.uniphone.database.DatabaseManager;
import com.ixsarix.uniphone.headset.HeadsetCommand;
import com.ixsarix.uniphone.headset.HeadsetControlReceiver;
import com.ixsarix.uniphone.jni.ChandoverTrigger;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CphoneView;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.locationmanagement.HomeCountryHandler;
import com.ixsarix.uniphone.networkutils.StandbyLock;
import com.ixsarix.uniphone.phone.PhoneViewEventHandler;
import com.ixsarix.uniphone.phone.PhoneViewInterface;
import com.ixsarix.uniphone.phone.QueryDialingLineActivity;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.rcs.BuddyListInterface;
import com.ixsarix.uniphone.rcs.ChatActivityInterface;
import com.ixsarix.uniphone.rcs.RcsViewEventHandler;
import com.ixsarix.uniphone.screen.ScreenController;
import com.ixsarix.uniphone.telephony.TelephonyManager;
import com.ixsarix.uniphone.wizard.provisioning.WizardLogic;

import java.util.concurrent.Semaphore;

public class UniPhoneService extends Service {

    /**
     * The semaphore starts with this many permits, so every acquire blocks until a callback
     * releases one.
     */
    private static final int NO_ACQUIRE_ALLOWED = 0;
    private static final int NO_ERROR = 0;

    private static final String PHONE_ENGINE_LIBRARY = "UniphoneEngine";
    private static final String LOG_TAG = "UniPhoneService";

    public static final String TEL_URL_PREFIX = "tel:";

    /**
     * Shared by queryDialingLine and rpnValidate, which each acquire it once, and released by
     * their two static callbacks.
     */
    private static Semaphore s_Semaphore = new Semaphore(NO_ACQUIRE_ALLOWED);
    /**
     * Set in onCreate and cleared in onDestroy; isReady and getInstance read it.
     */
    private static UniPhoneService s_Instance = null;
    private static WifiStateReceiver s_WifiStateReceiver = null;

    /**
     * -1 means no usable answer; queryDialingLine resets it to -1 before each query and returns
     * it.
     */
    private static int s_nQueryDialingLineResult = -1;
    /**
     * Reset by rpnValidate before it waits, so an interrupted wait returns the reset value.
     */
    private static String s_sRpnValidationCode = "";

    private boolean m_bIsRpnValidating = false;
    private boolean m_bIsQueryDialingLineEnabledForThisCall = false;
    private boolean m_bVerifyVoipEnabled = false;

    /**
     * Hands bound clients the static instance rather than the enclosing object, so after onDestroy
     * getService returns null.
     */
    public class UniPhoneServiceBinder extends Binder {
        public UniPhoneService getService() {
            return getInstance();
        }
    }

    public boolean DebugEnabledByUser = false;

    private ActivityComunicationManager m_ActivityComunicationManager = null;
    private AudioManager m_AudioManager = null;
    private IBinder m_Binder = new UniPhoneServiceBinder();
    private CallAlert m_CallAlertManager = null;
    private ConnectivityStateReceiver m_ConnectivityStateReceiver;
    private DatabaseCallLogObserver m_CallLogDataBaseObserver = null;
    private DatabaseContactsObserver m_ContactDataBaseObserver = null;
    private DatabaseManager m_DatabaseManager = null;
    private HeadsetCommand m_HeadsetCommand = null;
    private HeadsetControlReceiver m_HeadsetReceiver = null;
    private OutgoingCallReceiver m_OutgoingCallReceiver = null;
    private PhoneViewEventHandler m_PhoneViewHandler = null;
    private RcsViewEventHandler m_RcsViewHandler = null;
    private SettingsMonitor m_SettingsMonitor = null;
    private StandbyLock m_StandbyLock = null;
    /**
     * Latest start id from onStartCommand, passed to stopSelfResult so the stop is ignored if a
     * newer start request has arrived.
     */
    private int m_StartId = 0;
    private UniPhoneTabActivity m_TabsView = null;
    private RpnActivationActivity m_RpnActivationActivity = null;
    private TelephonyManager m_TelephonyManager = null;
    private HomeCountryHandler m_HomeCountryHandler = null;
    public boolean CloseGUI = false;

    static {
        // Loaded once when the class is initialized, before any of the jni classes are used here.
        System.loadLibrary(PHONE_ENGINE_LIBRARY);
    }

    /**
     * Returns null, after logging an error, when called before onCreate or after onDestroy.
     */
    public static UniPhoneService getInstance() {
        if (s_Instance == null) {
            UniPhoneLog.e(LOG_TAG, "instance is null!");
        }
        return s_Instance;
    }

    public static void onQueryDialingLineResult(int naResultCode) {

        // Inverts the callback's code into the query result: 0 becomes 1, 1 becomes 0 and any
        // other code becomes -1, then wakes the thread waiting in queryDialingLine.
        switch (naResultCode) {
        case 0:
            s_nQueryDialingLineResult = 1;
            break;
        case 1:
            s_nQueryDialingLineResult = 0;
            break;
        default:
            s_nQueryDialingLineResult = -1;
            break;
        }
        s_Semaphore.release();
    }

    /**
     * Stores the code first and only then releases, so the thread woken in rpnValidate reads the
     * new value.
     */
    public static void onReturnRpnValidationCode(String saValidationCode) {
        s_sRpnValidationCode = saValidationCode;
        s_Semaphore.release();
    }

    /**
     * Starts the ANSWER action in a new task, as a service has no activity task of its own to
     * start it in.
     */
    public final void answerCall() {
        Intent intent = new Intent("android.intent.action.ANSWER", null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void dropCall() {
        // Apps can end a call only through TelecomManager, from API 28 on. Earlier releases offer
        // none, so there the call button only brings up the platform's call screen.
        if (PlatformInfo.hasApiLevel(Build.VERSION_CODES.P)) {
            ((TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
            return;
        }
        Intent intent = new Intent("android.intent.action.CALL_BUTTON", null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns false without starting anything when the number is null or empty, because
     * createTelUrl yields null then; the URL itself is only used as that check.
     */
    public final boolean makeCall(String saNumber) {

        boolean bResult = false;
        String sUrl = createTelUrl(saNumber);
        if (sUrl != null) {
            Intent intent = null;

            // Tells the receiver to let the next call to this number through, so the call this
            // method starts is not intercepted by the app's own outgoing-call handling.
            if (m_OutgoingCallReceiver != null) {
                m_OutgoingCallReceiver.dontInterceptNextCallToNumber(saNumber);
            }

            // Emergency numbers get ACTION_DIAL, which only opens the dialer with the number
            // filled in, while other numbers get ACTION_CALL, which places the call directly.
            if (PhoneNumberUtils.isEmergencyNumber(saNumber)) {
                UniPhoneLog.d(LOG_TAG, "Make a emergency call, number is: " + saNumber);
                intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", saNumber, null));
            } else {
                UniPhoneLog.d(LOG_TAG, "Make a CS call, Call number is: " + saNumber);
                intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", saNumber, null));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            bResult = true;
        }
        return bResult;
    }

    /**
     * Example: "12345" gives "tel:12345"; null and "" give null.
     */
    protected final String createTelUrl(String saNumber) {
        String sResult = null;
        if (!TextUtils.isEmpty(saNumber)) {
            sResult = TEL_URL_PREFIX + saNumber;
        }
        return sResult;
    }

    /**
     * Every bind returns the same binder object, created with the service.
     */
    public IBinder onBind(Intent aIntent) {
        UniPhoneLog.v(LOG_TAG, "onBind");
        return m_Binder;
    }

    public void onRebind(Intent intent) {
        UniPhoneLog.v(LOG_TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Returns true only when the feature asks for the service to stop with VoIP off; per the
     * Service contract, true makes the system call onRebind on a later bind.
     */
    public boolean onUnbind(Intent intent) {

        UniPhoneLog.d(LOG_TAG, "onUnbind()");
        boolean bResult = false;
        if (FeatureManager.stopServiceIfVoipIsDisabled()) {
            // Since && binds tighter than ||, the service stops when VoIP is disabled, or when
            // calling without registration is enabled and VoIP login is off.
            if (!Csettings.isVoipEnabled() || FeatureManager.isCallingWithoutRegistrationEnabled() && !Csettings.isVoipLoginEnabled()) {
                // if Voip is disabled and no clients are bound to the service,
                // stop it
                UniPhoneLog.d(LOG_TAG, "Voip is disabled and no clients are bound to the service, stop it");
                super.stopSelfResult(m_StartId);
            }
            bResult = true;
        }
        return bResult;
    }

    /**
     * Order matters here: FeatureManager must be initialized before any feature checks below, and
     * the static instance must be set before the helpers that are handed getInstance() are built.
     */
    public void onCreate() {

        super.onCreate();

        FeatureManager.initialize(this);
        UniPhoneLog.enableLogWithCLog(true);
        UniPhoneLog.d(LOG_TAG, "Creating service");

        s_Instance = this;

        PlatformInfo.logPlatformInfo();

        if (m_OutgoingCallReceiver == null) {
            m_OutgoingCallReceiver = new OutgoingCallReceiver(getInstance());
        }
        m_TelephonyManager = new TelephonyManager(getApplicationContext());

        m_PhoneViewHandler = new PhoneViewEventHandler();
        m_PhoneViewHandler.setService(this);
        // The phone view handler is registered with the native view layer before the engine is
        // initialized further down.
        CphoneView.initialize(m_PhoneViewHandler);

        if (FeatureManager.isRcsEnabled()) {
            initializeRcs();
        }

        m_ActivityComunicationManager = new ActivityComunicationManager();
        s_WifiStateReceiver = new WifiStateReceiver(this);
        m_AudioManager = new AudioManager(getApplicationContext());

        m_StandbyLock = new StandbyLock(this);

        if (FeatureManager.isConfigureWizard()) {
            configureWizardStart();
        }

        if (FeatureManager.useInHomeCountry()) {
            m_HomeCountryHandler = new HomeCountryHandler(getApplicationContext());
        }

        Cphone.phoneInitialize();

        // Three cases: empty SIP settings only show a notice, and not even that when a
        // configuration or provisioning wizard will collect them; in single mode VoIP starts only
        // if it is enabled in settings; in dual mode it always starts, with login as stored.
        if (Csettings.isSipSettingsEmpty()) {
            if (!FeatureManager.isConfigureWizard() && !FeatureManager.isProvisioningWizard()) {
                UiUtilities.popUpStringFromResources(getInstance(), R.string.settings_sip_settings_are_empty);
            }
        } else if (!FeatureManager.isDualModeEnabled()) {
            if (Csettings.isVoipEnabled()) {
                Cphone.enableVoip(true, Csettings.isVoipLoginEnabled());
            }
        } else {
            Cphone.enableVoip(true, Csettings.isVoipLoginEnabled());
        }

        // Holds the standby lock whenever VoIP is enabled in settings, even in the empty-SIP case
        // above.
        if (Csettings.isVoipEnabled()) {
            m_StandbyLock.enableLock();
        }

        m_CallAlertManager = new CallAlert(getInstance());

        m_ConnectivityStateReceiver = new ConnectivityStateReceiver();
        m_ConnectivityStateReceiver.initialize(this);

        ScreenController.initialize(this);

        ContentResolver contentResolver = getContentResolver();
        m_ContactDataBaseObserver = new DatabaseContactsObserver(contentResolver);
        m_CallLogDataBaseObserver = new DatabaseCallLogObserver(contentResolver);

        m_SettingsMonitor = new SettingsMonitor(getInstance());

        m_HeadsetReceiver = new HeadsetControlReceiver();

        // High priority lets this receiver see media button broadcasts ahead of lower-priority
        // receivers, so handleHeadsetButton can claim the press.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(m_HeadsetReceiver, filter);

        UniPhoneLog.v(LOG_TAG, "Service created");
    }

    /**
     * With no SIP settings yet, the outgoing-call receiver is unregistered so calls are not
     * intercepted while the wizard runs; configureWizardFinished registers it again.
     */
    private void configureWizardStart() {
        if (Csettings.isSipSettingsEmpty()) {
            if (m_OutgoingCallReceiver != null) {
                m_OutgoingCallReceiver.unregisterReceiver();
            }
        } else {
            // SIP settings already exist, so the wizard is treated as completed
            ConfigurationWizardActivity.setCurrentWizardStep(WizardHandler.WizardStep.WIZARD_COMPLETED_STEP);
        }
    }

    public void configureWizardFinished() {
        if (m_OutgoingCallReceiver != null) {
            m_OutgoingCallReceiver.registerReceiver();
        }
    }

    /**
     * Only the two receivers are null-checked here; the other fields are dereferenced directly, so
     * this relies on onCreate having run to completion.
     */
    public void onDestroy() {

        UniPhoneLog.d(LOG_TAG, "onDestroy()");

        ChandoverTrigger.stop();
        m_StandbyLock.disableLock();

        if (m_OutgoingCallReceiver != null) {
            m_OutgoingCallReceiver.unregisterReceiver();
        }
        if (m_HeadsetReceiver != null) {
            unregisterReceiver(m_HeadsetReceiver);
        }

        m_CallLogDataBaseObserver.uninitialize();
        m_ContactDataBaseObserver.uninitialize();

        m_TelephonyManager.uninitialize();

        s_WifiStateReceiver.unregister();
        m_ConnectivityStateReceiver.unregister();

        ScreenController.getInstance().uninitialize();

        CphoneView.uninitialize();
        // Matches initializeRcs, which runs only when RCS is enabled.
        if (FeatureManager.isRcsEnabled()) {
            CrcsManager.uninitialize();
        }
        Cphone.phoneUninitialize();

        NotificationUtilities.cancelAllNotifications(getApplicationContext());

        // Cleared before the log closes, so isReady turns false and getInstance returns null from
        // here on.
        s_Instance = null;

        UniPhoneLog.closeLog();

        super.onDestroy();

        // Make sure the whole process gets terminated
        System.exit(NO_ERROR);
    }

    /**
     * START_STICKY asks the system to recreate the service if its process is killed; the id is
     * kept for the stop in onUnbind.
     */
    public int onStartCommand(Intent aIntent, int naFlags, int naStartId) {
        m_StartId = naStartId;
        return Service.START_STICKY;
    }

    public ActivityComunicationManager getActivityCommunicationManager() {
        return m_ActivityComunicationManager;
    }

    public AudioManager getAudioManager() {
        return m_AudioManager;
    }

    public boolean getBooleanPreference(String saKey, boolean baDefValue) {
        return UserPreferencesActivity.getBooleanPreference(saKey, baDefValue, this);
    }

    /**
     * m_DatabaseManager exists only after initializeRcs, so this needs RCS to be enabled.
     */
    public SQLiteDatabase getDatabase() {
        return m_DatabaseManager.getWritableDatabase();
    }

    public int getIntPreference(String saKey, int naDefValue) {
        return UserPreferencesActivity.getIntPreference(saKey, naDefValue, this);
    }

    /**
     * Null unless useInHomeCountry was on when the service was created.
     */
    public HomeCountryHandler getHomeCountryHandler() {
        return m_HomeCountryHandler;
    }

    public SettingsMonitor getSettingsMonitor() {
        return m_SettingsMonitor;
    }

    public StandbyLock getStandbyLock() {
        return m_StandbyLock;
    }

    public String getStringPreference(String saKey, String saDefValue) {
        return UserPreferencesActivity.getStringPreference(saKey, saDefValue, this);
    }

    /**
     * Null until registerTabsView is called.
     */
    public UniPhoneTabActivity getTabsView() {
        return m_TabsView;
    }

    public TelephonyManager getTelephonyManager() {
        return m_TelephonyManager;
    }

    public boolean isRpnValidating() {
        return m_bIsRpnValidating;
    }

    /**
     * This function executes headset specific functionality. It returns a boolean indicating is this the last instance
     * a command should be executed in (can not pass the control to next receiver).
     * 
     * @param aEvent
     *            headset propagated event
     * @return true if event has been handled, false if this should be propagated to next receiver
     */
    public boolean handleHeadsetButton(KeyEvent aEvent) {
        // Without a command set through setHeadsetCommand, the event is left for the next
        // receiver.
        boolean bButtonHandled = false;
        if (m_HeadsetCommand != null) {
            bButtonHandled = m_HeadsetCommand.executeCommand(aEvent);
        }
        return bButtonHandled;
    }

    public void activationDisabled() {
        // The lock is released before VoIP is reconfigured; in both branches the phone view is
        // then reset to its idle state.
        getStandbyLock().disableLock();
        if (FeatureManager.isCallingWithoutRegistrationEnabled()) {
            // Storing the state to settings
            Csettings.setVoipLoginEnabled(false);
            // VoIP stays enabled without login
            Cphone.enableVoip(true, Csettings.isVoipLoginEnabled());
        } else {
            Cphone.enableVoip(false, Csettings.isVoipLoginEnabled());
        }
        m_PhoneViewHandler.handleIdlePhoneState(false, false);
    }

    public void activationEnabled() {
        // Same condition as in onCreate: empty SIP settings only produce a notice, unless a wizard
        // will fill them.
        if (Csettings.isSipSettingsEmpty() && !FeatureManager.isProvisioningWizard() && !FeatureManager.isConfigureWizard()) {
            UiUtilities.popUpStringFromResources(getInstance(), R.string.settings_sip_settings_are_empty);
        } else {
            // Storing the state to settings
            Csettings.setVoipLoginEnabled(true);
            // Reads back the login flag just stored, so VoIP is enabled with login on.
            Cphone.enableVoip(true, Csettings.isVoipLoginEnabled());
            m_PhoneViewHandler.handleIdlePhoneState(false, false);
            getStandbyLock().enableLock();
        }
    }

    public void enableQueryDialingLineForThisCall(boolean baEnable) {
        m_bIsQueryDialingLineEnabledForThisCall = baEnable;
    }

    /**
     * Unlike activationEnabled, this logs in without changing the stored login setting.
     */
    public void logIn() {
        if (Csettings.isSipSettingsEmpty() && !FeatureManager.isProvisioningWizard() && !FeatureManager.isConfigureWizard()) {
            UiUtilities.popUpStringFromResources(getInstance(), R.string.settings_sip_settings_are_empty);
        } else {
            Cphone.loginVoip();
            getStandbyLock().enableLock();
        }
    }

    /**
     * Disables VoIP but passes the stored login setting through unchanged.
     */
    public void logOut() {
        getStandbyLock().disableLock();
        Cphone.enableVoip(false, Csettings.isVoipLoginEnabled());
    }

    /**
     * Blocks the caller until QueryDialingLineActivity answers through onQueryDialingLineResult,
     * and returns 1, 0 or -1 as mapped there. Example: with the per-call flag off and the
     * all-calls feature off, no dialog is shown and 1 is returned at once.
     */
    public int queryDialingLine(String saNumber, String saName) {
        s_nQueryDialingLineResult = -1;
        boolean bDisplayQuery = true;

        // If configured to display the query dialog for all calls, display it,
        // otherwise display it only if it was enabled for this call
        if (!FeatureManager.isQueryDialingLineForAllCallsEnabled()) {
            // The per-call flag is consumed here, so the next call shows the dialog only if it is
            // enabled again.
            if (m_bIsQueryDialingLineEnabledForThisCall) {
                enableQueryDialingLineForThisCall(false);
            } else {
                s_nQueryDialingLineResult = 1;
                bDisplayQuery = false;
            }
        }

        if (bDisplayQuery) {
            Intent intent = new Intent(this, QueryDialingLineActivity.class);
            intent.putExtra("callee_name", saName);
            intent.putExtra("callee_number", saNumber);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // On interrupt the result stays at -1 unless the callback already stored one.
            try {
                s_Semaphore.acquire();
            } catch (InterruptedException e) {
                UniPhoneLog.e(LOG_TAG, e.toString());
            }
        }

        return s_nQueryDialingLineResult;
    }

    /**
     * Needs RCS enabled, as m_RcsViewHandler is created only in initializeRcs.
     */
    public void registerBuddyList(BuddyListInterface aBuddyList) {
        m_RcsViewHandler.setBuddyListView(aBuddyList);
        m_ActivityComunicationManager.registerBuddyList(aBuddyList);
    }

    public void registerCallLogChangeListener(ContentChangeListenerInterface aContentChangeListener) {
        m_CallLogDataBaseObserver.registerListener(aContentChangeListener);
    }

    public void registerChatActivity(ChatActivityInterface aChatActivity) {
        m_RcsViewHandler.setChatActivity(aChatActivity);
    }

    public void registerContactChangeListener(ContentChangeListenerInterface aContentChangeListener) {
        m_ContactDataBaseObserver.registerListener(aContentChangeListener);
    }

    public void registerPhoneView(PhoneViewInterface aPhoneView) {
        m_PhoneViewHandler.setPhoneView(aPhoneView);
    }

    /**
     * Kept so rpnValidationSucceeded can finish or notify the activity; null until registered.
     */
    public void registerRpnValidationActivity(RpnActivationActivity aRpnValidationActivity) {
        m_RpnActivationActivity = aRpnValidationActivity;
    }

    public void registerTabsView(UniPhoneTabActivity aTabsView) {
        m_TabsView = aTabsView;
        m_PhoneViewHandler.setTabsView(aTabsView);
        m_ActivityComunicationManager.registerTabActivity(aTabsView);
    }

    public void setBooleanPreference(String saKey, boolean baValue) {
        UserPreferencesActivity.setBooleanPreference(saKey, baValue, this);
    }

    public void startIncomingRinging() {
        m_CallAlertManager.startCallAlert();
    }

    public void stopIncomingRinging() {
        m_CallAlertManager.stopCallAlert();
    }

    /**
     * Blocks until RpnActivationActivity returns a code through onReturnRpnValidationCode;
     * isRpnValidating reports true for the whole wait.
     */
    public String rpnValidate() {
        s_sRpnValidationCode = "";
        m_bIsRpnValidating = true;

        // Calls are not intercepted during validation; the receiver comes back only in
        // rpnValidationSucceeded(true).
        if (m_OutgoingCallReceiver != null) {
            m_OutgoingCallReceiver.unregisterReceiver();
        }

        Intent intent = new Intent(this, RpnActivationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Wait until the validation code is returned
        try {
            s_Semaphore.acquire();
        } catch (InterruptedException e) {
            UniPhoneLog.e(LOG_TAG, e.toString());
        }

        m_bIsRpnValidating = false;
        return s_sRpnValidationCode;
    }

    /**
     * On failure the stored validation code preference is cleared and the activity is told, while
     * the outgoing-call receiver stays unregistered.
     */
    public void rpnValidationSucceeded(boolean baSucceeded) {
        if (m_RpnActivationActivity != null) {
            if (baSucceeded) {
                m_RpnActivationActivity.finish();
            } else {
                setStringPreference("validation_code_preference_key", "");
                m_RpnActivationActivity.rpnValidationFailed();
            }
        }

        if (baSucceeded && m_OutgoingCallReceiver != null) {
            m_OutgoingCallReceiver.registerReceiver();
        }
    }

    /**
     * Replaces any earlier command; with null, handleHeadsetButton passes every event on.
     */
    public void setHeadsetCommand(HeadsetCommand aCommand) {
        m_HeadsetCommand = aCommand;
    }

    public void setIntPreference(String saKey, int naValue) {
        UserPreferencesActivity.setIntPreference(saKey, naValue, this);
    }

    public void setStringPreference(String saKey, String saValue) {
        UserPreferencesActivity.setStringPreference(saKey, saValue, this);
    }

    public boolean unregisterCallLogChangeListener(ContentChangeListenerInterface aContentChangeListener) {
        return m_CallLogDataBaseObserver.unregisterListener(aContentChangeListener);
    }

    public boolean unregisterContactChangeListener(ContentChangeListenerInterface aContentChangeListener) {
        return m_ContactDataBaseObserver.unregisterListener(aContentChangeListener);
    }

    /**
     * The first call only arms the flag and does nothing else; every later call runs the native
     * verification.
     */
    public void verifyVoip() {
        UniPhoneLog.d(LOG_TAG, "Verify voip if enabled");
        if (m_bVerifyVoipEnabled) {
            UniPhoneLog.d(LOG_TAG, "Verify voip");
            Cphone.verifyVoip();
        } else {
            m_bVerifyVoipEnabled = true;
        }
    }

    /**
     * Creates the database manager that getDatabase needs, clears buddy storage, then starts the
     * native RCS manager with the RCS view handler that registerBuddyList and registerChatActivity
     * use.
     */
    private void initializeRcs() {
        m_DatabaseManager = new DatabaseManager(this);
        BuddyStorage.clearBuddyStorage();

        m_RcsViewHandler = new RcsViewEventHandler();
        m_RcsViewHandler.setService(this);
        CrcsManager rcsManager = new CrcsManager();
        rcsManager.initialize(m_RcsViewHandler);
    }

    public WizardLogic getWizard() {
        return WizardLogic.getInstance();
    }

    public final void setSettingsCache(Bundle settingsCache) {
        // settingsCache must not be null, since its size is logged before it is stored.
        UniPhoneLog.d(LOG_TAG, "setSettingsCache " + settingsCache.size());
        this.settingsCache = settingsCache;
    }

    public final Bundle getSettingsCache() {
        UniPhoneLog.d(LOG_TAG, "getSettingsCache");
        return settingsCache;
    }

    /**
     * True from onCreate until onDestroy clears the static instance.
     */
    public static boolean isReady() {
        return s_Instance != null;
    }

    /**
     * Built during construction, which Android does on the main thread, so this handler posts work
     * to the main looper.
     */
    private Handler m_handler = new Handler();

    public Handler getHandler() {
        return m_handler;
    }

    /**
     * Holds whatever Bundle setSettingsCache last stored; null until then.
     */
    private Bundle settingsCache = null;
}
