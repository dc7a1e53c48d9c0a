/*
 * Checks whether the joined Wi-Fi network already reaches the internet and routes the probe on the
 * result. onEnter records the client address and DHCP details into the state's accumulator and
 * posts a disassociate when there is no DHCP info. Otherwise it starts the check, and on API level
 * 21 and above it waits for the Wi-Fi transport, either already available or signalled later
 * through NetworkAvailableListener. startAmiOn sends an HTTP request for the first configured
 * check entry on a client thread. httpInterfaceCallback records a trace and posts either a
 * StartLoginEvent or a DisassociateEvent, and onExit stamps the end time and drops the transport
 * listener.
 */
package app.statemachine.login;

import android.net.Network;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;

import app.config.Config;
import app.connection.ConnectionManager;
import app.connection.NetworkHolder;
import app.connection.NetworkTransportHelper;
import app.device.state.AmIOnEntry;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.wlan.types.TransportNetwork;
import net.rentarex.TokenRequest;
import app.net.http.HttpResponse2;
import wifi.network.DhcpInfo2;
import wifi.network.WiFiNetwork;
import wifi.network.WifiStateMachine;
import app.wlan.types.AccessType;
import themis.probe.payload.ProbePayload;

import java.util.List;

public class AmIOnState extends State implements HttpInterfaceCallback {

    /**
     * First entry of the configured check list, set by startAmiOn; the callback reads its
     * expectedResponse and postStartLogin its url.
     */
    public AmIOnEntry amIOnConfig;
    /**
     * Client for the current check; created in startAmiOn and read back in httpInterfaceCallback
     * for status, body and response.
     */
    public OMHttpClient httpRequest;
    /**
     * Set once a transport event has started a check, so later transport events do not start
     * another request.
     */
    public boolean transportBound = false;
    public NetworkAvailableListener networkListener;
    public NetworkTransportHelper transportManager;
    public Accumulator traceAccumulator; // for AMI ON details such as user agent,URL, HTTP response data

    public AmIOnState(StateMachine stateMachine) {
        super("AmIOnState: ", stateMachine);
    }

