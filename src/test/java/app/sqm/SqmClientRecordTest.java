package app.sqm;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.events.OMConnectionProgressEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.config.Config;
import app.config.SqmFilterParser;
import app.sqm.filter.SqmFilter;
import app.events.EventCenter;
import app.wlan.types.ConnectionEventType;
import stubs.server.ReportingServices;
import stubs.server.StubServer;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class SqmClientRecordTest {
    private static final String PATH = "/sqm/client";
    private Context context;
    private SqmClientHelper helper;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // Singletons of earlier tests hold those tests' contexts and files.
        SqmDataCollector.instance = null;
        app.sqm.filter.SqmFilterManager.instance = null;
        app.config.ApplicationPrefs.instance = null;
        EventCenter.getInstance().initialize(context);
        Config.getInstance(context).settings.sqmClientUrl = StubServer.BASE + PATH;
        for (File f : context.getDir("SQM", Context.MODE_PRIVATE).listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        // A helper of this test must not answer the next test's events.
        if (helper != null) {
            EventCenter.getInstance().unsubscribe(helper.eventListener);
        }
    }

    private static OMConnectionProgressEvent phase(ConnectionEventType type) {
        return new OMConnectionProgressEvent(type, null, null, 0, null, "s", "bs", null);
    }

    /** Delivers the event, then waits until the stand-in holds n client records and the write ran. */
    private void deliverAndWait(OMConnectionProgressEvent event, int n, SqmClientHelper helper) throws Exception {
        EventCenter.getInstance().broadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && (ReportingServices.received(PATH).size() < n || helper.pendingCount.get() > 0); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void connectedEventSendsTheClientRecordOnceAndStoresIt() throws Exception {
        int before = ReportingServices.received(PATH).size();
        helper = new SqmClientHelper(context);

        deliverAndWait(phase(ConnectionEventType.CONNECTED), before + 1, helper);

        List<String> got = ReportingServices.received(PATH);
        assertEquals(before + 1, got.size());
        assertTrue(got.get(got.size() - 1), got.get(got.size() - 1).startsWith("<client>"));
        assertTrue(got.get(got.size() - 1).contains("<clientId"));
        File stored = new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_client.xml");
        assertTrue(stored.exists());
        assertEquals(0, helper.pendingCount.get());

        // The same record is not sent again, and other phases send nothing.
        deliverAndWait(phase(ConnectionEventType.CONNECTED), before + 2, helper);
        deliverAndWait(phase(ConnectionEventType.DISCONNECTED), before + 2, helper);
        assertEquals(before + 1, ReportingServices.received(PATH).size());
    }

    @Test
    public void rejectedUploadIsNotStoredAndFreesTheSlotAfterOneRetry() throws Exception {
        Config.getInstance(context).settings.sqmClientUrl = StubServer.BASE + "/nothing-here";
        helper = new SqmClientHelper(context);
        File stored = new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_client.xml");

        EventCenter.getInstance().broadcast(phase(ConnectionEventType.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, helper.pendingCount.get());
        for (int i = 0; i < 100 && helper.pendingCount.get() > 0; i++) {
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, helper.pendingCount.get());
        assertTrue(!stored.exists());
    }

    @Test
    public void filterWithAnEmptyDiscardValueStopsClientRecords() throws Exception {
        SqmFilter discardClient = new SqmFilter();
        discardClient.recordType = "client";
        discardClient.discardValue = "";
        SqmFilterParser configured = Config.getInstance(context).sqmFilters;
        Config.getInstance(context).sqmFilters = new SqmFilterParser();
        Config.getInstance(context).sqmFilters.records.add(discardClient);
        int before = ReportingServices.received(PATH).size();
        helper = new SqmClientHelper(context);
        try {
            EventCenter.getInstance().broadcast(phase(ConnectionEventType.CONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);

            assertEquals(0, helper.pendingCount.get());
            assertEquals(before, ReportingServices.received(PATH).size());
        } finally {
            Config.getInstance(context).sqmFilters = configured;
        }
    }
}
