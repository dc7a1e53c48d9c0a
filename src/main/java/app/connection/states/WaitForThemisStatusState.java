/*
 * Decides whether the network in an AmIonRequest payload goes to login or to the walled garden,
 * based on its Themis status. If the status is already known on entry, the decision is made at
 * once; otherwise the state waits for an OMFindThemisStatusResultEvent. A successful result runs
 * the authentication check: a network without authentication is reported as a false positive and
 * sent to the walled garden. A failed result or a timeout goes straight to login. Login becomes a
 * captcha launch when any auth record has FLT1 access and a plain login event otherwise.
 */
package app.connection.states;

import app.connection.ConnectionManager;
import net.rentarex.AmIonRequest;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.wlan.types.AccessType;

import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.statemachine.StateMachineEvent;

public class WaitForThemisStatusState extends BaseConnectionState
{

    /**
     * Copy taken on entry and used only by the timeout path.
     */
    public WiFiNetwork cachedNetwork;
    public WaitThemisStatusListener themisStatusListener = new WaitThemisStatusListener();

    public WaitForThemisStatusState(ConnectionManager cMgr)
    {
        super("WaitForThemisStatusState", cMgr);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        AmIonRequest amIonRequest = (AmIonRequest) mPayload;
        WiFiNetwork network = (WiFiNetwork) amIonRequest.network;
        this.cachedNetwork = network.clone();
        // With the status known, no listener is subscribed; onExit still unsubscribes, which
        // covers both paths.
        if(network.isThemisStatusKnown()){
            handleThemisStatus(network);
            return;
        }
        EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisStatusListener);
    }

    public final void handleThemisStatus(WiFiNetwork network){
        AmIonRequest amIonRequest = (AmIonRequest) mPayload;
        if(!network.supportsAuthentication())
        {
            ConnectionLogger.info(TAG, "Moving to walled garden state as Themis says network is false positive.");
            // The false-positive broadcast goes out before the walled-garden event, which is
            // marked as behind a captive portal and carries this state's accumulator.
            EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.ssid, network.bssid));
            WalledGardenEvent walledGardenEvent = new WalledGardenEvent(amIonRequest.session, network);
            walledGardenEvent.setBehindCaptivePortal(true);
            walledGardenEvent.mAccumulator = this.mAccumulator;
            postEvent(walledGardenEvent);
        }else{
            proceedToLogin(network);
        }
    }

    @Override
    public void onExit()
    {
        EventCenter.getInstance().unsubscribe(themisStatusListener);
    }

    @Override
    public void onTimeout(){
        ConnectionLogger.info(TAG, "Timeout occurred while waiting for Themis status... Checking status with NetworkService");
        onThemisStatusDetermined(this.cachedNetwork, false);
    }

    public final void onThemisStatusDetermined(WiFiNetwork network, boolean success){

        // Only a successful result goes through the authentication check; a failed one skips it
        // and goes to login.
        if(success){
            ConnectionLogger.info(TAG, "Successfully determined Themis status... ");
            handleThemisStatus(network);
        }else{
            ConnectionLogger.info(TAG, "Failed to determine Themis status... continuing, logging in...");
            proceedToLogin(network);
        }

    }

    public final void proceedToLogin(WiFiNetwork network){
        AmIonRequest amIonRequest = (AmIonRequest) mPayload;
        StateMachineEvent loginEvent;
        AccessType toCheck = AccessType.FLT1;
        // True only when authRecords is non-null and non-empty and at least one non-null record
        // has FLT1 access. For example, records [null, X8021, FLT1] give a captcha, while [null,
        // X8021] give a plain login.
        boolean flt = network.authRecords!=null
                && network.authRecords.getAllRecords().size() > 0
                && network.authRecords.getAllRecords()
                .stream()
                .anyMatch(rec -> (rec!=null && rec.accessType == toCheck));
        if(flt)
        {
            ConnectionLogger.info(TAG, "Launching captcha..");
            loginEvent = new CaptchaLaunchEvent(network,
                    amIonRequest.session,
                    amIonRequest.config);
        }
        else
        {
            loginEvent = new LoginEvent(amIonRequest.session,
                    network,
                    amIonRequest.config);
        }
        // The accumulator is attached to whichever of the two events was built.
        loginEvent.mAccumulator = this.mAccumulator;
        postEvent(loginEvent);
    }

    private class WaitThemisStatusListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMFindThemisStatusResultEvent themisResultEvent = (OMFindThemisStatusResultEvent) event;
            // The result event's status field carries the network whose status was determined.
            onThemisStatusDetermined(themisResultEvent.status, themisResultEvent.success);
        }
    }

}
