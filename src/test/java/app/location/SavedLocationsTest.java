package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bramevel.ui.activity.SavedLocationsActivity;
import com.telekom.premiumwifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.hotspot.HotspotResponse;
import app.hotspot.HotspotSdk;
import app.model.OfflineLocation;
import hotspot.search.HotspotFinder;
import hotspot.search.model.HotspotSearchStatus;
import stubs.server.StubServer;

/** Renaming and deleting downloaded offline areas from the saved-locations screen's menu. */
@RunWith(RobolectricTestRunner.class)
// the SDK parts run without the app's start (App), as under a host app
@Config(application = android.app.Application.class)
public class SavedLocationsTest {
    HotspotFinder finder;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        HotspotSdk.initialized = false;
        HotspotSdk.initialize("sdk-key-7", "EU", context, "Partner");
        finder = HotspotSdk.apiClient;
        // one after the other
        download(50.7214, 7.0832, 50.7534, 7.1132, "Bonn centre", 1);
        download(52.50, 13.38, 52.54, 13.42, "Berlin", 2);
    }

    void download(double swLat, double swLng, double neLat, double neLng, String name, int areas) throws Exception {
        finder.downloadOfflineLocations(swLat, swLng, neLat, neLng, name, null);
        for (int i = 0; i < 200 && finder.getSavedOfflineLocations().size() < areas; i++) {
            Thread.sleep(50);
        }
        // the hotspot rows follow their area's row
        Thread.sleep(300);
        assertEquals(areas, finder.getSavedOfflineLocations().size());
    }

    @After
    public void tearDown() {
        finder.quit();
    }

    SavedLocationsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedLocationsActivity.class).putExtra("mode", "manage");
        return Robolectric.buildActivity(SavedLocationsActivity.class, intent).setup().get();
    }

    int offlineHits(String text) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        List<Integer> count = new ArrayList<>();
        finder.searchOfflineDb(text, (HotspotSearchStatus status, HotspotResponse response, int code) -> {
            count.add(response.hotspots.length);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return count.get(0);
    }

    int indexOf(SavedLocationsActivity activity, String name) {
        for (int i = 0; i < activity.adapter.locations.size(); i++) {
            if (name.equals(activity.adapter.locations.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void renameThroughTheMenuDialogStoresTheNewName() {
        SavedLocationsActivity activity = open();
        int row = indexOf(activity, "Bonn centre");
        OfflineLocation bonn = activity.adapter.locations.get(row);
        assertTrue(new SavedLocationMenuListener(activity, bonn, activity.adapter, row)
                .onMenuItemClick(new RoboMenuItem(R.id.menu_edit)));
        shadowOf(Looper.getMainLooper()).idle();

        SaveLocationNameDialog dialog = (SaveLocationNameDialog) activity.getFragmentManager()
                .findFragmentByTag("SavedLocationsActivity");
        assertNotNull(dialog);
        assertEquals("Bonn centre", dialog.getKey());
        // an empty name cannot be confirmed
        dialog.nameEditText.setText("");
        assertFalse(dialog.okButton.isEnabled());
        dialog.nameEditText.setText("Home");
        assertTrue(dialog.okButton.isEnabled());
        dialog.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Home", activity.adapter.locations.get(row).name);
        List<String> stored = new ArrayList<>();
        for (OfflineLocation l : finder.getSavedOfflineLocations()) {
            stored.add(l.name);
        }
        assertTrue(stored.toString(), stored.contains("Home") && stored.contains("Berlin"));
        assertFalse(stored.contains("Bonn centre"));
    }

    @Test
    public void deleteRemovesTheAreaAndItsHotspots() throws Exception {
        assertEquals(15, offlineHits("Bonn"));
        SavedLocationsActivity activity = open();
        int row = indexOf(activity, "Bonn centre");
        OfflineLocation bonn = activity.adapter.locations.get(row);
        assertTrue(new SavedLocationMenuListener(activity, bonn, activity.adapter, row)
                .onMenuItemClick(new RoboMenuItem(R.id.menu_delete)));

        assertEquals(1, activity.adapter.getCount());
        assertEquals("Berlin", finder.getSavedOfflineLocations().get(0).name);
        // the area's hotspot rows go with it; the other area keeps its own
        assertEquals(0, offlineHits("Bonn"));
        assertTrue(offlineHits("Berlin") > 0);
        // other menu items are not handled here
        assertFalse(new SavedLocationMenuListener(activity, bonn, activity.adapter, 0)
                .onMenuItemClick(new RoboMenuItem(android.R.id.home)));
    }
}
