package app.connection.states;

import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.sollevel.conn.events.WifiConnectedEvent;

import app.connection.ConnectionManager;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionEventType;
import logging.connection.ConnectionLogger;
import net.ixrino.QoeState;
import net.rentarex.LimitedAuthRequest;
import themis.QoeMetrics;
import wifi.network.WiFiNetwork;

/**
 * Entered after a login on a network whose quality is managed. The quality Themis reported for
 * the network is judged by the QoE checker; the verdict goes with the connected event as the
 * QoE action code (the QoeStatus ordinal, 0 when nothing was judged).
 */
public class QoECheckState extends BaseConnectionState {

    public QoECheckState(ConnectionManager sm) {
        super("QoECheckState", sm);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        LimitedAuthRequest request = (LimitedAuthRequest) mPayload;
        if (request == null) {
            ConnectionLogger.e(TAG, "received null payload in QoECheckState");
            return;
        }
        WiFiNetwork network = (WiFiNetwork) request.network;
        broadcastConnectionEvent(ConnectionEventType.CHECKING_QOE, network);

        ConnectionManager.QoeStatus status = ConnectionManager.QoeStatus.NONE;
        ConnectionManager.QoeChecker checker = stateMachine.qoeChecker;
        QoeMetrics metrics = network.themisDetails;
        if (checker != null && metrics != null) {
            SMCLatencyTestStats stats = new SMCLatencyTestStats("themis");
            stats.mMinRttTime = metrics.getLatency();
            stats.mAverageRTT = metrics.getLatency();
            stats.mPacketsLossPercent = metrics.getPacketLoss();
            status = checker.checkQoEofConnection(stats);
        }
        ConnectionLogger.i(TAG, "QoE of ", network.ssid, ": ", status);

        QoeState qoeState = new QoeState();
        qoeState.setQoeActionCode(status.ordinal());

        stateMachine.evaluate(true);
        // LimitedAuthRequest keeps the login result code as its retry limit
        WifiConnectedEvent event = new WifiConnectedEvent(request.retryLimit, request.session,
                request.authMethod, network, CaptivePortalCheck.LOGIN_SUCCESS, qoeState);
        event.mAccumulator = mAccumulator;
        postEvent(event);
    }
}
