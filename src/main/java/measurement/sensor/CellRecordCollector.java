/*
 * Turns every cell the telephony service reports into a CellIdentifierConfig, after checking
 * ACCESS_COARSE_LOCATION. GSM, WCDMA and LTE cells copy their cell ID into the record. CDMA cells
 * and unknown cell types still add a record, but with no identifier set. A missing telephony
 * service returns null, while a null cell list returns an empty list.
 */
package measurement.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.error.PermissionException;
import app.config2.CellIdentifierConfig;

import java.util.ArrayList;
import java.util.List;

public class CellRecordCollector {
    public CellRecordCollector(Context context, ContextHolder holder) {
        telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        this.holder = holder;
    }
    public ContextHolder holder;

    public TelephonyManager telephonyManager;

    public ArrayList<CellIdentifierConfig> getCellRecord() throws PermissionException {
        boolean hasAccess = ContextCompat.checkSelfPermission(holder.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasAccess) throw new PermissionException("ACCESS_COARSE_LOCATION");

        // Null here differs from an empty list: MeasurementCollector keeps the builder's default
        // only on null.
        if (telephonyManager == null) return null;

        int cellId;
        int mcd;
        int mnc;
        int dbm;
        int lac;
        int baseStationId;
        int networkId;
        int systemId;
        int evdo;

        ArrayList<CellIdentifierConfig> potentialServers = new ArrayList<>();


        List<CellInfo> allCellInfo;
        try {
            // The call can still throw SecurityException after the coarse check; it is reported as
            // ACCESS_FINE_LOCATION.
            allCellInfo = telephonyManager.getAllCellInfo();
        } catch (SecurityException e) {
            throw new PermissionException("ACCESS_FINE_LOCATION");
        }

        if (allCellInfo != null) for (CellInfo cellInfo : allCellInfo) {
            // A new record is made for every cell and added whether or not any branch below
            // matches it.
            CellIdentifierConfig cellIdentifier = new CellIdentifierConfig();

            cellInfo.isRegistered();

            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm plainCellInfo = (CellInfoGsm) cellInfo;
                CellIdentityGsm plainCellId = plainCellInfo.getCellIdentity();
                cellId = plainCellId.getCid();
                // Math.min caps only the upper end: a value of Integer.MAX_VALUE becomes 65534,
                // while negative values pass through unchanged.
                lac = Math.min(65534, plainCellId.getLac());
                mcd = Math.min(999, plainCellId.getMcc());
                mnc = Math.min(999, plainCellId.getMnc());
                dbm = Math.min(999, plainCellInfo.getCellSignalStrength().getDbm());
                cellIdentifier.setCellIdentifier(cellId);
            } else if ((cellInfo instanceof CellInfoCdma)) {
                // CDMA identities have no cell ID, so this branch never calls setCellIdentifier.
                CellInfoCdma plainCellInfo = (CellInfoCdma) cellInfo;
                CellIdentityCdma plainCellId = plainCellInfo.getCellIdentity();

                networkId = plainCellId.getNetworkId();
                baseStationId = plainCellId.getBasestationId();
                systemId = plainCellId.getSystemId();

                evdo = plainCellInfo.getCellSignalStrength().getEvdoSnr();
                dbm = Math.min(999, plainCellInfo.getCellSignalStrength().getDbm());
            } else if ((cellInfo instanceof CellInfoWcdma)) {
                CellInfoWcdma plainCellInfo = (CellInfoWcdma) cellInfo;
                CellIdentityWcdma plainCellId = plainCellInfo.getCellIdentity();
                cellId = plainCellId.getCid();
                lac = Math.min(65534, plainCellId.getLac());
                mcd = Math.min(999, plainCellId.getMcc());
                mnc = Math.min(999, plainCellId.getMnc());
                dbm = Math.min(999, plainCellInfo.getCellSignalStrength().getDbm());
                cellIdentifier.setCellIdentifier(cellId);
            } else if (cellInfo instanceof CellInfoLte /* 4G*/) {
                CellInfoLte plainCellInfo = (CellInfoLte) cellInfo;
                CellIdentityLte plainCellId = plainCellInfo.getCellIdentity();
                // LTE uses CI and TAC where GSM and WCDMA use CID and LAC.
                cellId = plainCellId.getCi();
                lac = Math.min(65534, plainCellId.getTac());
                mcd = Math.min(999, plainCellId.getMcc());
                mnc = Math.min(999, plainCellId.getMnc());
                dbm = Math.min(999, plainCellInfo.getCellSignalStrength().getDbm());
                cellIdentifier.setCellIdentifier(cellId);
            }

            int cellType = telephonyManager.getNetworkType();
            // Cell types that match no branch still add an empty record here.
            potentialServers.add(cellIdentifier);
        }

        return potentialServers;
    }
}
