package app.analytics;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dratetro.telekom.android.smartconnector.TestWait;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMReplaceProfileEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import analytics.handlers.ProfileChangeAnalyticHelper;
import app.config.Config;
import app.events.EventCenter;
import app.events.FreshEventBus;
import app.wlan.types.ActivationMode;

// A plain Application: these tests start the SDK pieces they use themselves.
@org.robolectric.annotation.Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class CoreTrackerServiceTest {

    /** Delivers the local broadcasts, then waits for the tracker thread to handle them. */
    private static void settle(CoreTrackerService svc) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && svc.handler != null && svc.handler.getLooper().getQueue().isIdle() == false; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    private static OMReplaceProfileEvent replaced(OMReplaceProfileEvent.ReplaceResult result) {
        OMReplaceProfileEvent e = new OMReplaceProfileEvent();
        e.result = result;
        return e;
    }

    @Test
    public void profileEventsBecomeHitsUntilTheUserOptsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // an event bus of its own: trackers of earlier tests still listen on the shared one
        FreshEventBus.start(context);
        ClientTracker tracker = new ClientTracker(context, false);
        CoreTrackerService svc = new CoreTrackerService();
        svc.initialize(context, tracker);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.pendingHits.clear();

        EventCenter.getInstance().broadcast(replaced(OMReplaceProfileEvent.ReplaceResult.COMPLETE));
        settle(svc);

        assertEquals(1, analytics.pendingHits.size());
        Map<String, String> hit = analytics.pendingHits.get(0);
        assertEquals("event", hit.get("&t"));
        assertEquals("replace_profile", hit.get("&ea"));
        assertEquals("success", hit.get("&el"));

        EventCenter.getInstance().broadcast(new OMAppOptOutEvent(true));
        settle(svc);
        assertTrue(analytics.getAppOptOut());
        assertEquals(-1, analytics.getLocalDispatchPeriod());

        EventCenter.getInstance().broadcast(replaced(OMReplaceProfileEvent.ReplaceResult.ABORTED));
        settle(svc);
        assertEquals(0, analytics.pendingHits.size());

        EventCenter.getInstance().broadcast(new OMAppOptOutEvent(false));
        settle(svc);
        assertEquals(60, analytics.getLocalDispatchPeriod());
    }

    @Test
    public void anActivationWithoutAConfiguredProfileIsSentAsFinder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FreshEventBus.start(context);
        // the helper of an earlier test holds that test's tracker
        ProfileChangeAnalyticHelper.instance = null;
        ClientTracker tracker = new ClientTracker(context, false);
        CoreTrackerService svc = new CoreTrackerService();
        svc.initialize(context, tracker);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.pendingHits.clear();
        // the configuration names no profile
        Config.getInstance(context).settings.profileId = null;
        Config.getInstance(context).settings.serverConfig.defaultProfileId = null;

        EventCenter.getInstance().broadcast(new OMActivationEvent(ActivationMode.NONE, true, false));
        assertTrue(TestWait.until(() -> !analytics.pendingHits.isEmpty(), 10000));

        Map<String, String> hit = analytics.pendingHits.get(0);
        assertEquals("activation_result", hit.get("&ea"));
        assertEquals("activated", hit.get("&el"));
        assertEquals("act=1&src=finder", hit.get("&cd11"));
    }
}
