/*
 * Runs once the Wi-Fi link has an IP address. On entry it records the client IP and DHCP details
 * in the state's telemetry accumulator, broadcasts RECEIVED_IP and requests the network's Themis
 * status when that is unknown. It may then bump the base session id and tags the connection flow
 * with the current session id. Finally it runs an enter action chosen per instance by Android SDK
 * level: below 21 it posts a PreAmIon internet-check event carrying the configured Am I On list,
 * and from 21 it posts a Wi-Fi transport request. Both actions reread mPayload and pass the
 * accumulator along with the event.
 */
package app.connection.states;

import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

import app.config.Config;
import app.connection.ConnectionManager;
import wifi.network.DhcpInfo2;
import wifi.network.WiFiNetwork;
import net.rentarex.AliasedRequest;
import net.rentarex.EntriesRequest;
import app.connection.telemetry.ConnectionAccumulatorHelper;
import app.device.state.AmIOnEntry;
import app.device.state.DeviceInfoUtil;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import logging.connection.ConnectionLogger;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

public class IpAcquiredState extends BaseConnectionState {
    /**
     * The action is picked when the state is constructed. For example, SDK 19 gives
     * InternetCheckAction, while SDK 21 or later gives WifiTransportAction.
     */
    public EnterAction enterAction = DeviceInfoUtil.getAndroidSdkVersion() < 21 ? new InternetCheckAction() : new WifiTransportAction();

    public IpAcquiredState(ConnectionManager sm) {
        super("IPAcquiredState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        AliasedRequest payload = (AliasedRequest) mPayload;
        // A null payload ends entry before any telemetry or event is produced, and the enter
        // action does not run.
        if (payload == null) {
            ConnectionLogger.e(TAG, "received null payload in IPAcquiredState");
            return;
        }

        String clientIpAddress = stateMachine.wifiManager.getIpAddress();
        DhcpInfo2 dhcpInfo = payload.settings;
        String dns1 = dhcpInfo.getDns1();
        String dns2 = dhcpInfo.getDns2();
        String serverAddr = dhcpInfo.getServerAddress();
        String gatewayAddr = dhcpInfo.getGateway();
        //save IP address to Accumulator
        addLeafAccumulator(new LeafAccumulator("clientIPAddress", clientIpAddress));
        // The wall-clock time is stored as decimal milliseconds text.
        addLeafAccumulator(new LeafAccumulator("dhcpAcquiredMillis", Long.toString(System.currentTimeMillis())));

        // The DHCP fields are grouped under one DHCPInfo node. NIC holds the client IP reported by
        // the Wi-Fi manager, not a value taken from the DHCP info.
        Accumulator acc = new Accumulator("DHCPInfo");
        acc.addChild(new LeafAccumulator("NIC", clientIpAddress));
        acc.addChild(new LeafAccumulator("DNS1", dns1));
        acc.addChild(new LeafAccumulator("DNS2", dns2));
        acc.addChild(new LeafAccumulator("DHCP", serverAddr));
        acc.addChild(new LeafAccumulator("Gateway", gatewayAddr));

        addAccumulator(acc);

        // Connection event
        WiFiNetwork wn = (WiFiNetwork) payload.getNetwork();
        super.broadcastConnectionEvent(ConnectionEventType.RECEIVED_IP, wn);

        // The status check is only broadcast; entry carries on without waiting for an answer.
        if (!wn.isThemisStatusKnown())
        {
            ConnectionLogger.i(TAG, "Themis status not known! Checking..");
            OMFindThemisStatusEvent ev = new OMFindThemisStatusEvent(wn);
            EventCenter.getInstance().broadcast(ev);
        }

        // update the base session id for non-X8021 networks, OS connections or uninitialized triggers
        ConnectionTrigger trigger = payload.session;
        ConnectionLogger.i(TAG, "Incrementing BaseSessionID for ", trigger);
        // A network with no current auth record counts as Unknown access, which then always leads
        // to an increment below.
        AccessType at = wn.getCurrentAuthRecord() != null ? wn.getCurrentAuthRecord().accessType : AccessType.Unknown;
        // The id is incremented when access is not X8021, or when the trigger is OS_CONN or
        // UNINITIALIZED. For example, X8021 with OS_CONN increments, but X8021 with any other
        // trigger does not.
        boolean incrementBaseSessionId = (at != AccessType.X8021 ||
                trigger == ConnectionTrigger.OS_CONN || trigger == ConnectionTrigger.UNINITIALIZED);
        if (incrementBaseSessionId) {
            stateMachine.incrementBaseSessionId(wn.getCurrentAuthRecord());
        }

        //Telemetry
        Accumulator flowAccumlator = mAccumulator.getAccumulator("connectionFlow");
        ConnectionAccumulatorHelper connHelper = ConnectionAccumulatorHelper.getInstance(mAppContext);
        // The session id is read after the possible increment above, so the recorded id reflects
        // it.
        connHelper.addSessionId(mAccumulator, flowAccumlator, stateMachine.getCurrentSessionId());

        // This runs last, so the event it posts carries an accumulator that already holds the DHCP
        // and session data.
        enterAction.onEnter();
    }

    private void requestWifiTransport() {
        ConnectionLogger.i(TAG, "request traffic over Wi-Fi network");

        AliasedRequest payload = (AliasedRequest) mPayload;
        if (payload == null) {
            ConnectionLogger.e(TAG, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork wn = (WiFiNetwork) payload.getNetwork();
        ConnectionTrigger ct = payload.session;

        StateMachineEvent absEvent = new WifiTransportRequestEvent(ct, wn);
        // Attaching the accumulator lets the next state keep adding to the same telemetry tree.
        absEvent.mAccumulator = mAccumulator;
        super.postEvent(absEvent);
    }
    
    private void checkForInternet() {
        AliasedRequest payload = (AliasedRequest) mPayload;
        if (payload == null) {
            ConnectionLogger.e(TAG, "received null payload - failure to start internet check");
            return;
        }

        WiFiNetwork wn = (WiFiNetwork) payload.getNetwork();
        ConnectionTrigger ct = payload.session;

        StateMachineEvent absEvent = new PreAmIonEvent(ct, wn);
        // The PreAmIonEvent's own payload is cast to an EntriesRequest and filled with the Am I On
        // entries before posting.
        EntriesRequest entryReq = (EntriesRequest) absEvent.mPayload;

        // set up Am I On list.
        Config cfg = Config.getInstance(mAppContext);

        // get the current list of Am I On entries
        ArrayList<AmIOnEntry> amIOnList = cfg.getAmIOnList();
        entryReq.setAmIOnEntries(amIOnList);

        absEvent.mAccumulator = mAccumulator;
        super.postEvent(absEvent);
    }

    private class WifiTransportAction implements EnterAction {

        @Override
        public void onEnter() {
            requestWifiTransport();
        }
    }
    private class InternetCheckAction implements EnterAction {

        @Override
        public void onEnter() {
            checkForInternet();
        }
    }

    /**
     * This strategy interface keeps onEnter the same whichever follow-up event gets posted.
     */
    private interface EnterAction {
        public void onEnter();
    }
}
