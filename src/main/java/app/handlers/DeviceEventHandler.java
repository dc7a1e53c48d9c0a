/*
 * Defines a handler contract, extending BaseHandler, for device events: registration status
 * changes, a pre-connect check on a WiFiNetwork, alerts shown and dismissed by string key,
 * suspension and deactivation, and ACA email steps that build Intents. It also covers deleting the
 * hotspot database and filtering partner files by type. No behaviour is defined here.
 */
package app.handlers;

import android.content.Context;
import android.content.Intent;

import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

public interface DeviceEventHandler extends BaseHandler {
	boolean showAlert(String key, AlertListener alertListener);
	String getNotificationsVersion();
	void handleDeviceRegistrationStatusChange(int status, boolean activationRequested);
	boolean handlePreConnectEvent(WiFiNetwork network);
	void handleAcaSucceeded();
	void handleNotifications();
	void handleRoamServerUser();
	Class getWifiSessionLimitHandler();
	void handleUpdate();
	void handleProvisionDeactivated();
	void dismissAlert(String key);
    Intent handleUserSuspendedInActivated();
    void handleUserSuspendedInDeactivated();
    void handleDeactivated();

	void launchAcaEmailVerifiedActivity(ArrayList<String> emails);
	Intent makeAcaEmailRequiredIntent(ArrayList<String> emails);
	Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> emails);
	void deleteHotspotDb(Context context);
	List<String> getDependentPartnerFiles(String filetype, List<String> files);
}
