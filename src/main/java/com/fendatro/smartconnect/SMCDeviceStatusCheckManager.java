/*
 * Keeps one shared manager that turns device registration-changed events into status callbacks for
 * registered listeners. The constructor subscribes an inner receiver with the event center.
 * Listeners are kept in a map together with an optional handler that chooses the thread they are
 * called on. When an event arrives, the receiver maps its registration id to a status code and
 * posts that code to every listener. performDeviceRegistrationCheck starts a check only when a
 * usable connection exists, and getDeviceStatus reads the stored status.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.os.Handler;

import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;

import app.device.state.Logger2;
import aca.registration.AcaRegistrationManager;
import net.zallalio.MdsUtil;
import app.connection.ConnectionManager;
import app.config.ApplicationPrefs;
import app.events.EventCenter;
import app.receiver.EventListener;

import java.util.LinkedHashMap;

public class SMCDeviceStatusCheckManager implements ISMCDeviceStatusCheckManager{

    
    /**
     * Called on the handler given at registration, or on the main thread when that handler was
     * null.
     */
    public interface ISMCDeviceStatusListener {
        void onDeviceStatusUpdate(int status);
    }
    
    public static final String TAG = "SMCDeviceStatusCheckManager";
    public static SMCDeviceStatusCheckManager mInstance;
    public Handler mUiThreadHandler = null;
    public ACADeviceRegistrationChangedReceiver mACADeviceRegistrationChangedReceiver;
    public Context mContext = null;
	/**
	 * Insertion order means updates are posted in registration order; a null value means
	 * main-thread delivery, and all access locks on this map.
	 */
	public final LinkedHashMap<ISMCDeviceStatusListener, Handler> mDeviceStatusStateListener = new LinkedHashMap<ISMCDeviceStatusListener, Handler>();
    
    public SMCDeviceStatusCheckManager(Context context) {
        mACADeviceRegistrationChangedReceiver = new ACADeviceRegistrationChangedReceiver();
        mContext = context;
        // Bound to the context's main looper and used as the fallback for listeners registered
        // without a handler.
        mUiThreadHandler = new Handler(mContext.getMainLooper());
        // Subscribing here means receiving starts as soon as the instance exists, with no separate
        // start call.
        EventCenter.getInstance().subscribe(
                ACADeviceRegistrationChangedEvent.class,
                mACADeviceRegistrationChangedReceiver);
    }

    // use context of App
    public static synchronized SMCDeviceStatusCheckManager getInstance(
            Context context) {

        // The context of the first call is kept, and contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new SMCDeviceStatusCheckManager(context);
        }
        return mInstance;
    }
    
    @Override
    public int getDeviceStatus() {
        
        // Returns the persisted status and does not start a new registration check.
        return ApplicationPrefs.getInstance(mContext).getDeviceStatus();
    }
    
    @Override
    public synchronized void registerDeviceStatusListener(ISMCDeviceStatusListener statusListener) {
    	registerDeviceStatusListener(statusListener, null);
    }
    
    @Override
    public synchronized void registerDeviceStatusListener(ISMCDeviceStatusListener statusListener, Handler handler) {
        // A null listener is ignored; registering the same listener again replaces its handler but
        // keeps its original position.
        if (statusListener != null) {
			synchronized (mDeviceStatusStateListener) {
				mDeviceStatusStateListener.put(statusListener, handler);
			}
        }
    }

    @Override
    public void performDeviceRegistrationCheck() {

		/**
		 * If Device is connected to Wi-Fi or connected to cellular and is not
		 * Roaming, go ahead to do device registration Check
		 */
		if (ConnectionManager.getInstance(mContext).isWifiConnected()
				|| (MdsUtil.isMdsConnected(mContext) && !MdsUtil
						.isMdsRoaming(mContext))) {
			// call ACARegistrationManager to get Device Registration Status
			AcaRegistrationManager.getInstance(mContext).doRegistrationCheck();
		} else {
        // ignore mobile data roaming or not connected to internet
			Logger2.info(
					TAG,
					"Not Connected to internet or mobile data is in roaming");
		}
    }
    
    @Override
    public void removeDeviceStatusListener(ISMCDeviceStatusListener statusListener) {
        // Removing a listener that was never registered does nothing.
        if (statusListener != null) {
			synchronized (mDeviceStatusStateListener) {
				mDeviceStatusStateListener.remove(statusListener);
			}
        }
    }
    
	private class ACADeviceRegistrationChangedReceiver extends
			EventListener<ACADeviceRegistrationChangedEvent> {

		@Override
		// onEvent will be called in a background thread, therefore consumer must be able to handle this
		public void onEvent(ACADeviceRegistrationChangedEvent event) {
			// Holding the map lock while iterating stops concurrent register or remove calls from
			// changing the map mid-loop.
			synchronized (mDeviceStatusStateListener) {
				if (event != null) {
					
					// Computed once and captured as final, so every listener gets the same code
					// for this event.
					final int deviceStatus = AcaRegistrationManager.getMappedDeviceStatusCode(
									event.registrationId);
					Logger2.info(TAG,
							"Device Registration status : ",
							deviceStatus);
					for (final ISMCDeviceStatusListener listener : mDeviceStatusStateListener.keySet()) {

						Handler handler = mDeviceStatusStateListener.get(listener);
						if(handler == null){
							handler = mUiThreadHandler;
						}
						// Delivery is asynchronous: a listener removed after this post still
						// receives this update.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(listener != null){
									listener.onDeviceStatusUpdate(deviceStatus);
								}
							}
						});
					}
				}
			}
		}
    } 
}
