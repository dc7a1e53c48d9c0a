/*
 * Fetches the Google Play advertising ID and hands it back only when it differs from the last
 * saved ID or when the saved report time is older than the caller's expiry window. getInstance
 * lazily builds one shared instance, which starts its handler thread and loads the last saved ID
 * from the default shared preferences. getAdvertisingIdInfo queries Play services and compares the
 * result with mPreviousId and the saved timestamp. When it reports, it writes both the time and
 * the ID back, so the next call compares against them.
 */
package com.fendatro.api.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import app.util.AppHelpers;

import java.io.IOException;

public class IpassAdvertisingIdClient
  extends HandlerThread
{
  /**
   * Preference keys for the saved ID and last report time; the methods below use the same literal
   * strings instead of these constants, so both must change together.
   */
  public static final String AID = "aid";
  public static final String API_ACCESS_TIME_MS = "api_access_time_ms";
  public static String TAG = "IpassAdvertisingIdClient";
  /**
   * Shared by every call: set by getInstance and the constructor, and passed to Play services on
   * each query.
   */
  public static Context sContext = null;
  public static IpassAdvertisingIdClient sIpassAdvertisingIdClient = null;
  public final SharedPreferences mDefaultSharedPreferences;
  public String mPreviousId = null;
  
  public IpassAdvertisingIdClient(Context context)
  {
    super("IpassAdvertisingIdClient");
    // The thread starts as soon as an instance is built, so each constructor call starts a new
    // thread.
    super.start();
    sContext = context;
    this.mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(sContext);
    // Loading the saved ID lets an unchanged ID stay unreported across process restarts until the
    // expiry window passes.
    this.mPreviousId = this.mDefaultSharedPreferences.getString("aid", null);
  }
  
  /**
   * Returns false when no time was ever saved (value 0), so a first run relies on the ID check
   * alone. Example: saved 1000 and expiryMs 500 gives true from 1500 onward.
   */
  private boolean isExpiredTime(long expiryMs)
  {
    long lastAccessTime = this.mDefaultSharedPreferences.getLong("api_access_time_ms", 0L);
    return (lastAccessTime != 0L) && (System.currentTimeMillis() >= lastAccessTime + expiryMs);
  }
  
  private boolean isSameId(String id)
  {
    // A missing previous ID counts as different; compareTo returning 0 means the strings are
    // equal, and the caller guarantees id is not null.
    return (this.mPreviousId != null) && (this.mPreviousId.compareTo(id) == 0);
  }
  
  /**
   * The context argument matters only on the first call; later calls return the existing instance
   * and ignore it.
   */
  public static IpassAdvertisingIdClient getInstance(IContext context)
  {
    if (sIpassAdvertisingIdClient == null)
    {
      if (context != null)
      {
        Object innerContext = context.getContext();
        if ((innerContext instanceof Context)) {
          // If context is null or does not wrap an Android Context, the older static sContext is
          // used, which may still be null.
          sContext = (Context)context.getContext();
        }
      }
      sIpassAdvertisingIdClient = new IpassAdvertisingIdClient(sContext);
    }
    return sIpassAdvertisingIdClient;
  }
  
  // Returns the ID only when it changed or the stored access time expired; otherwise null.
  public Info getAdvertisingIdInfo(long expiryMs)
  {
    AdvertisingIdClient.Info advertisingIdInfo;
    try
    {
      // Blocking Play services call; each of the three caught exceptions is logged and treated as
      // no ID, so the method then returns null.
      advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(sContext);
    }
    catch (IOException exception)
    {
      Log.e(TAG, AppHelpers.wrapStringBuilder("IOException:").append(exception.getMessage()).toString());
      advertisingIdInfo = null;
    }
    catch (GooglePlayServicesRepairableException exception)
    {
      Log.e(TAG, new StringBuilder().append("GooglePlayServicesRepairableException:").append(exception.getMessage()).toString());
      advertisingIdInfo = null;
    }
    catch (GooglePlayServicesNotAvailableException exception)
    {
      Log.e(TAG, new StringBuilder().append("GooglePlayServicesNotAvailableException:").append(exception.getMessage()).toString());
      advertisingIdInfo = null;
    }
    String id;
    boolean limitAdTrackingEnabled;
    if (advertisingIdInfo != null)
    {
      id = advertisingIdInfo.getId();
      limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
    }
    else
    {
      limitAdTrackingEnabled = false;
      id = null;
    }
    // Example: saved "a" and Play returns "a" within the window gives null; returning "b", or "a"
    // after expiry, stores and returns it.
    if ((id != null) && ((!isSameId(id)) || (isExpiredTime(expiryMs))))
    {
      SharedPreferences.Editor editor = this.mDefaultSharedPreferences.edit();
      // Each commit writes to disk synchronously before the next step runs.
      editor.putLong("api_access_time_ms", System.currentTimeMillis()).commit();
      editor.putString("aid", id).commit();
      // Updating the in-memory copy makes later isSameId calls compare against the newly reported
      // ID.
      this.mPreviousId = id;
      return new Info(id, limitAdTrackingEnabled);
    }
    return null;
  }
  
  /**
   * Snapshot of the reported ID and the limit-ad-tracking flag taken from the Play services
   * result.
   */
  public static class Info
  {
    public String mAdvertisingId;
    public boolean mLimitAdTrackingEnabled;
    
    public Info(String advertisingId, boolean limitAdTrackingEnabled)
    {
      this.mAdvertisingId = advertisingId;
      this.mLimitAdTrackingEnabled = limitAdTrackingEnabled;
    }
    
    public String getId()
    {
      return this.mAdvertisingId;
    }
    
    public boolean isLimitAdTrackingEnabled()
    {
      return this.mLimitAdTrackingEnabled;
    }
  }
}
