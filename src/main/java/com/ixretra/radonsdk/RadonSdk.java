package com.ixretra.radonsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Java bindings to the native RadonSDK library.
 */
public class RadonSdk {

	private Context mCtx;

	// Load the RadonSDK dynamic library
	static {
		System.loadLibrary("autorouter");
		System.loadLibrary("RelaySDK-Android");
	};

	public RadonSdk(Context ctx){
		mCtx = ctx;
	}

	/**
	 * Initializes the native RadonSDK.
	 * @param conf – configuration
	 * @return the native result code
	 */
	public native int Init(RadonConf conf);

	/**
	 * Init method for Java clients.
	 * @param conf – configuration
	 * @return always 0; the result of Init is not passed on
	 */
	public int InitJava(RadonConf conf) {
		Init(conf);
		return 0;
	}

	/**
	 * Starts the native SDK.
	 * @return the native result code
	 */
	public native int Start();

	/**
	 * Stops the native SDK.
	 */
	public native void Stop();

	/**
	 * To determine if RadonSdk is alive or not
	 */
	public native boolean IsAlive();

	/**
	 * To determine if RadonSdk is initialized
	 */
	public native boolean IsInitialized();

	/**
	 * MFD / MOBILE – Used to describe the device type where this code runs.
	 */
	public enum DevicePlatform {
		MFD(0),
		MOBILE(1);

		public final int value;
		private DevicePlatform(int value) {
			this.value = value;
		}
	}

	/**
	 * DEBUG or WARNING or ERROR
	 */
	public enum LogLevel {
		DEBUG(0),
		WARNING(1),
		ERROR(2);

		public final int value;
		private LogLevel(int value) {
			this.value = value;
		}
	}

	/**
	 * This object holds all SDK configurable members.
	 */
	public static class RadonConf{

		// SDK Member Variables
		public String 	mBasePath;					// Tiles SDK - Base path for SDK home folder
		public int		mLruCacheLimit;				// Nautical SDK - LRU Cache Size
		public String	mCMTBaseUrl;				// Nautical SDK - Base url of the CMT web service
		public int 		mHttpServerThreads;			// Number of threads used by http server
		public int 		mDwOfflineThreads;			// Tiles SDK - Number of threads used by the downloader for Offline Maps
		public String 	mUserId;					// Authentication user Id for Geocoder Provider
		public DevicePlatform mDevicePlatform;		// Used to describe the device type where this code runs. Possible values : MFD or MOBILE
		public boolean  mEnableLegacySSLProtocol;	// Enable older weak SSL protocols
		public String 	mSystemKey;					// Geocoder and Tiles SDK - System key
		public int 		mDwOfflineMaxZoomLevel;		// Tiles SDK - Downloader max zoom level
		public boolean	mInitialConnectivityState;	// Tiles SDK - the initial state of the connectivity
		public String	mUrlForUpdates;				// Tiles SDK - Base Url for Update Service
		public String  	mClientID;					// Geocoder SDK - Client id for the geoserver service
		public String	mCACertificatesPath;		// CA Certificates
		public int		mRelayPort;					// Relay Server Port
		public boolean  mIpv6Support;				// Ipv6 + Ipv4
		public boolean 	mOnlineTileProviderEnable;	// Tiles SDK - Enable/Disable the OnLine Provider
		public boolean 	mLogOnFile;					// Log Messages in external file
		public LogLevel mMinimumLogLevel;			// Enable the following Log Level Messages   
		public boolean 	mEnableLog;					// To disable completly the log messages
		public String 	mDeviceBrand;				// Tiles SDK - To set the device brand
		public String 	mDeviceModel;				// Tiles SDK - To set the device model
		public String 	mDeviceModelDescription;	// Tiles SDK - To set the device model description (e.gr: Multi-Function Display)
		public String 	mApplicationName;			// Tiles SDK - To set the Application name
		public String 	mDeveloper;					// Tiles SDK - To set the developer
		public boolean 	mEnableMultipleInstances;	// Allow Multiple instances of the SDK
		public boolean 	mAutoMountDigitalLicense;	// Automatically mount digital licenses

		private String mCertificate;
		private String mPrivateKey;
		private String mChallenge;
		private Map<String, String> mApiKeys;

