/*
 * Sets up the process when the app starts. It fills default preferences, loads ThreeTenBP
 * time-zone data, sets the web-service base URL, builds the Account from stored contract dates and
 * starts debug logging. On a first start it also adds an open Wi-Fi configuration for each listed
 * SSID that is not already configured, then asks VpnAccountApi for the VPN account. The shared
 * Account is replaced only through setAccount, which stores its dates before the swap.
 */
package com.dratetro.telekom.android.smartconnector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import androidx.multidex.MultiDexApplication;

import com.telekom.premiumwifi.R;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import com.jakewharton.threetenabp.AndroidThreeTen;

import app.diagnostics.Logger2;
import app.diagnostics.PrefKey;
import app.inflight.network.VpnAccountApi;

import java.util.ArrayList;
import java.util.List;

public class App extends MultiDexApplication {
    
    public Account account;

    @Override
    public void onCreate() {
        super.onCreate();

        // fill default preferences
        PreferenceManager.setDefaultValues(
                this,                   // context
                R.xml.preferences,      // preference xml
                false);                 // readAgain

        // ThreeTenBP's time-zone rules, from the TZDB.dat asset (once per process)
        AndroidThreeTen.init(this);
        
        // the web services' address comes from a string resource
        ManagedConnectivity.Factory.baseUrl = getString(R.string.managed_connectivity_base_url);

        // Built after default preferences and time-zone data are set up, so it reads the
        // initialised store.
        account = new Account(this);

        Logger2.createInstance(getApplicationContext());
        Logger2.level = Log.DEBUG;

        // Logs the numeric level, which is 3 for Log.DEBUG.
        Logger2.info("Log", new StringBuilder("setting log level to ").append(Integer.toString(Logger2.level)).toString());

        // The flag is set to false only in onTerminate, so this block runs on every start until
        // then.
        if (PrefKey.FIRST_START.getBooleanValue(this)) {
            try {
                // add ssids to configured networks
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    // Without the CHANGE_WIFI_STATE permission nothing is added, and no error is
                    // logged.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

                        // get already configured ssids
                        List<String> configuredSsids = new ArrayList<String>(15);
                        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                            configuredSsids.add(config.SSID);
                        }

                        // add requested SSIDs (if not present yet)
                        String[] ssids = getResources().getStringArray(R.array.wifi_ssid_prefill);
                        for (String networkSSID : ssids) {
                            // Configured SSIDs are held in double quotes, so each name is wrapped
                            // to match, e.g. Guest becomes "Guest"; names already quoted stay
                            // unchanged.
                            if (!networkSSID.startsWith("\"")) {
                                networkSSID = "\"" + networkSSID;
                            }
                            if (!networkSSID.endsWith("\"")) {
                                networkSSID = networkSSID + "\"";
                            }

                            if (!configuredSsids.contains(networkSSID)) {
                                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                                wifiConfiguration.SSID = networkSSID;
                                // Using no key management makes this an open network with no
                                // password.
                                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                int networkId = wifiManager.addNetwork(wifiConfiguration);
                                // The false argument enables the entry without forcing other
                                // networks off.
                                wifiManager.enableNetwork(networkId, false);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure stops the prefill at that point, but the VPN account request below
                // still runs.
                Log.e(App.class.getCanonicalName(), "Failed to prefill SSIDs.", ex);
            }
            VpnAccountApi.getVpnAccount(this, null);
        }
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public void onTerminate() {

        // set first start flag false
        PrefKey.FIRST_START.setValue(this, false);

        super.onTerminate();
    }

    /**
     * Null dates are stored as they are, and the next Account built from preferences then has no
     * dates.
     */
    public void setAccount(Account account) {
        PrefKey.CONTRACT_BEGIN.setValue(this,account.getValidFrom());
        PrefKey.CONTRACT_END.setValue(this,account.getValidTo());
        this.account = account;
    }
}
