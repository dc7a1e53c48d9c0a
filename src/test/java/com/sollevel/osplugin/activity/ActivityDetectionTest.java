package com.sollevel.osplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.ApplicationPrefs;
import app.device.state.ActivityDetectionUtil;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.DetectedActivity2;
import stubs.server.ShadowPlayServices;

/** Activity recognition results going out as OMActivityUpdateEvent and read as the moving state. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class ActivityDetectionTest {
    Application app;
    final List<OMActivityUpdateEvent> updates = new ArrayList<>();
    final List<Boolean> moving = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the prefs of an earlier test may hold an activated SDK
        ApplicationPrefs.instance = null;
        EventCenter.getInstance().initialize(app);
        // subscribed as the SDK does once it is provisioned
        ActivityDetectionUtil.activityListener = new ActivityDetectionUtil.ActivityUpdateListener();
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, ActivityDetectionUtil.activityListener);
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, new EventListener<OMActivityUpdateEvent>() {
            @Override
            public void onEvent(OMActivityUpdateEvent e) {
                updates.add(e);
            }
        });
        EventCenter.getInstance().subscribe(DeviceMovingEvent.class, new EventListener<DeviceMovingEvent>() {
            @Override
            public void onEvent(DeviceMovingEvent e) {
                moving.add(e.moving);
            }
        });
    }

    /** Hands a recognition result to the service as Play services does. */
    void deliver(DetectedActivity... activities) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent(app, ActivityDetection.ActivityDetectionService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        assertTrue(ActivityRecognitionResult.hasResult(intent));
        Robolectric.buildIntentService(ActivityDetection.ActivityDetectionService.class, intent)
                .create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recognisedActivityIsBroadcastAndSetsTheMovingState() {
        deliver(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), new DetectedActivity(DetectedActivity.STILL, 20));
        assertEquals(1, updates.size());
        OMActivityUpdateEvent e = updates.get(0);
        assertEquals(DetectedActivity2.IN_VEHICLE, e.getDetectedActivity().activity);
        assertEquals(80, e.getDetectedActivity().confidence);
        assertEquals(2, e.getProbableActivities().size());
        assertEquals(DetectedActivity2.STILL, e.getProbableActivities().get(1).activity);
        assertEquals(Boolean.TRUE, moving.get(0));
        assertTrue(ActivityDetectionUtil.isMoving());
    }

    @Test
    public void unsureOrStillActivitiesCountAsMovingOnlyAboveTheirThresholds() {
        // a moving first activity below 50: not moving
        deliver(new DetectedActivity(DetectedActivity.ON_BICYCLE, 45), new DetectedActivity(DetectedActivity.STILL, 35));
        // still first, a moving second activity at 40 or more: moving; below 40: not
        deliver(new DetectedActivity(DetectedActivity.STILL, 55), new DetectedActivity(DetectedActivity.RUNNING, 42));
        deliver(new DetectedActivity(DetectedActivity.STILL, 55), new DetectedActivity(DetectedActivity.RUNNING, 38));
        // walking is not a moving type at the default movement level
        deliver(new DetectedActivity(DetectedActivity.WALKING, 90));
        assertEquals(Arrays.asList(false, true, false, false), moving);
    }

    @Test
    @Config(shadows = {ShadowPlayServices.ApiClient.class, ShadowPlayServices.ActivityRecognition.class})
    public void detectionStartsOnlyOnceTheSdkIsActivated() {
        ActivityDetection detection = new ActivityDetection(app);
        assertEquals(60000, detection.detectionIntervalMs);
        assertFalse(detection.startDetection());
        assertFalse(detection.detecting);

        ApplicationPrefs.getInstance(app).activatedState = 2;
        assertTrue(detection.startDetection());
        assertTrue(detection.detecting);
        // a second start while detecting does nothing
        assertFalse(detection.startDetection());

        // connected, it subscribes; Play services then sends the phone's activity to the service
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(15f);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ActivityDetection.ActivityDetectionService.class, result)
                .create().get().onHandleIntent(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DetectedActivity2.IN_VEHICLE, updates.get(0).getDetectedActivity().activity);
    }
}
