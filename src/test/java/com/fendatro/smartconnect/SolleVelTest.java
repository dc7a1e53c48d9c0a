package com.fendatro.smartconnect;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.config.ApplicationPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the SDK is started on its own, without the app's Application class
@Config(application = Application.class)
public class SolleVelTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    @Test
    public void initializeStoresKeyExtractsBundledConfigAndCreatesManagers() throws Exception {
        SolleVel.initialize("sdk-key-1", app);

        assertTrue(SolleVel.mIsInitialized);
        assertEquals("sdk-key-1", prefs.getString("sdk_key", null));
        // the bundled configs were extracted for this app version and the version was recorded
        assertEquals(SolleVel.getVersionCode(), prefs.getInt("AppVersionCode", -1));
        assertNotNull(SolleVel.getConnectionManager());
        assertNotNull(SolleVel.getDeviceCheckManager());
        assertNotNull(SolleVel.getSMCReporting());
        assertNotNull(SolleVel.sProvisionManager);
        // not activated: the managers behind activation stay closed
        assertFalse(SolleVel.isActivated());
        assertEquals(0, SolleVel.getActivationStatus());
        assertNull(SolleVel.getSMCCredentialManager());
        assertNull(SolleVel.getSMCPreferenceProfileManager());
        // target and device API are 26+: no background KeepAliveService
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void initializeRejectsMissingContextOrKey() {
        assertThrows(SMCException.class, () -> SolleVel.initialize("sdk-key-1", null));
        assertThrows(SMCException.class, () -> SolleVel.getConnectionManager());
        assertThrows(SMCException.class, () -> SolleVel.initialize("", app));
        assertThrows(SMCException.class, () -> SolleVel.initialize(null, app));
        assertFalse(SolleVel.mIsInitialized);
        assertNull(prefs.getString("sdk_key", null));
    }

    @Test
    public void activatedSdkSuspendsResumesAndDeactivates() throws Exception {
        // start from the state a completed activation leaves behind
        SdkTestState.startProvisioned(app);
        assertTrue(SolleVel.isActivated());
        assertEquals(4, SolleVel.getActivationStatus());
        assertNotNull(SolleVel.getSMCCredentialManager());
        assertNotNull(SolleVel.getSMCPreferenceProfileManager());

        SolleVel.suspend();
        assertTrue(SolleVel.isSuspended());
        assertTrue(SolleVel.isActivated());
        assertEquals(3, prefs.getInt("activated_state", -1));
        assertEquals(2, prefs.getInt("pre_suspension_state", -1));
        SolleVel.suspend();
        assertEquals(2, prefs.getInt("pre_suspension_state", -1));

        SolleVel.resume();
        assertFalse(SolleVel.isSuspended());
        assertEquals(2, SolleVel.sApplicationPref.activatedState);

        SolleVel.deactivate();
        ShadowLooper.idleMainLooper();
        // the full reset wipes the activation and leaves the SDK in state 0
        assertEquals(0, prefs.getInt("activated_state", -1));
        assertFalse(SolleVel.isActivated());
        assertFalse(prefs.contains("AppVersionCode"));
    }
}
