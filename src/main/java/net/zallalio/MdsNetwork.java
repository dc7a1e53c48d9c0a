/*
 * Snapshot of the mobile network, taken once in the constructor: cell id, device and subscriber
 * identifiers, SIM operator, network country, network type and roaming state are read from
 * TelephonyManager into public fields. Reads that need a permission are checked against it first,
 * wrapped in a SecurityException catch that logs and keeps the default, or both. A missing
 * permission leaves cellId, imei and subscriberId as empty strings. If the TelephonyManager
 * service is absent, only networkId is set and the other fields keep their initial values.
 */
package net.zallalio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.device.state.Logger2;
import app.connection.PendingRequest;
import app.permission.PermissionManager;
import app.wlan.types.NetworkTransport;

// mobile network details read from the TelephonyManager
public class MdsNetwork extends PendingRequest {
    public String networkId;
    public String cellId = "";
    public int networkType;
    public String imei = "";
    public String subscriberId = "";
    public boolean roaming;
    public String simOperator;
    public String simOperatorName;
    public String networkCountryIso;

    public MdsNetwork(@NonNull Context context, @NonNull String net) {
        // Marks the transport as MDS in the PendingRequest superclass.
        super(NetworkTransport.MDS);
        networkId = net;
        TelephonyManager mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelManager != null) {

            // only with location permission we get the cell id
            if (PermissionManager.getInstance(context).hasLocationPermission()) {
                CellLocation tLocation = null;

                try {
                    // The call can still throw SecurityException after the check; the catch logs
                    // it and leaves tLocation null, so cellId ends up empty.
                    tLocation = mTelManager.getCellLocation();
                } catch (SecurityException ex) {
                    Logger2.error("MdsNetwork", ex.getMessage());
                }
                if (tLocation != null) {
                    // The class is compared exactly, so a subclass of either location type falls
                    // to the empty-id branch. A GSM location yields its CID and a CDMA location
                    // its base station id, each as a decimal string; for example, 12345 becomes
                    // "12345".
                    if (tLocation.getClass().equals(GsmCellLocation.class)) {
                        final GsmCellLocation location = (GsmCellLocation) tLocation;
                        cellId = Integer.toString(location.getCid());
                    } else {
                        if (tLocation.getClass().equals(CdmaCellLocation.class)) {
                            final CdmaCellLocation location = (CdmaCellLocation) tLocation;
                            cellId = Integer.toString(location.getBaseStationId());
                        } else
                            cellId = "";
                    }
                } else {
                    cellId = "";
                }
            } else
                cellId = "";


            // Checked against the permission manager's context rather than the context passed in.
            final boolean isPhoneStatePermitted =
                    ContextCompat.checkSelfPermission(
                            PermissionManager.getInstance(context).context,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            // Read without any permission check, unlike the identifiers below.
            networkCountryIso = mTelManager.getNetworkCountryIso();
            if (isPhoneStatePermitted) {
                try {
                    // If getDeviceId throws, both identifiers keep their empty defaults; if only
                    // getSubscriberId throws, imei is set and subscriberId stays empty. Either
                    // call can also return null, which replaces the empty default.
                    imei = mTelManager.getDeviceId();
                    subscriberId = mTelManager.getSubscriberId();
                } catch (SecurityException ex) {
                    Logger2.error("MdsNetwork", ex.getMessage());
                }
            }

            simOperator = mTelManager.getSimOperator();
            simOperatorName = mTelManager.getSimOperatorName();
            try {
                // On SecurityException, networkType stays at its default of 0, the value of
                // TelephonyManager.NETWORK_TYPE_UNKNOWN.
                networkType = mTelManager.getNetworkType();
            } catch (SecurityException ex) {
                Logger2.error("MdsNetwork", ex.getMessage());
            }
            roaming = mTelManager.isNetworkRoaming();
        }
    }
}
