package com.cytaren.iSEEL;

import android.util.Log;

/**
 * Wraps the IpSpap native library. The static block runs once, at class initialization, and
 * libraryLoaded records whether loading worked.
 */
public class SpapJniHelper {

	/** Flag to indicate if library for iseel has loaded */
	public static boolean libraryLoaded = false;
	
	/**
	 * Singleton instance of the helper
	 */
	public static SpapJniHelper instance;
	
	/**
	 * TAG Constant for logging
	 */
	private static final String TAG = "OM.SpapJniHelper";
	
	static {
		try {
			System.loadLibrary("IpSpap");
			libraryLoaded = true;
			Log.i(TAG, "iSEEL library loaded successfully");
			
			
		} catch (UnsatisfiedLinkError e) {
			// The link error is caught so the class still loads. spapEncrypt then skips the native
			// call.
			Log.e(TAG, "Unable to load iSEEL library - iSEEL will not be supported");
			libraryLoaded = false;
		}
	}
	
	/**
	 * Returns a thread safe singleton instance of the Jni Helper
	 * @return
	 */
	public static SpapJniHelper getInstance() {
	  // Created lazily. The second check inside the lock stops two threads from each creating an
	  // instance.
	  if (instance == null) {
	    synchronized (SpapJniHelper.class) {
	      if (instance == null) {
	    	  instance = new SpapJniHelper();
	      }
	    }
	  }
	  return instance;
	}
	
	
	public native IpSpapReturnInfo encrypt(String device_id, String secret_key, String plain_text, String seed_string, String sndrcv_id, String usac, String point);
	public native IpSpapReturnInfo decrypt(String device_id, String cipher_text, String seed_string, String sndrcv_id, String usac);
	
	public IpSpapReturnInfo spapEncrypt(String device_id, String secret_key, String plain_text, String seed_string, String sndrcv_id, String usac, String point)
	{
		// When the library is absent, this fresh object is returned unchanged.
		IpSpapReturnInfo ret = new IpSpapReturnInfo();
		if(libraryLoaded)
			ret = encrypt(device_id, secret_key, plain_text, seed_string, sndrcv_id, usac, point);
		else
			Log.e(TAG, "iSEEL library not loaded.Encrypt Failed.");
		return ret;
	}

	/**
	 * This method used to set log configurations  
	 * 
	 * @param logDir
	 * @param logLevel
	 */
	public native int SetSpapLogConfig(String logDir, int logLevel);

	
}
