package app.core.aid;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.fendatro.api.ads.IpassAdvertisingIdClient;
import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.events.OMConnectionResultEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.events.EventCenter;
import app.wlan.types.ConnectionEventType;
import stubs.server.ShadowPlayServices;

/** The advertising id record of the activated SDK, sent to the feed when a connection comes up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowPlayServices.AdvertisingId.class)
public class AidRecordManagerTest {

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    @Test
    public void onConnectingTheAdIdRecordReachesTheFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the activated SDK with its client id; the ad id client of an earlier test is gone
        IpassAdvertisingIdClient.sIpassAdvertisingIdClient = null;
        AidRecordManager.instance = null;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dialerId", "client_7").commit();
        SdkTestState.startActivated(app);
        // provisioned, the SDK's controller starts the ad id manager
        SolleVel.sendProvisionEvent(false);
        SdkTestState.until("the ad id manager", () -> AidRecordManager.instance != null && AidRecordManager.instance.creator != null);

        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(ConnectionEventType.CONNECTED,
                null, null, 0, null, "StubOpen", null, null));
        SdkTestState.until("the feed's answer", () -> ShadowLog.getLogsForTag("Contoso.AidRecordCreator").stream()
                .anyMatch(l -> l.msg.startsWith("Successfully posted ad ID record")));
        // the feed took the id the phone's Play services gave
        String id = PreferenceManager.getDefaultSharedPreferences(app).getString("aid", "");
        assertTrue(ShadowLog.getLogsForTag("Contoso.AidRecordCreator").stream()
                .anyMatch(l -> l.msg.contains("\"accepted\":true,\"id\":\"" + id + "\"")));
    }
}
