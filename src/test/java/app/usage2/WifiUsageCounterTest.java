package app.usage2;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/** Usage counters: usage is the sum of deltas of the device byte counters since monitoring started. */
@RunWith(RobolectricTestRunner.class)
public class WifiUsageCounterTest {

    @Test
    public void countsOnlyTrafficAfterItStartsAndSurvivesACounterReset() {
        ShadowTrafficStats.setTotalRxBytes(10000);
        ShadowTrafficStats.setTotalTxBytes(4000);
        WifiUsageCounter counter = new WifiUsageCounter(RuntimeEnvironment.getApplication());
        assertEquals(0L, counter.getBytesRx());

        ShadowTrafficStats.setTotalRxBytes(15000);
        ShadowTrafficStats.setTotalTxBytes(4500);
        counter.updateIncremental();
        assertEquals(5000L, counter.getBytesRx());
        assertEquals(500L, counter.getBytesTx());

        // counters restart (e.g. a reboot): that reading only becomes the new baseline
        ShadowTrafficStats.setTotalRxBytes(300);
        ShadowTrafficStats.setTotalTxBytes(100);
        counter.updateIncremental();
        assertEquals(5000L, counter.getBytesRx());
        ShadowTrafficStats.setTotalRxBytes(1300);
        ShadowTrafficStats.setTotalTxBytes(600);
        counter.updateIncremental();
        assertEquals(6000L, counter.getBytesRx());
        assertEquals(1000L, counter.getBytesTx());

        counter.reset();
        assertEquals(0L, counter.getBytesRx());
    }
}
