package com.fendatro.smartconnect;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.ISMCLogUploader;
import com.fendatro.smartconnect.log.SMCLogInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the SDK is started on its own, without the app's Application class
@org.robolectric.annotation.Config(application = Application.class)
public class SMCManagersTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("activated_state", 2).commit();
        SolleVel.initialize("sdk-key-1", app, null, false);
    }

    @After
    public void tearDown() {
        SdkTestState.reset();
    }

    @Test
    public void credentialManagerStoresTheDefaultCredentials() throws Exception {
        ISMCCredentialManager manager = SolleVel.getSMCCredentialManager();
        manager.setDefaultCredentials(new SMCCredential("pre", "alice", "s3cret", "example.net"));

        assertEquals("alice", manager.getUserName());
        UserPrefs user = UserPrefs.getInstance(app);
        assertEquals("example.net", user.getDomain());
        assertEquals("s3cret", user.getPassword());
        // the bundled profile does not let the prefix be edited: its own prefix stays in force
        assertEquals(Config.getInstance(app).accountsConfig.prefix, user.getPrefix());

        manager.setDefaultCredentials(new SMCCredential("", "bob", "pw", "example.org"));
        assertEquals("example.org", user.getDomain());
        assertEquals("bob", manager.getUserName());
    }

    @Test
    public void logUploadWithoutActiveNetworkReportsNoConnection() {
        AtomicReference<Integer> status = new AtomicReference<>();
        SMCUtil.uploadLogs(new ISMCLogUploadCallback() {
            @Override
            public void onUploadStatus(int s, SMCLogInfo info) {
                status.set(s);
            }

            @Override
            public void allowOverCellular(ISMCLogUploader uploader) {
                status.set(-100);
            }
        });
        assertEquals(Integer.valueOf(1), status.get());
    }

    @Test
    public void extractLogsWritesTheZipAndReportsItsPath() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<Boolean> result = new AtomicReference<>();
        SolleVel.extractLogs((ok, zip) -> {
            result.set(ok);
            path.set(zip);
        });
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("no extraction result", result.get());
        if (result.get()) {
            assertTrue(new File(path.get()).isFile());
        }
    }

    @Test
    public void usageTrackingAsksForUsageAccessFirstThenPhoneState() {
        SMCUsageTracker tracker = SolleVel.getUsageTracker();
        // usage access left to its default: it follows the PACKAGE_USAGE_STATS grant
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertEquals(EnumUsageTrackingState.USAGE_PERMISSION_REQUIRED, tracker.getUsageTrackingState(app));
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertEquals(EnumUsageTrackingState.PHONE_STATE_PERMISSION_REQUIRED, tracker.getUsageTrackingState(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(EnumUsageTrackingState.ENABLED, tracker.getUsageTrackingState(app));
        // the rating manager is handed out once the SDK is activated
        assertNotNull(SolleVel.getSMCRatingManager());
    }
}
