// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus, which is not served.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the VPN state and tells the registered listeners of each change; a new listener gets the
 * current state at once.
 */
public final class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String connectedVpn;

    public static synchronized void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.updateState(lastState, lastMessage, lastResId, lastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : listeners)
            listener.updateState(state, message, resId, level);
    }

    public static synchronized void setConnectedVPN(String uuid) {
        connectedVpn = uuid;
        for (StateListener listener : listeners)
            listener.setConnectedVPN(uuid);
    }

    public static ConnectionStatus getLastLevel() {
        return lastLevel;
    }

    public static String getConnectedVPN() {
        return connectedVpn;
    }
}
