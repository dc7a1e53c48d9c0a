/*
 * Receives telephony callbacks and logs each one. It keeps the most recent cell info list and
 * signal strength in public fields, so other code can read the latest values after registering
 * this listener. Cell location changes are only logged, not stored.
 */
package app.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import app.device.state.Logger2;
import app.util.AppHelpers;

import java.util.List;

public class CustomPhoneStateListener extends PhoneStateListener
{
    public List<CellInfo> cellInfoList;
    public SignalStrength signalStrength;
    public static String TAG = "OM.CustomPhoneStateListener";

	/**
	 * The context argument is neither kept nor used.
	 */
	public CustomPhoneStateListener(Context context) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        Logger2.info(TAG, AppHelpers.concatObject("onCellInfoChanged: ", cellInfo));
        // Replaces the stored list reference with the callback's list rather than merging, so a
        // null or empty report replaces what was there.
        cellInfoList = cellInfo;
    }

    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        Logger2.info(TAG, AppHelpers.concatObject("onCellLocationChanged: ", location));
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        Logger2.info(TAG, AppHelpers.concatObject("onSignalStrengthsChanged: ", signalStrength));
        this.signalStrength = signalStrength;
    }
}
