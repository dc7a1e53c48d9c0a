/*
 * Wires up device event handling once per process. The constructor gets the shared registrar and
 * Wi-Fi helper singletons and starts location updates. It then builds the screen, user, locale,
 * shutdown, connectivity, battery and location-provider receivers, registers each through the
 * registrar, and subscribes the location request handler to OMLocationRequestEvent on the
 * EventCenter. getInstance keeps one instance in a static field, so the context passed on the
 * first call is the one every later call uses. The system service getters cache their managers in
 * static fields shared by all callers. Wi-Fi receivers are handled apart from the rest:
 * registerWifiIntents and unregisterWifiIntents add and remove them on demand and record the
 * outcome in wifiRegistered.
 */
package app.device.events;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.sollevel.events.OMLocationRequestEvent;

import e.l.v.battery.BatteryReceiver;
import e.l.v.location.LocationHelper;
import e.l.v.location.ProviderChangedReceiver;
import app.device.state.Logger2;
import app.events.EventCenter;

/**
 * Runs initialization code for the devices
 */

public class DeviceInitializer
{
	public Context context;
	/**
	 * Cached by the getters below; being static, a manager fetched through one context is reused
	 * by every caller afterward.
	 */
	public static ConnectivityManager connectivityManager = null;
	public static WifiManager wifiManager = null;
	public static LocationManager locationManager = null;
	public OsConnectionReceiver connectivityReceiver = null;
	public ScreenReceiver screenReceiver = null;
	public ShutdownReceiver shutdownReceiver = null;
	public LocaleReceiver localeReceiver = null;
	public UserReceiver userReceiver = null;
	public WifiScanReceiver wifiScanReceiver = null;
	/**
	 * Several Wi-Fi field names from here down do not match the receiver type they hold, and
	 * registerWifiIntents pairs each field with a helper method by type; for example
	 * wifiP2pReceiver holds an RssiReceiver that goes to registerRssiReceiver.
	 */
	public NetworkChangeReceiver wifiStateReceiver = null;
	public ScanResultReceiver wifiSupplicantReceiver = null;
	public SupplicantStateReceiver wifiRssiReceiver = null;
	public WifiConnectionReceiver wifiConnectionReceiver = null;
	public RssiReceiver wifiP2pReceiver = null;
	public BatteryReceiver batteryReceiver = null;
	public ProviderChangedReceiver locationProviderReceiver = null;
	public LocationRequestHandler locationRequestHandler;
	public WifiIntentHelper wifiIntentHelper;
	public DeviceIntentRegistrar deviceIntentRegistrar;
	
	public static String TAG = "OM.Initializer";
	public static DeviceInitializer instance = null;
	/**
	 * Set true only after all six Wi-Fi registrations in registerWifiIntents complete, and set
	 * false only after all six unregistrations succeed.
	 */
	public boolean wifiRegistered = false;
	
	public DeviceInitializer(Context context)
	{
		this.context = context;

		// The helper singletons are created here when absent, so code that reads
		// WifiIntentHelper.instance or DeviceIntentRegistrar.instance directly depends on this
		// constructor having run first.
		if (WifiIntentHelper.instance == null)
		{
			WifiIntentHelper.instance = new WifiIntentHelper();
		}

		wifiIntentHelper = WifiIntentHelper.instance;

		if (DeviceIntentRegistrar.instance == null)
		{
			DeviceIntentRegistrar.instance = new DeviceIntentRegistrar();
		}

		deviceIntentRegistrar = DeviceIntentRegistrar.instance;

		// Location updates start at construction, with the same arguments ScreenReceiver passes
		// when the screen turns on.
		LocationHelper.getInstance(context).register(true, false);

		connectivityReceiver = new OsConnectionReceiver();
		screenReceiver = new ScreenReceiver();
		userReceiver = new UserReceiver();
		localeReceiver = new LocaleReceiver();
		shutdownReceiver = new ShutdownReceiver();
		locationRequestHandler = new LocationRequestHandler(context);
		batteryReceiver = new BatteryReceiver(false);
		locationProviderReceiver = new ProviderChangedReceiver();

		if (connectivityReceiver == null)
		{
			connectivityReceiver = new OsConnectionReceiver();
		}

		// The registrar skips a receiver object already in IntentRegistry's map, so repeating a
		// call with the same object adds nothing; these are fresh objects, so a second initializer
		// would register a second set.
		deviceIntentRegistrar.registerConnectivityReceiver(context, connectivityReceiver);
		deviceIntentRegistrar.registerScreenReceiver(context, screenReceiver);
		deviceIntentRegistrar.registerUserReceiver(context, userReceiver);
		deviceIntentRegistrar.registerLocaleReceiver(context, localeReceiver);
		deviceIntentRegistrar.registerShutdownReceiver(context, shutdownReceiver);
		deviceIntentRegistrar.registerBatteryReceiver(context, batteryReceiver);
		deviceIntentRegistrar.registerLocationProviderReceiver(context, locationProviderReceiver);

		if(locationRequestHandler == null){
			locationRequestHandler = new LocationRequestHandler(context);
		}

		// Subscribing after all receivers are registered; from here on every
		// OMLocationRequestEvent reaches locationRequestHandler.
		EventCenter.getInstance().subscribe(OMLocationRequestEvent.class, locationRequestHandler);
	}

