package themis;

import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;

import java.security.SecureRandom;

import app.events.EventCenter;
import app.receiver.EventListener;
import app.device.state.Logger2;
import app.wlan.types.ConnectionEventType;

/**
 * This class will manage backoff and failure count for themis calls
 */
public class ThemisBackoff {

    public ConnectionListener connectionListener;
    public double backOffMultiplier = 0;
    public int backOffCount = 0;
    public long backOffUntil;
    public long lastCallTime;
    public int failureCount;
    public boolean serverErrorFlag;
    public boolean backOffPending;
    public SecureRandom random;

    /**
     * Class constructor.
     */
    public ThemisBackoff() {
        connectionListener = new ConnectionListener();
        random = new SecureRandom();
        backOffUntil = 0;
        failureCount = 0;
        lastCallTime = 0;
        backOffPending = false;
        // Subscribed for the object's lifetime. uninitialize must be called to unsubscribe.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                connectionListener);
    }

    /**
     * Resets the general back off when the network is switched.
     */

    private class ConnectionListener extends EventListener {

        @Override
        public void onEvent(OMEvent event) {
            OMConnectionProgressEvent evt = (OMConnectionProgressEvent) event;
            if (evt != null && evt.connectionPhase == ConnectionEventType.CONNECTED) {
                // Resets only when a backoff is pending and the last error was not 5xx.
                // backOffCount, the multiplier and backOffPending are kept.
                if (!serverErrorFlag && backOffPending) {
                    // Network is switched, reset backoff
                    Logger2.info("OM.ThemisBackoff", "Network is switched. Resetting general back off");
                    backOffUntil = 0;
                    failureCount = 0;
                }
            }
        }
    }

    /**
     * This method will unregister for any event.
     */
    public void uninitialize() {
        EventCenter.getInstance().unsubscribe(connectionListener);
    }

    /**
     * This method is to back off themis call with exponential back off mechanism or
     * fixed interval back off mechanism.
     *
     * @param is5xxError - true for exponential back off, false for the fixed interval
     */
    public void backOffThemisCall(boolean is5xxError) {
        double minutes;
        backOffPending = true;
        if(is5xxError){
            // exponential back off
            if (backOffMultiplier < 8.0) {
                backOffMultiplier = Math.pow(2.0, backOffCount);
                backOffCount++;
            }
            minutes = backOffMultiplier;
        }
        else {
            minutes = 5.0;
        }
        // e.g. 4 minutes gives 240000 ms.
        long time = (long) minutes * 60 * 1000;
        // Adds 0 to 29 seconds of jitter.
        int secTimeInMillis = (this.random.nextInt(30) * 1000); // adding random seconds
        time += secTimeInMillis;
        // Measured from lastCallTime, not from now. If lastCallTime was never set, the deadline
        // lies in the past and backoff is inactive. The logged minutes can then be negative.
        backOffUntil = time + lastCallTime;
        minutes = (backOffUntil - System.currentTimeMillis()) / (60.0 * 1000);
        Logger2.info("OM.ThemisBackoff", "Retrying after = ", minutes + " minutes");
    }

    /**
     * This method is to check if back off is active or not.
     */
    public boolean isBackOffActive() {
        // Inclusive. After resetBackOff the deadline is 0, so this is false.
        return (backOffUntil >= System.currentTimeMillis());
    }

    public void set5XXError(boolean is5xxError) {
        this.serverErrorFlag = is5xxError;
    }

    public void setLastCallTime(long lastCallTime) {
        this.lastCallTime = lastCallTime;
    }

    /**
     * This method checks if general backoff for unsuccessful trails is reached of not
     *
     * @param maxTrails - max number of trails for this backoff
     * @return - true/false
     */
    public boolean isThresholdReached(int maxTrails) {
        // With maxTrails 3, successive calls return false, false, false, then true. The counter
        // stops increasing at the limit.
        if (failureCount < maxTrails) {
            failureCount++;
            return false;
        }
        return true;
    }


    public void resetBackOff() {
        backOffUntil = 0;
        backOffCount = 0;
        failureCount = 0;
        backOffMultiplier = 0;
        backOffPending = false;
    }
}
