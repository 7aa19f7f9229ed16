package com.ixsarix.uniphone.wizard.provisioning;

public interface ProvisioningCallbackJavaInterface {
	
	public static final int TELE2_RESULT_StartOK 						= 251; // Registration was started
	public static final int TELE2_RESULT_RegisterProductOK 				= 252;
	public static final int TELE2_RESULT_CheckRegistrationStatusOK 		= 253; // Customer exists and is using this device.The customer is fully registered by receiving download of settings
	public static final int TELE2_RESULT_UnregisterDeviceOK 			= 254;
	public static final int TELE2_RESULT_TerminateProductOK 			= 255;
	public static final int TELE2_RESULT_GetSettingsOK 					= 256;
	public static final int TELE2_RESULT_ClientVersionToLow 			= 351; // The client-version is to low.If it is possible, the user should get an update
	public static final int TELE2_RESULT_ProvisioningOKButNotPayed 		= 201;
	public static final int TELE2_RESULT_InvalidRequest 				= 401;
	public static final int TELE2_RESULT_NetworkError 					= 451;
	public static final int TELE2_RESULT_InputFormatError 				= 452;
	public static final int TELE2_RESULT_InternalSystemFailure 			= 501;
	public static final int TELE2_RESULT_ProductNotSupported 			= 552;
	public static final int TELE2_RESULT_CustomerDoesNotExist 			= 553; // Customer identification does not exist			
	public static final int TELE2_RESULT_ClientIdDoesNotExist 			= 557; // Client Identification assoicated with the Password does not exist			
	public static final int TELE2_RESULT_InvalidPassword 				= 556; // Password typed in is Invalid			
	public static final int TELE2_RESULT_InvalidSMSCode 				= 554; // Not valid SMS Code for the device				
	public static final int TELE2_RESULT_ProvisioningPending 			= 551; // Provisioning is not ended yet and needs polling to continous				
	public static final int TELE2_RESULT_ProvisioningError 				= 550; // Provisioning Error in the system				
	public static final int TELE2_RESULT_UnknownError 					= 999; // Unknown error				
	public boolean callBack (int anTele2Result);
}