    @Override
    public void onEnter() {
        boolean dhcpExists = false;
        String nic = "";
        String dns1 = "";
        String dns2 = "";
        String dhcp = "";
        String gateway = "";
        WifiStateMachine wifiManager = ConnectionManager.getInstance(mAppContext).wifiManager;
        nic = wifiManager.getIpAddress();
        DhcpInfo2 dhcpInfo = wifiManager.getDhcpInfo();
        // Without DHCP info the check is skipped; only the IP address was read and nothing is
        // recorded.
        if (dhcpInfo == null) {
            dhcpExists = false;
        } else {
            dhcpExists = true;
            dns1 = dhcpInfo.getDns1();
            dns2 = dhcpInfo.getDns2();
            dhcp  = dhcpInfo.getServerAddress();
            gateway = dhcpInfo.getGateway();
            // Client address and time go directly under the state's accumulator, while NIC, DNS,
            // DHCP server and gateway go under a nested DHCPInfo node.
            Accumulator dhcpInfoAccumulator = mAccumulator;
            LeafAccumulator ipAccumulator = new LeafAccumulator("clientIPAddress", nic);
            dhcpInfoAccumulator.addChild(ipAccumulator);
            LeafAccumulator dhcpTimeAccumulator = new LeafAccumulator("dhcpAcquiredMillis", Long.toString(System.currentTimeMillis()));
            dhcpInfoAccumulator.addChild(dhcpTimeAccumulator);
            Accumulator dhcpAccumulator = new Accumulator("DHCPInfo");
            LeafAccumulator nicAccumulator = new LeafAccumulator("NIC", nic);
            dhcpAccumulator.addChild(nicAccumulator);
            LeafAccumulator dnsAccumulator1 = new LeafAccumulator("DNS1", dns1);
            dhcpAccumulator.addChild(dnsAccumulator1);
            LeafAccumulator dnsAccumulator2 = new LeafAccumulator("DNS2", dns2);
            dhcpAccumulator.addChild(dnsAccumulator2);
            LeafAccumulator dhcpAccumulator2 = new LeafAccumulator("DHCP", dhcp);
            dhcpAccumulator.addChild(dhcpAccumulator2);
            LeafAccumulator gatewayAccumulator = new LeafAccumulator("Gateway", gateway);
            dhcpAccumulator.addChild(gatewayAccumulator);
            dhcpInfoAccumulator.addChild(dhcpAccumulator);
        }
        if (!dhcpExists) {
            // DHCP does not exist
            postDisassociate();
            return;
        } else {
            // On API level 21 and above the request must go over the Wi-Fi transport, so the
            // listener is subscribed before the network is requested and can catch the
            // availability event.
            if (DeviceInfoUtil.getAndroidSdkVersion() >= 21) {
                networkListener = new NetworkAvailableListener();
                EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, networkListener);

                // Request the Wi-Fi transport network
                transportManager = NetworkTransportHelper.getInstance(mAppContext);
                // With no transport helper the method returns without starting a check or posting
                // any event.
                if (transportManager == null) return;
                NetworkTransportHelper.RequestState state = transportManager.transport.requestNetwork(TransportNetwork.TRANSPORT_NETWORK_WIFI);
                // When the network is not yet available, the check is left to
                // NetworkAvailableListener, which calls startAmiOn once the transport event
                // arrives.
                if (state != NetworkTransportHelper.RequestState.AVAILABLE) {
                    Logger2.i(TAG, new Object[] {CLASS_NAME, "Request network transport to Wi-Fi"});
                    return;
                }
            }

            startAmiOn();
        }
    }

    @Override
    public void onExit() {
        mAccumulator.addChild(new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
        // Same API check as onEnter, since the listener is only subscribed there at level 21 and
        // above.
        if (DeviceInfoUtil.getAndroidSdkVersion() >= 21) {
            EventCenter.getInstance().unsubscribe(networkListener);
            networkListener = null;
        }
    }

    public final void startAmiOn() {
        // Each call stamps a start time and creates a fresh trace node, which
        // httpInterfaceCallback fills and attaches.
        mAccumulator.addChild(new LeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));
        traceAccumulator = new Accumulator("AmIOnTrace");
        traceAccumulator.addChild(new LeafAccumulator("traceStartMillis", String.valueOf(System.currentTimeMillis())));

        Config config = Config.getInstance(mAppContext);
        List<AmIOnEntry> amIOnList = config.getAmIOnList();
        // An empty check list ends the probe through a disassociate instead of sending a request.
        if (amIOnList.size() > 0) {
            amIOnConfig = amIOnList.get(0);
        } else {
            postDisassociate();
            return;
        }
        httpRequest = new OMHttpClient(this, amIOnConfig.userAgent);
        httpRequest.followHtmlRedirect = true;
        RequestData requestData = new RequestData(1, amIOnConfig.url, 0, "", 0, false);
        httpRequest.requestInfo = requestData;
        // The request runs on its own thread and reports back through httpInterfaceCallback,
        // because this state was passed to the client as its callback.
        httpRequest.startThread();
    }

    @Override
    public void httpInterfaceCallback(RequestData requestData) {
        int statusCode = httpRequest.getStatusCode();
        ProbePayload payload = (ProbePayload) mPayload;
        String url = requestData.url;
        // The trace exists once startAmiOn has run; it records URL, user agent, body, status and
        // end time, then is attached to the state.
        if (traceAccumulator != null) {
            traceAccumulator.addChild(new LeafAccumulator("URL", url));
            traceAccumulator.addChild(new LeafAccumulator("UserAgent", httpRequest.userAgent));
            traceAccumulator.addChild(new LeafAccumulator("ResponseData", httpRequest.getResponseData()));
            traceAccumulator.addChild(new LeafAccumulator("StatusCode", String.valueOf(statusCode)));
            traceAccumulator.addChild(new LeafAccumulator("ProxyUsed", String.valueOf(false)));
            traceAccumulator.addChild(new LeafAccumulator("manualRedirect", String.valueOf(true)));
            traceAccumulator.addChild(new LeafAccumulator("traceEndMillis", String.valueOf(System.currentTimeMillis())));
            super.addAccumulator(traceAccumulator);
        }
        WiFiNetwork network = payload.networkConfig;

        // check the status code first
        switch (statusCode) {
            // A 301 or 302 response is treated as needing login, and the response itself is handed
            // on to the login state.
            case 301:
            case 302:
                postStartLogin(payload.networkConfig, payload.connectionInfo, httpRequest.getHttpResponse(requestData), amIOnConfig);
                break;
            case 200:
                String responseData = httpRequest.getResponseData();
                if (!StringUtils.isNullOrEmpty(responseData)) {
                    // A body containing the expected text means internet access and ends the
                    // probe; for expected "Success" and body "<html>Success</html>" it
                    // disassociates, while any other non-empty body goes to login.
                    if (responseData.contains(amIOnConfig.expectedResponse)) {
                        Logger2.i(TAG, new Object[] { CLASS_NAME, "Connected to internet" });
                        postDisassociate();
                    } else {
                        postStartLogin(payload.networkConfig, payload.connectionInfo, httpRequest.getHttpResponse(requestData), amIOnConfig);
                    }
                } else {
                    // empty response, post disassociate instead
                    postDisassociate();
                }
                break;
            // Any other status, such as 404 or 500, ends the probe without attempting login.
            default:
                postDisassociate();
                break;
        }
    }

    /**
     * Packs the entry's url, expected text and the response into a TokenRequest for the login
     * state; the event carries this state's accumulator so diagnostics stay in one tree.
     */
    public final void postStartLogin(WiFiNetwork network, AccessType connectionInfo, HttpResponse2 response, AmIOnEntry entry) {
        // defer to login state, post StartLoginEvent
        TokenRequest requestData = new TokenRequest(entry.url, entry.expectedResponse, response);
        StateMachineEvent event = new StartLoginEvent(network, connectionInfo, response, requestData);
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    public final void postDisassociate() {
        // Network and access type come from the current payload, and the transition table accepts
        // DisassociateEvent from any state.
        ProbePayload payload = (ProbePayload) mPayload;
        StateMachineEvent event = new DisassociateEvent(payload.networkConfig, payload.connectionInfo, "", false);
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    private class NetworkAvailableListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMTransportAvailableEvent transportEvent = (OMTransportAvailableEvent) event;
            if (transportEvent == null) return;
            // skip if the process is already bound to the transport network
            if (transportBound) return;
            NetworkHolder holder = transportEvent.getTransportNetwork();
            if (holder == null) {
                Logger2.e(TAG, CLASS_NAME, "invalid active transport");
                return;
            }
            Network transportNet = holder.network;
            // The bind result is only logged; startAmiOn runs whether or not binding succeeded.
            boolean initSuccess = transportManager.bindProcessToNetwork();

            Logger2.i(TAG, new Object[] { CLASS_NAME, "onAvailable: ", transportNet, ", ProcessBound = ", initSuccess });
            startAmiOn();
            // Set after the check starts, so a second availability event is stopped by the guard
            // above.
            transportBound = true;
        }
    }
}
