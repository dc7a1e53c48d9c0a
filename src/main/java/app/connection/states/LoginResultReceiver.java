/*
 * Android broadcast receiver bound to one LoggingInState and one network. When a broadcast
 * arrives, it unsubscribes itself from the event center and passes a LoginRunnable to the state
 * machine's execute method, ignoring the intent's contents.
 */
package app.connection.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wifi.network.WiFiNetwork;
import app.events.EventCenter;

public class LoginResultReceiver extends BroadcastReceiver {

    public final LoggingInState state;
    public final WiFiNetwork network;

    public LoginResultReceiver(LoggingInState s, WiFiNetwork wn) {
        state = s;
        network = wn;
    }

    @Override
    public void onReceive(Context c, Intent fatIntent) {
        EventCenter bus = EventCenter.getInstance();
        bus.unsubscribe(this);
        state.stateMachine.execute(new LoginRunnable(this));
    }
}
