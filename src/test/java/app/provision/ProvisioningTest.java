package app.provision;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.service.ClientProvisioning;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.config.ApplicationPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Provisioning: URL-driven (ClientProvisioning), PIN request and profile finder, the 24-hour profile update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisioningTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        SdkTestState.startStubServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    private void startSdk(int activatedState) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("activated_state", activatedState).commit();
        SolleVel.initialize("sdk-key-1", app, null, false);
    }

    /** The provisioning result ClientProvisioning broadcasts, or null when none came in time. */
    private Integer awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent i : sent) {
                if (ClientProvisioning.resultAction.equals(i.getAction())) {
                    return i.getIntExtra(ClientProvisioning.extraResult, -1);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static ClientProvisioning service() {
        return Robolectric.buildService(ClientProvisioning.class).create().get();
    }

    @Test
    public void provisioningUrlWithPinRunsThePinRequestAndReportsTheResult() throws Exception {
        startSdk(0);
        service().onHandleWork(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartconnect://provision?pid=1000&pin=1234&test=Y")));

        Integer result = awaitResult();
        assertNotNull("no provisioning result", result);
        // the server authorized the PIN and its job holds no profile for this client: invalid profile mode
        assertEquals(33, result.intValue());
        assertEquals("1000", ProvisionManager.getInstance(app).profileId);
        assertFalse(SolleVel.isActivated());

        // without test mode the profile finder is asked first; its job has no resources either,
        // so the PIN request follows and ends the same way
        shadowOf(app).clearBroadcastIntents();
        service().onHandleWork(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartconnect://provision?pid=2000&pin=5678&test=N")));
        result = awaitResult();
        assertNotNull("no provisioning result", result);
        assertEquals(33, result.intValue());
        assertEquals("2000", ProvisionManager.getInstance(app).profileId);
    }

    @Test
    public void provisioningUrlWithBadParameterIsRefusedAtOnce() throws Exception {
        startSdk(0);
        service().onHandleWork(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartconnect://provision?pid=1000&pin=1234&autologin=maybe")));
        Integer result = awaitResult();
        assertNotNull(result);
        assertEquals(11, result.intValue());
    }

    @Test
    public void dailyUpdateRunsOnlyWhenDueAndRetriesAfterAFailure() throws Exception {
        startSdk(2);
        ProvisionManager manager = SolleVel.sProvisionManager;
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);

        // updated just now: nothing is due
        long now = System.currentTimeMillis();
        prefs.setLastUpdate(now);
        assertFalse(manager.isUpdateDue());

        // a day later the periodic check asks the update server; this client holds no downloaded
        // profile, so the update URL cannot be built: the update fails and a retry is scheduled
        prefs.setLastUpdate(now - ProvisionManager.UPDATE_INTERVAL_MS - 1000);
        assertTrue(manager.isUpdateDue());
        manager.checkPeriodicUpdate();
        long end = System.currentTimeMillis() + 15000;
        while (manager.lastRetryTime == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(manager.lastRetryTime > 0);
        assertEquals(2, manager.retryMultiplierHours);

        // updates are not allowed before activation
        prefs.setActivatedState(0);
        assertEquals(ProvisionManager.ProvisionStatus.NONE, manager.checkForUpdate(false));
    }
}
