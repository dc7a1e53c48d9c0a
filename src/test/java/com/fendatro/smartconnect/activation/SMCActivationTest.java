package com.fendatro.smartconnect.activation;

import android.app.Application;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SdkTestState;
import com.fendatro.smartconnect.SolleVel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import aca.registration.AcaCredentialChecker;
import app.config.ApplicationPrefs;
import app.config.UserPrefs;
import stubs.server.PortalServices;
import stubs.server.ShadowDynCredNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the SDK is started on its own, without the app's Application class
@Config(application = Application.class, shadows = ShadowDynCredNative.class)
public class SMCActivationTest {

    private Application app;

    /** Records the callbacks in the order they arrive. */
    static class Recorder implements SMCActivation.ISCActivationListener {
        final List<String> calls = new ArrayList<>();
        int failCode;
        String failMessage;
        boolean done;

        @Override
        public void onPostProgress() {
            calls.add("progress");
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            calls.add("fail");
            failCode = errorCode;
            failMessage = errorMessage;
            done = true;
        }

        @Override
        public void onSuccess() {
            calls.add("success");
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        SdkTestState.startStubServer();
        app = RuntimeEnvironment.getApplication();
        SolleVel.initialize("sdk-key-under-test", app, null, false);
    }

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    private static void awaitResult(Recorder recorder) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!recorder.done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("activation did not finish", recorder.done);
    }

    @Test
    public void tokenActivationIsRefusedByTheActivationServer() throws Exception {
        Recorder recorder = new Recorder();
        new SMCActivation("activation-token").activate(recorder);
        awaitResult(recorder);

        assertEquals("progress", recorder.calls.get(0));
        assertEquals(SMCActivation.ACTIVATION_ERROR, recorder.failCode);
        assertEquals("SDK_KEY_INVALID", recorder.failMessage);
        assertFalse(recorder.calls.contains("success"));
        assertEquals("token", SMCActivation.getActivationType());
        assertFalse(SolleVel.isActivated());
    }

    @Test
    public void voucherActivationMapsTheRefusalCode() throws Exception {
        Recorder recorder = new Recorder();
        new SMCActivation(new SMCVoucherData("V-1234", "cust", "a@b.example", "Ann", "Bee")).activate(recorder);
        awaitResult(recorder);
        assertEquals(SMCActivation.SDK_KEY_INVALID, recorder.failCode);

        // an empty stored key is reported as such
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sdk_key", "").commit();
        Recorder noKey = new Recorder();
        new SMCActivation(new SMCVoucherData("V-1234", "cust", "a@b.example", "Ann", "Bee")).activate(noKey);
        awaitResult(noKey);
        assertEquals(SMCActivation.SDK_KEY_NULL, noKey.failCode);
        assertFalse(SolleVel.isActivated());
    }

    @Test
    public void emptyVoucherAndMissingListenerFailBeforeAnyRequest() throws Exception {
        Recorder recorder = new Recorder();
        new SMCActivation(new SMCVoucherData("", "cust", "a@b.example", "Ann", "Bee")).activate(recorder);
        awaitResult(recorder);
        assertEquals(SMCActivation.VOUCHER_EMPTY, recorder.failCode);

        assertThrows(SMCException.class, () -> new SMCActivation("activation-token").activate(null));
    }

    /**
     * The state an activation with auto-assigned credentials leaves: the stored secret is "secret",
     * and the dynamic credential data carries the given password.
     */
    private void autoAssignedCredentials(String dynamicPassword) {
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        UserPrefs prefs = UserPrefs.getInstance(app);
        prefs.setCredentials("", "user@portal", "", true);
        prefs.setPassword("secret");
        prefs.setDynamicCredData("AutoAssigned", "user@portal", dynamicPassword, PortalServices.ACA_TOKENS.get("user@portal"));
    }

    @Test
    public void acaCredentialCheckAcceptsTheDynamicPasswordOfTheSecretAndRejectsAWrongOne() {
        autoAssignedCredentials("secret");
        assertEquals("AUTHENTICATED", new AcaCredentialChecker(app).performAcaCredentialCheck());

        autoAssignedCredentials("wrong");
        assertEquals("REJECTED", new AcaCredentialChecker(app).performAcaCredentialCheck());
    }

    @Test
    public void aSkippedAcaCredentialCheckDoesNotRepeatTheLastStatus() {
        autoAssignedCredentials("wrong");
        AcaCredentialChecker checker = new AcaCredentialChecker(app);
        assertEquals("REJECTED", checker.performAcaCredentialCheck());

        // no longer activated: the check is skipped and gives no status
        ApplicationPrefs.getInstance(app).setActivatedState(0);
        assertEquals("", checker.performAcaCredentialCheck());
    }
}
