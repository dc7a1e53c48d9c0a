package app.connection.states;

import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.List;

import app.config.Config;
import app.connection.ConnectionManager;
import app.device.state.AmIOnEntry;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import connection.policy.CMPolicyManager;
import inflight.policy.AuthServicePolicy;
import inflight.policy.ServiceCategory;
import inflight.united.ArchStatus;
import inflight.united.GogoInflightService;
import inflight.united.InflightResult;
import inflight.united.InflightService;
import inflight.united.UnitedInflightService;
import logging.connection.ConnectionLogger;
import net.rentarex.EntriesRequest;
import net.rentarex.EntryListRequest;
import wifi.network.WiFiNetwork;

/**
 * State before the Am-I-On test. On an in-flight network it first asks the flight's portal
 * service whether internet service is available; then it posts the test with the Am-I-On entries.
 * Entered again with the entries of a test the device's doze mode held off, it repeats the test
 * after a pause.
 */
public class PreAmIonState extends BaseConnectionState {

    // pause before a test held off by doze mode is repeated
    public static final long SUSPENDED_RETEST_DELAY_MS = 30000L;

    /**
     * Receives the answers of the in-flight services.
     */
    public interface InflightListener extends InflightService.InflightListener {
        void onParseException();

        void onInflightStatus(InflightResult result, int flagError, int retry);

        void handleArchStatus(ArchStatus archStatus);
    }

    public InflightService inflightService;

    public PreAmIonState(ConnectionManager sm) {
        super("PreAmIonState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        if (mPayload instanceof EntryListRequest) {
            EntryListRequest request = (EntryListRequest) mPayload;
            ConnectionLogger.i(TAG, "network access suspended, repeating AmIOn test later");
            postTest(request.entries, request.session, (WiFiNetwork) request.network, SUSPENDED_RETEST_DELAY_MS);
            return;
        }
        if (!(mPayload instanceof EntriesRequest)) {
            ConnectionLogger.e(TAG, "received no entries in PreAmIonState");
            return;
        }

        EntriesRequest request = (EntriesRequest) mPayload;
        final WiFiNetwork network = (WiFiNetwork) request.network;
        List<AmIOnEntry> entries = request.amIonEntries;
        if (entries == null) {
            entries = Config.getInstance(mAppContext).getAmIOnList();
        }
        final List<AmIOnEntry> amIOnEntries = entries;
        final ConnectionTrigger trigger = request.session;

        InflightService service = createInflightService(network);
        if (service == null) {
            postTest(amIOnEntries, trigger, network, 0);
            return;
        }

        broadcastConnectionEvent(ConnectionEventType.CHECKING_CONNECTVITY, network);
        inflightService = service;
        service.listener = new InflightListener() {
            @Override
            public void onParseException() {
                ConnectionLogger.e(TAG, "in-flight service answer could not be read");
            }

            @Override
            public void onInflightStatus(InflightResult result, int flagError, int retry) {
                ConnectionLogger.i(TAG, "in-flight status ", result, " flag ", flagError);
                if (inflightService == null) {
                    return;
                }
                inflightService = null;
                if (result == InflightResult.FAILURE) {
                    // the flight offers no service yet: stay behind the portal
                    WalledGardenEvent event = new WalledGardenEvent(trigger, network);
                    event.setBehindCaptivePortal(true);
                    event.mAccumulator = mAccumulator;
                    postEvent(event);
                } else {
                    postTest(amIOnEntries, trigger, network, 0);
                }
            }

            @Override
            public void handleArchStatus(ArchStatus archStatus) {
                ConnectionLogger.i(TAG, "in-flight arch status ", archStatus);
            }
        };
        service.checkInflightStatus();
    }

    @Override
    public void onExit() {
        inflightService = null;
    }

    /**
     * The in-flight service the connection policy names for the SSID, or null.
     */
    public final InflightService createInflightService(WiFiNetwork network) {
        List<AuthServicePolicy> services = CMPolicyManager.getInstance().connectionConfig.getAuthServices(network.ssid);
        if (services == null) {
            return null;
        }
        for (AuthServicePolicy policy : services) {
            if (policy.getApi(ServiceCategory.PortalStatus) != null && policy.getApi(ServiceCategory.ServiceStatus) != null) {
                return new UnitedInflightService(policy, mAppContext);
            }
            if (policy.getApi(ServiceCategory.ServiceStatus) != null) {
                return new GogoInflightService(policy, mAppContext);
            }
        }
        return null;
    }

    public final void postTest(List<AmIOnEntry> entries, ConnectionTrigger trigger, WiFiNetwork network, long delay) {
        StateMachineEvent event = new TestAmIOnEvent(entries, trigger, network);
        event.mAccumulator = mAccumulator;
        if (delay > 0) {
            postEvent(event, delay);
        } else {
            postEvent(event);
        }
    }
}
