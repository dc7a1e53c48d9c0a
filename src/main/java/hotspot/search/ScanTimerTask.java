/*
 * Timer task that, each time it fires, builds a StopEvent bound to its finder and passes both to
 * HotspotFinder.forwardPostEvent.
 */
package hotspot.search;

import java.util.TimerTask;

public class ScanTimerTask extends TimerTask {
    public final HotspotFinder scanner;

    public ScanTimerTask(HotspotFinder scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        HotspotFinder.StopEvent event = scanner.new StopEvent();
        HotspotFinder.forwardPostEvent(scanner, event);
    }
}
