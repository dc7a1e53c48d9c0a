/*
 * Reads the device's current cell list from TelephonyManager and turns each registered cell into a
 * CellularNetwork. Returns null when the OS is below API 17, location permission is missing or the
 * system gives no cell list. Otherwise returns a list, which is empty when no cell is registered
 * and holds only the cells read so far if an exception stops the loop.
 */
package cellular;

import android.content.Context;
import android.os.Build;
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

import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>CellularNetworkInfoProvider</code> provides information about the current radio environment as a
 * collection of <code>CellularNetworks</code>.
 */
public class CellularNetworkInfoProvider {

  public final Context context;

  public CellularNetworkInfoProvider(final Context applicationContext) {
    this.context = applicationContext;
  }

  public ArrayList<CellularNetwork> getCellularNetworkInfo() {
    // getAllCellInfo and the CellInfo types need API 17 or later.
    if (DeviceInfoUtil.getAndroidSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return null;
    }

    // Cell identities need location permission, so nothing is queried without it.
    if(!PermissionManager.getInstance(context).hasLocationPermission()) {
      Logger2.info("OM.CNIP", "Permission denied by the user");
      return null;
    }

    ArrayList<CellularNetwork> networks = new ArrayList<>();
    try {
      TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
      List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
      if(cellInfoList == null) {
        Logger2.info("OM.CNIP", "no cell info list available");
        return null;
      }

      for(CellInfo cellInfo : cellInfoList) {
        // Only registered cells are kept; neighbouring cells are skipped.
        if(!cellInfo.isRegistered()) {
          continue;
        }

        // GSM, LTE and WCDMA fill mcc, mnc, lac and cellId and leave the three CDMA fields 0.
        if(cellInfo instanceof CellInfoGsm) {
          CellIdentityGsm cellIdentity = ((CellInfoGsm)cellInfo).getCellIdentity();
          networks.add(new CellularNetwork(cellIdentity.getMcc(), cellIdentity.getMnc(), cellIdentity.getLac(),
            cellIdentity.getCid(), 0, 0, 0));
        } else if(cellInfo instanceof CellInfoCdma) {
          CellIdentityCdma cellIdentity = ((CellInfoCdma)cellInfo).getCellIdentity();
          // CDMA fills only base station, network and system ids; the other four stay 0.
          networks.add(new CellularNetwork(0, 0, 0, 0,
            cellIdentity.getBasestationId(), cellIdentity.getNetworkId(), cellIdentity.getSystemId()));
        } else if(cellInfo instanceof CellInfoLte) {
          CellIdentityLte cellIdentity = ((CellInfoLte)cellInfo).getCellIdentity();
          // LTE's tracking area code goes into the lac slot and its cell identity into cellId.
          networks.add(new CellularNetwork(cellIdentity.getMcc(), cellIdentity.getMnc(), cellIdentity.getTac(),
            cellIdentity.getCi(), 0, 0,0));
        } else if (cellInfo instanceof CellInfoWcdma) {
          CellIdentityWcdma cellIdentity = ((CellInfoWcdma)cellInfo).getCellIdentity();
          networks.add(new CellularNetwork(cellIdentity.getMcc(), cellIdentity.getMnc(), cellIdentity.getLac(),
            cellIdentity.getCid(), 0, 0, 0));
        } else {
          // Any other cell type adds nothing to the list.
          Logger2.error("Unknown Type!");
          continue;
        }
      }
    } catch (Exception e) {
      // The exception is logged and the partial list is still returned, not null.
      Logger2.error("OM.CNIP", "Exception", e.getMessage());
    }
    return networks;
  }
}
