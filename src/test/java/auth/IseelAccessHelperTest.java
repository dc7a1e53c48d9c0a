package auth;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.Config;
import app.config.UserPrefs;
import app.connection.PendingRequest;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.NetworkTransport;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the protocol runs on its own, without the app's start-up (App.onCreate)
@org.robolectric.annotation.Config(application = Application.class)
public class IseelAccessHelperTest {

    private Context context;
    private IseelAccessHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StubServer.start();
        ClientUtil.appContext = context;
        EventCenter.getInstance().initialize(context);
        IseelAccessHelper.instance = null;
        helper = IseelAccessHelper.getInstance(context);
        helper.initialize(context);
        // the state provisioning leaves behind: activated, a profile with iSEEL and its check URL
        helper.activationState = 1;
        helper.iseelSupported = true;
        helper.iseelUrl = Config.getInstance(context).settings.iseelVerificationUrl;
        UserPrefs.getInstance(context).setCredentials("", "user", "portal", true);
    }

    private void setKeysValid(boolean valid) {
        UserPrefs.getInstance(context).getEditor().putBoolean("iseel_keys_valid", valid).commit();
    }

    /** A login reports the NAI it used; once it is cached, a Wi-Fi connection replays the check. */
    private void loginThenConnect(String nai, String password) throws InterruptedException {
        EventCenter.getInstance().broadcast(new OMISEELAuthEvent(nai, password, false));
        long end = System.currentTimeMillis() + 10000;
        while (!helper.naiCache.getAllNais().containsKey(nai)) {
            assertTrue("NAI not cached", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(ConnectionEventType.CONNECTED,
                new PendingRequest(NetworkTransport.WIFI), null, 0, null, "IseelHotspot", "s1", null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitKeysValid(boolean expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (UserPrefs.getInstance(context).isISEELKeysValid() != expected) {
            assertTrue("iSEEL keys not marked " + expected, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void cachedNaiIsCheckedOnWifiConnectAndMarksTheKeysValid() throws Exception {
        setKeysValid(false);
        loginThenConnect("user@portal", "secret");

        awaitKeysValid(true);
        assertTrue(helper.naiCache.getAllNais().isEmpty());
    }

    @Test
    public void rejectedCheckMarksTheKeysInvalid() throws Exception {
        setKeysValid(true);
        loginThenConnect("user@portal", "wrong");

        awaitKeysValid(false);
    }

    @Test
    public void noCheckBeforeActivation() throws Exception {
        helper.activationState = 0;
        helper.naiCache.putNai("user@portal", "secret");

        helper.replayFailedRecords();

        assertEquals(1, helper.naiCache.getAllNais().size());
        assertFalse(helper.recheckPending);
    }
}
