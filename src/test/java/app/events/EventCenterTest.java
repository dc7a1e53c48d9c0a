package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.receiver.EventListener;
import app.wlan.types.ConnectivityState;
import app.wlan.types.LinkState;

/** The event bus: OMEvents posted through EventCenter reach the listeners subscribed to their class. */
@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {
    private final List<OMEvent> received = new ArrayList<>();
    private final EventListener<OMEvent> listener = new EventListener<OMEvent>() {
        @Override
        public void onEvent(OMEvent event) {
            received.add(event);
        }
    };

    @Before
    public void setUp() {
        EventCenter.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postedEventReachesItsSubscribedListener() {
        Context context = RuntimeEnvironment.getApplication();
        EventCenter center = EventCenter.getInstance();
        center.initialize(context);
        center.subscribe(OMScreenEvent.class, listener);

        center.broadcast(new OMScreenEvent(false));
        idle();

        assertEquals(1, received.size());
        assertFalse(((OMScreenEvent) received.get(0)).screenOn);
        Intent intent = new OMScreenEvent(true).getIntent();
        assertEquals(OMScreenEvent.class.getName(), intent.getAction());
        assertEquals(OMScreenEvent.class.getName(), intent.getStringExtra("class-name"));
    }

    @Test
    public void onlyTheSubscribedClassIsDeliveredAndUnsubscribeStopsDelivery() {
        EventCenter center = EventCenter.getInstance();
        center.initialize(RuntimeEnvironment.getApplication());
        center.subscribe(OMLocaleEvent.class, listener);

        center.broadcast(new OMScreenEvent(true));
        idle();
        assertTrue(received.isEmpty());

        center.broadcast(new OMLocaleEvent());
        idle();
        assertEquals(1, received.size());

        center.unsubscribe(listener);
        center.broadcast(new OMLocaleEvent());
        idle();
        assertEquals(1, received.size());
    }

    @Test
    public void eventPostedFromAnotherThreadIsDeliveredOnTheMainThread() throws Exception {
        EventCenter center = EventCenter.getInstance();
        center.initialize(RuntimeEnvironment.getApplication());
        final Thread[] deliveredOn = new Thread[1];
        center.subscribe(OMScreenEvent.class, new EventListener<OMScreenEvent>() {
            @Override
            public void onEvent(OMScreenEvent event) {
                deliveredOn[0] = Thread.currentThread();
            }
        });

        Thread poster = new Thread(() -> center.broadcastOnMainThread(new OMScreenEvent(true)));
        poster.start();
        poster.join();
        idle();

        assertEquals(Looper.getMainLooper().getThread(), deliveredOn[0]);
    }

    @Test
    public void eventsBeforeInitializeAreDropped() {
        EventCenter center = EventCenter.getInstance();
        center.subscribe(OMScreenEvent.class, listener);
        center.broadcast(new OMScreenEvent(true));
        center.initialize(RuntimeEnvironment.getApplication());
        idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void parcelledEventsKeepTheirFieldOrder() {
        Parcel parcel = Parcel.obtain();
        new OMWiFiStateChangeEvent(3, 1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OMWiFiStateChangeEvent copy = OMWiFiStateChangeEvent.CREATOR.createFromParcel(parcel);
        assertEquals(3, copy.newState);
        assertEquals(1, copy.getPreviousWiFiState());

        parcel = Parcel.obtain();
        new OMScreenEvent(true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(OMScreenEvent.CREATOR.createFromParcel(parcel).screenOn);
    }

    @Test
    public void aParcelledDisconnectWithoutBssidKeepsItsStates() {
        Parcel parcel = Parcel.obtain();
        new OMWiFiNetworkChangedEvent(null, ConnectivityState.DISCONNECTED, LinkState.LINK_DISCONNECTED,
                (NetworkInfo) null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OMWiFiNetworkChangedEvent copy = OMWiFiNetworkChangedEvent.CREATOR.createFromParcel(parcel);
        assertNull(copy.ssid);
        assertEquals(LinkState.LINK_DISCONNECTED, copy.detailedState);
        assertEquals(ConnectivityState.DISCONNECTED, copy.networkState);
    }
}
