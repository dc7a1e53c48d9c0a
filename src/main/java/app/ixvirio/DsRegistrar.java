/*
 * Collects device registration data from a background hotspot task and posts it, with the user's
 * email and password, to a configured activation server. registerAndVerify serializes calls on a
 * static lock and runs registerDevice, which calls getDSRegData. That method registers a local
 * broadcast receiver, resets regResult, arms a one-shot latch and blocks for up to five seconds
 * waiting for the data bundle. The static setRegResult and notifyDataAvailable hooks store that
 * bundle and release the latch. The server reply is parsed by DsRegistrationRequest, which calls
 * back into setDSRegistered to save the registration flag and the hotspot uuid.
 */
package app.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import app.ixvirio.DsRegistrationRequest.DsRegistrationListener;
import app.config.Config;
import app.config.DsPreferences;
import logging.connection.ConnectionLogger;
import app.device.state.AppConstants;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.util.AppHelpers;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DsRegistrar implements ServiceConnection
{
	/**
	 * Shared by every instance, so only one registerAndVerify call in the process runs
	 * registration at a time.
	 */
	public static final Object lock = new Object();
	public static String logTag = "OM.DSRegistrar";
	public BroadcastReceiver regDataReceiver;
	/**
	 * Holds the bundle stored by setRegResult; it is read once the latch wait in getDSRegData
	 * ends.
	 */
	public Bundle regResult;
	/**
	 * Recreated with a count of one on each getDSRegData call; signalDataAvailable throws
	 * NullPointerException if it runs before the first such call.
	 */
	public CountDownLatch dataLatch;
	public Context context;

	/**
	 * Keeps a reference to the enclosing registrar; DsRegistrationRequest casts its listener to
	 * this type to reach setDSRegistered and the context.
	 */
	class DsRegistrationListenerImpl implements DsRegistrationListener
	{
		DsRegistrar registrar = DsRegistrar.this;

		public DsRegistrationListenerImpl()
		{

		}
	}

	public DsRegistrar(Context ctx)
	{
		this.regDataReceiver = new RegDataReceiver(this);
		this.context = ctx;
	}

	/**
	 * Static hooks that give code holding only a registrar reference access to its result bundle,
	 * its latch signal and its context; setRegResult returns the bundle it stored.
	 */
	public static Bundle setRegResult(DsRegistrar registrar, Bundle result)
	{
		registrar.regResult = result;
		return result;
	}

	public static void notifyDataAvailable(DsRegistrar registrar)
	{
		registrar.signalDataAvailable();
	}

	public static Context getContext(DsRegistrar registrar)
	{
		return registrar.context;
	}

	/**
	 * Registers DS with the activation server using the registration data
	 * obtained from the DS Service. Returns 1 when the request was sent,
	 * otherwise -1.
	 */
	public final int registerDevice(String email, String passwd)
	{
		DsRegData data;
		boolean isDsRegistered = false;
		isDsRegistered = DsPreferences.getInstance(context).isDsRegistered();

		// An already registered device returns -1 before any data is gathered or any request is
		// built.
		if (isDsRegistered)
		{
			return -1;
		}

		data = getDSRegData(email, passwd);
		if (data == null)
		{
			ConnectionLogger.e(logTag, "DS Registration data is null, registration cannot proceed!!!");
			return -1;
		}

		DsRegistrationRequest regRequest = new DsRegistrationRequest();
		regRequest.listener = new DsRegistrationListenerImpl();

		Context context = this.context;
		Config config = Config.getInstance(context);
		String registratonUrl = config.getDSRegistrationUrl();
		if (StringUtils.isNullOrEmpty(registratonUrl))
		{
			ConnectionLogger.e("OM.DSRegistrationHelper", "Invalid DSRegistration URL. registration aborted");
			return -1;
		}

		ConnectionLogger.i("OM.DSRegistrationHelper", new Object[] { "Registering DS" });
		ConnectionLogger.d("OM.DSRegistrationHelper", "Registration data:uuid=", data.uuid, ",type=", data.type,
				"locale=", data.locale, ",model=", data.model);

		JSONObject postJson = new JSONObject();
		try
		{
			postJson.put("dsRegType", data.type);
			postJson.put("dsRegUuid", data.uuid);
			// the encrypted key is preferred when present
			if (StringUtils.isNullOrEmpty(data.encKey))
				postJson.put("dsRegKey", data.key);
			else
				postJson.put("dsRegEncKey", data.encKey);
			postJson.put("dsRegLocale", data.locale);
			postJson.put("dsRegModel", data.model);
			postJson.put("dsRegSig", data.sig);
			postJson.put("dsRegCountryCode", data.country);
			postJson.put("dsRegEmail", data.email);
			postJson.put("dsRegPassword", data.password);
		}
		catch (JSONException e)
		{
			ConnectionLogger.e("OM.DSRegistrationHelper", "Exception:", e.getMessage());
		}

		String postData = postJson.toString();
		// The callback is an inner instance of regRequest, so its handleResponse can reach the
		// listener set above; its constructor prepares the HTTP client with the key header and the
		// JSON content type.
		DsRegistrationRequest.DsRegistrationCallback callback = regRequest.new DsRegistrationCallback(
				AppConstants.appName, context);
		callback.httpRequest.sendHttpRequest(registratonUrl, 1, postData, true, 20);

		// Only a 200 status reaches handleResponse, which parses the reply and records the
		// registration state; any other status leaves the stored state untouched, and both paths
		// still return 1.
		if (callback.httpRequest.getStatusCode() == 200)
		{
			try
			{
				String responseData = callback.httpRequest.getResponseData();
				try
				{
					callback.handleResponse(responseData);
				}
				catch (Exception e)
				{
					ConnectionLogger.e("OM.DSRegistrationHelper", e.getMessage());
				}
			}
			catch (SecurityException e)
			{
				ConnectionLogger.e("OM.DSRegistrationHelper", String.format("SecurityException %s", e.getMessage()));
			}
			ConnectionLogger.i("OM.DSRegistrationHelper",
					new Object[] { "Successfully processed response from Activation server" });
		}
		else
		{
			ConnectionLogger.i("OM.DSRegistrationHelper",
					new Object[] { "Failed to process response from Activation server" });
		}

		return 1;
	}

	public DsRegData getDSRegData(String email, String passwd)
	{
		String uuid;
		String sig;
		String enckey;
		String key;
		String type;
		String model;
		String locale;
		String country;
		DsRegData data;
		data = null;
		Context context = this.context;
		boolean isDsRegistered = DsPreferences.getInstance(context).isDsRegistered();

		// When the device is already registered, null is returned without registering the receiver
		// or waiting.
		if (isDsRegistered == false)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.iPass.intent.DSRegData_Available");
			LocalBroadcastManager sender = LocalBroadcastManager.getInstance(context);
			sender.registerReceiver(regDataReceiver, filter);
			// Reset before the background work starts, so a bundle from an earlier attempt cannot
			// be mistaken for this one.
			regResult = null;
			dataLatch = new CountDownLatch(1);
			DSHelper dsHelper = DSHelper.getInstance(context);

			// If the hotspot is not initialized, no data request is started, so unless a bundle
			// arrives from elsewhere the wait below runs the full five seconds and null is
			// returned.
			if (dsHelper.isInitialized() == false)
			{
				ConnectionLogger.i("OM.DSHelper", new Object[] { "HotSpot is not initialized" });
				dsHelper.broadcastLoginStatus(153, 0L);
			}
			else
			{
				Thread bgThread = new NamedThread(new BackgroundTask(dsHelper));
				bgThread.start();
			}

			try
			{
				ConnectionLogger.d(logTag, "Waiting for Regdata Result...");
				// The return value is ignored: on timeout regResult is still null and the method
				// returns null, while a signal before five seconds lets the bundle be read at
				// once.
				dataLatch.await(5000L, TimeUnit.MILLISECONDS);
				ConnectionLogger.d(logTag, "Waiting for Regdata Result Done");
			}
			catch (InterruptedException e)
			{
				ConnectionLogger.e(logTag, e);
			}
			catch (Exception e)
			{
				ConnectionLogger.e(logTag, e);
			}

			Bundle result = regResult;
			if (result != null)
			{
				// Keys missing from the bundle give null fields in DsRegData; whether enckey is
				// empty later decides whether key or the encrypted key is posted.
				uuid = result.getString("uuid");
				sig = regResult.getString("sig");
				enckey = regResult.getString("enckey");
				key = regResult.getString("key");
				type = regResult.getString("type");
				model = regResult.getString("model");
				country = regResult.getString("country");
				locale = regResult.getString("locale");
				data = new DsRegData(type, uuid, enckey, key, locale, model, country, email, passwd, sig);

				try
				{
					// The uuid is URL-decoded as UTF-8 only for this log line; DsRegData keeps the
					// raw value.
					ConnectionLogger.i(logTag,
							new Object[] { "Registration data:uuid=", data.uuid == null ? "" : URLDecoder.decode(data.uuid, "UTF-8"),
									"Email=", data.email == null ? "" : data.email });
				}
				catch (UnsupportedEncodingException e)
				{
					ConnectionLogger.e(logTag, e.getMessage());
				}
				catch (Exception e)
				{
				}
			}

			return data;
		}

		return null;

	}

	/**
	 * A true state first marks the hotspot as registered and copies its uuid into the ixvirio_uuid
	 * preference, a step skipped when the hotspot is uninitialized. The ixvirio_registered flag is
	 * written in every case, using commit so it is on disk before the method returns.
	 */
	public void setDSRegistered(boolean regState)
	{
		if (regState)
		{
			DSHelper dsHelper = DSHelper.getInstance(context);
			String uuid;

			if (dsHelper.isInitialized() == false)
			{
				ConnectionLogger.e("OM.DSHelper", "SetDSRegistered: _dsHotspot not initialized, set tc aborted");
				dsHelper.broadcastLoginStatus(153, 0L);
			}
			else
			{
				dsHelper.hotspot.hotspotSetDSRegistered();
				uuid = dsHelper.hotspot.hotspotUuid();
				SharedPreferences prefs = DsPreferences.getInstance(dsHelper.context).preferences;
				AppHelpers.putStringPreference(prefs, "ixvirio_uuid", uuid);
				ConnectionLogger.i("OM.DSHelper", new Object[] { "HotspotRegistration set to Registered, uuid:", uuid });
			}
		}

		ConnectionLogger.i(logTag, new Object[] { "DSService regState ", Boolean.valueOf(regState) });
		SharedPreferences prefs = DsPreferences.getInstance(context).preferences;
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ixvirio_registered", regState);
		editor.commit();
	}

	/**
	 * Each lowercase ASCII letter becomes L and every other character becomes X, so a key of "ab1"
	 * gives a mask of "LLX". The mask is appended to the builder that wrapStringBuilder returns
	 * for the key itself. A null key throws NullPointerException at key.length().
	 */
	public final String buildMaskedKey(String key)
	{
		StringBuffer maskedKey = new StringBuffer(20);
		for (int i = 0; i < key.length(); i++)
			maskedKey.append(key.charAt(i) >= 'a' && key.charAt(i) <= 'z' ? 'L' : 'X');

		return AppHelpers.wrapStringBuilder(key).append(maskedKey.toString()).toString();
	}

	/**
	 * Releases the thread blocked in getDSRegData; further calls change nothing, because a latch
	 * that has reached zero stays there.
	 */
	public final void signalDataAvailable()
	{
		ConnectionLogger.d(logTag, "Setting Data Available Signal");
		dataLatch.countDown();
	}

	/**
	 * Returns true only when registerDevice returned 1, meaning the request was sent; it does not
	 * say whether the server accepted the registration.
	 */
	public final boolean registerAndVerify(String username, String password)
	{
		boolean isRegSuccess = true;
		synchronized (DsRegistrar.lock)
		{
			ConnectionLogger.i(logTag, new Object[] { "registerDSUsingAS called" });
			int regStatus = registerDevice(username, password);
			ConnectionLogger.i(logTag, new Object[] { "registerDSUsingAS return=", Integer.valueOf(regStatus) });

			if (1 != regStatus)
				isRegSuccess = false;
		}

		return isRegSuccess;

	}

	/**
	 * The ServiceConnection callbacks only log; no binder is kept.
	 */
	@Override
	public void onServiceConnected(ComponentName comp, IBinder binder)
	{
		ConnectionLogger.i(logTag, new Object[] { "service connected" });
	}

	@Override
	public void onServiceDisconnected(ComponentName comp)
	{
		ConnectionLogger.i(logTag, new Object[] { "service disconnected" });
	}

}
