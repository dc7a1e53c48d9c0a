/*
 * Lets a DialerIdRetriever read and write the client ID state, which lives in a static field on
 * ApplicationPrefs and so is shared by every handler, and forwards a received dialer ID as a
 * message.
 */
package app.config;

import android.os.Bundle;
import android.os.Message;

public class DialerIdHandler implements
        DialerIdRetriever.StateOwner {

    public final ApplicationPrefs manager;

    public ApplicationPrefs.ClientIdState getState() {
        return ApplicationPrefs.clientIdState;
    }

    public void setState(ApplicationPrefs.ClientIdState state) {
        ApplicationPrefs.clientIdState = state;
    }

    public DialerIdHandler(ApplicationPrefs manager) {
        this.manager = manager;
    }

    public void handleReceivedDialerId(String dialerId) {
        Message dialerMessage = new Message();
        // The ID travels in the bundle under the key dialer_data_key with what set to 2; the
        // sender comes from ApplicationPrefs for the manager and its context.
        dialerMessage.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("dialer_data_key", dialerId);
        dialerMessage.setData(bundle);
        ApplicationPrefs.messageSenderFor(manager, ApplicationPrefs.getContext(manager)).sendMessage(dialerMessage);
    }
}
