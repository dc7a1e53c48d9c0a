package openmobile.session.amiontest;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config.Config;
import app.device.state.AmIOnEntry;
import openmobile.session.amiontest.AmIOnTester.AmIOnStatus;
import stubs.server.EngineServices;
import stubs.server.StubServer;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class AmIOnTesterTest {
    private Context context;
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    private AmIOnTester tester(AmIOnEntry... entries) {
        ArrayList<AmIOnEntry> list = new ArrayList<>();
        for (AmIOnEntry e : entries) {
            list.add(e);
        }
        Config.getInstance(context).directoriesConfig.authUrlEntries = list;
        AmIOnTester t = new AmIOnTester();
        t.listener = (result, requestId) -> results.add(requestId + ":" + result);
        return t;
    }

    private String run(AmIOnTester t, int requestId) throws InterruptedException {
        t.testConnection(context, requestId, 3000);
        String r = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no Am-I-On result", r);
        return r;
    }

    @Test
    public void expectedTextMeansOnlineAndEntriesAreUsedInTurn() throws Exception {
        AmIOnTester t = tester(
                new AmIOnEntry(StubServer.BASE + "/engine/amion", EngineServices.ONLINE_TEXT, "agent"),
                new AmIOnEntry(StubServer.BASE + "/engine/amion", "SomethingElse", "agent"));

        assertEquals("1:" + AmIOnStatus.CONNECTED, run(t, 1));
        // A 200 without the expected text is a captive portal page.
        assertEquals("2:" + AmIOnStatus.WALLED_GARDEN, run(t, 2));
        assertEquals("3:" + AmIOnStatus.CONNECTED, run(t, 3));
    }

    @Test
    public void errorStatusIsWalledGardenAndNoServerIsDisconnected() throws Exception {
        AmIOnTester t = tester(
                new AmIOnEntry(StubServer.BASE + "/no-such-amion", EngineServices.ONLINE_TEXT, "agent"),
                new AmIOnEntry("http://127.0.0.1:1/amion", EngineServices.ONLINE_TEXT, "agent"));

        assertEquals("7:" + AmIOnStatus.WALLED_GARDEN, run(t, 7));
        assertEquals("8:" + AmIOnStatus.DISCONNECTED, run(t, 8));
    }
}