	/**
	 * Lazy singleton: the first call builds the instance and runs every registration in the
	 * constructor, and later calls ignore their context argument.
	 */
	public static DeviceInitializer getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DeviceInitializer(context);
		}

		return instance;
	}

	/**
	 * Returns the connectivity manager and instantiates a new one if no instance is available
	 */
	public ConnectivityManager getConnectivityManager(Context context)
	{
		// Uses the context passed in rather than the stored one; the first non-null manager is
		// kept for all later calls.
		if (connectivityManager == null)
		{
			connectivityManager = (ConnectivityManager)
									context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		return connectivityManager;
	}
		
	/**
	 * Returns the location manager and instantiates a new one if no instance is available
	 */
	
	public LocationManager getLocationManagerInstance()
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// A null result is logged and left unset, so the next call asks the system again.
			if (locationManager == null)
			{
				Logger2.error(TAG, "LocationManager service doesnt exist");
			}
		} 
		
		return locationManager;
	}

	/**
	 * Returns the wifi  manager and instantiates a new one if no instance is available
	 */
	public WifiManager getWifiManagerInstance()
	{
		if (wifiManager == null)
		{
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager == null)
			{
				Logger2.error(TAG, "wifi service doesnt exist");
			}
		} 

		return wifiManager;
	}

	
	/**
	 * unregisters wifi network intents
	 */
	public void unregisterWifiIntents()
	{
		Logger2.info(TAG, "unregistering from wifi events");

		// One try covers all six calls: if any throws (Context.unregisterReceiver throws for a
		// receiver it does not hold), the rest are skipped and wifiRegistered keeps its previous
		// value.
		try
		{
			IntentRegistry.unregisterReceiver(context, wifiStateReceiver);
			IntentRegistry.unregisterReceiver(context, wifiConnectionReceiver);
			IntentRegistry.unregisterReceiver(context, wifiRssiReceiver);
			IntentRegistry.unregisterReceiver(context, wifiScanReceiver);
			IntentRegistry.unregisterReceiver(context, wifiSupplicantReceiver);
			IntentRegistry.unregisterReceiver(context, wifiP2pReceiver);
			wifiRegistered = false;
		}
		catch (Exception e)
		{
			Logger2.error(TAG, "Exception:", e.getMessage());
		}
	}

	/**
	 * registers the wifi network intents
	 */
	public void registerWifiIntents()
	{
		Logger2.info(TAG, "registering for wifi events");

		try
		{
			// Each receiver is created once and then reused, so unregisterWifiIntents and later
			// re-registrations act on the same objects.
			if (wifiScanReceiver == null)
			{
				wifiScanReceiver = new WifiScanReceiver();
			}
			wifiIntentHelper.registerWifiStateReceiver(context, wifiScanReceiver);

			if (wifiSupplicantReceiver == null)
			{
				wifiSupplicantReceiver = new ScanResultReceiver();
			}
			wifiIntentHelper.registerScanResultReceiver(context, wifiSupplicantReceiver);

			if (wifiStateReceiver == null) {
				wifiStateReceiver = new NetworkChangeReceiver();
			}
			wifiIntentHelper.registerNetworkChangeReceiver(context, wifiStateReceiver);

			if (wifiP2pReceiver == null) {
				wifiP2pReceiver = new RssiReceiver();
			}
			wifiIntentHelper.registerRssiReceiver(context, wifiP2pReceiver);

			if (wifiConnectionReceiver == null) {
				wifiConnectionReceiver = new WifiConnectionReceiver();
			}

			wifiIntentHelper.registerSupplicantConnectionReceiver(context, wifiConnectionReceiver);

			if (wifiRssiReceiver == null) {
				wifiRssiReceiver = new SupplicantStateReceiver();
			}
			wifiIntentHelper.registerSupplicantStateReceiver(context, wifiRssiReceiver);
			// Reached only when no call above threw; a failure part way through leaves the flag at
			// its previous value.
			wifiRegistered = true;
		}
		catch (Exception e)
		{
			Logger2.error(TAG,"Exception:", e.getMessage());
		}
	}

}