		public RadonConf() {
			mBasePath                   = "";		// default is empty string
			mLruCacheLimit              = 300;
			mHttpServerThreads          = 6;
			mDwOfflineThreads			= 3;
			mUserId                     = "DefaultRadonUser";
			mSystemKey                  = "";		// default is empty string
			mDwOfflineMaxZoomLevel      = 13;
			mInitialConnectivityState   = true;
			mUrlForUpdates				= "";		// default is empty string
			mApiKeys                    = new HashMap<String, String>();
			mCACertificatesPath			= "/system/etc/security/cacerts";
			mRelayPort					= 8443;
			mIpv6Support                = true;
			mEnableLegacySSLProtocol	= false;
			mOnlineTileProviderEnable	= false;
			mLogOnFile					= false;
			mMinimumLogLevel			= LogLevel.DEBUG;
			mEnableLog					= true;
			mDevicePlatform				= DevicePlatform.MOBILE;
			mDeviceBrand				= "";
			mDeviceModel				= "";
			mDeviceModelDescription		= "";
			mApplicationName			= "";
			mDeveloper					= "";
			mEnableMultipleInstances	= false;
			mAutoMountDigitalLicense    = true;
		}

		public void SetAPIKey(String server, String key){
			mApiKeys.put(server, key);
		}

		public void SetSSL(String certificate, String private_key, String pass){
			mCertificate = certificate;
			mPrivateKey = private_key;
			mChallenge = pass;
		}
	}

	/**
	 * Notification types sent from the SDK
	 */
	public enum NotificationType {
		MapRefreshNeeded(0),
		RemoteDeviceAdded(1),
		RemoteDeviceRemoved(2),
		RemoteSDAdded(3),
		RemoteSDRemoved(4),
		RemoteSDUpdated(5),
		LocalSDAdded(6),
		LocalSDRemoved(7),
		LocalSDUpdated(8),
		ChartSettingChanged(9),
		NoDataAvailable(10),
		RemoteVendorConflict(11),
		NetworkError(12),
		// Synch section
		DataSynchStarted(13),
		DataSynchStartedByRemote(14),
		DataSynchAborted(15),
		DataSynchAbortedByRemote(16),
		DataSynchError(17),
		DataSynchEnded(18),
		DataSynchOutOfStorage(19),
		DataSynchConnectionLost(20),
		// User Area synch
		UserRegionAdded(21),
		UserRegionRemoved(22),
		SettingsListChanged(23),
		FeatureAvailabilityChanged(24),
		ThirdPartyDataProviderAdded(25),
		ThirdPartyDataProviderRemoved(26),
		UserRegionRenamed(27),
		RemoteRegionAdded(28),
		RemoteRegionRemoved(29),
		RemoteRegionRenamed(30),
		;

		public final int value;
		private NotificationType(int value) {
			this.value = value;
		}
	};

	public interface NotificationEventCallback {
		// in: type, param
		void OnNotify(NotificationType type, String param);
	}

	/**
	 * Registers the callback receiving SDK notifications
	 */
	public native void SetNotificationCallback(NotificationEventCallback callback);

	/**
	 * Returns the id of the current user
	 */
	public native String GetCurrentUserID();

	public interface LoggerCallback {
		// in: formatted Log message from Native code
		void logMessage(String message);
	}

	public native void SetLoggerCallBack(LoggerCallback callback);
	
	/**
	 * API to retrieve Version of the SDK
	 */
	public native String GetVersion();

	// Communication and Synchronization Section

	/**
	 * Tells the SDK whether networking is available or not.
	 *
	 * @param  initState  == false, indicates that networking is not available
	 */
	public native void SetConnectivityState(boolean initState);

	// OnLine Provider section

    /*
     * Enables or disables the OnLine Provider
     */
    public native void SetOnLineTileProviderEnabled(boolean enable);


	// Geocoder Provider Section

	// Callback Authentication Geocoder
	public interface GetJWTokenCallback {
		String GetJWToken();
	}

	public native void SetJWTCallback(GetJWTokenCallback callback);
	public native void InvalidateJWT();

	// DateTime Callback
	public interface DateTimeCallback {
		long getEpoch();
	}

	public native void SetDateTimeCallBack(DateTimeCallback callback);

	// FileSystem Section

	// Callback FileSystem
	public interface FileSystemCallback {
		long getAvailableBytes(String path);
		long getClusterSizeInBytes(String path);
	}

	public native void SetFileSystemCallback(FileSystemCallback callback);
}
