/*
 * Writes a login-history entry off the caller's thread. run computes the session expiry through
 * the owning state and, only when it is non-zero, stores a LoginHistory row with user name, access
 * procedure, times, reason code and two geohashes. Database maintenance runs after every call,
 * whether or not a row was inserted.
 */
package app.connection.states;

import android.location.Location;

import openmobile.session.amionhistory.AmIOnHistoryDatabase;
import net.lorbelix.model.LoginHistory;
import app.connection.telemetry.NetworkUtil;
import logging.connection.ConnectionLogger;
import app.wlan.types.AccessType;

public class LoginHistoryWriter implements Runnable {

    public final int reasonCode;
    public final String userName;
    public final AccessType accessType;
    public final Location location;
    public final Location otherLocation;
    public final BaseConnectionState state;

    public LoginHistoryWriter(BaseConnectionState state, AccessType accessType,
                       int reasonCode, Location otherLocation, Location location, String userName) {
        this.state = state;
        this.accessType = accessType;
        this.reasonCode = reasonCode;
        this.location = location;
        this.otherLocation = otherLocation;
        this.userName = userName;
    }

    @Override
    public void run() {
        long sessionExpiry = state.computeSessionExpiry(accessType, reasonCode, System.currentTimeMillis());
        AmIOnHistoryDatabase db = AmIOnHistoryDatabase.getInstance(state.mAppContext);
        if (sessionExpiry != 0) {
            // Arguments are passed as (otherLocation, location), so geoHashes[0] comes from
            // otherLocation and geoHashes[1] from location.
            String[] geoHashes = state.computeGeoHashes(otherLocation, location);
            LoginHistory loginHistory = new LoginHistory(userName,
                    NetworkUtil.getAccessProcedure(accessType), System.currentTimeMillis(),
                    sessionExpiry, reasonCode,
                    geoHashes[0], geoHashes[1]);
            ConnectionLogger.info(state.TAG, "LoginHistory = ", loginHistory);
            db.database.getLoginHistoryDao().insert(loginHistory);
        }
        db.performMaintenance();
    }
}
