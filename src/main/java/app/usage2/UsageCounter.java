/*
 * Accumulates sent and received byte totals from snapshots of counters that only grow. Each
 * updateUsages call adds the difference from the previous snapshot to the totals and then stores
 * the new snapshot. source records where the snapshots come from. readCounterFile parses a counter
 * from the first line of a text file.
 */
package app.usage2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

public class UsageCounter implements Serializable {
    enum Source {
        DEFAULT, NETWORK_STATS, INTERNAL_FILE, TRAFFIC_STATS
    }

    public long totalTxBytes = 0;
    public long totalRxBytes = 0;
    /**
     * -1 means there is no baseline yet, so the first update only records a snapshot.
     */
    public long lastTxByes = -1;
    public long lastRxByes = -1;
    public long lastUpdateTime;
    public long lastResetTime;
    public Source source;

    public UsageCounter(){
        source = Source.DEFAULT;
        lastResetTime = System.currentTimeMillis();
    }

    public void updateUsages(long currentTxBytes, long currentRxBytes) {

        long deltaTx = currentTxBytes - lastTxByes;
        long deltaRx = currentRxBytes - lastRxByes;

        if (lastTxByes != -1 && lastRxByes != -1) {
            // With a baseline of 5000 and a current value of 1200, the negative delta adds
            // nothing, and 1200 becomes the new baseline.
            if (deltaRx >= 0 && deltaTx >= 0) {
                totalRxBytes += deltaRx;
                totalTxBytes += deltaTx;
            }
        }

        // A zero value in either snapshot leaves the old baseline in place.
        if (currentTxBytes > 0 && currentRxBytes > 0) {
            lastTxByes = currentTxBytes;
            lastRxByes = currentRxBytes;
        }
        lastUpdateTime = System.currentTimeMillis();
    }

    public long readCounterFile(String fileName) {
        File file = new File(fileName);
        BufferedReader bufferedReader = null;
        long ret = -1;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            ret = Long.parseLong(bufferedReader.readLine());
        } catch (Exception e) {
            // A missing file, an empty first line or non-numeric text all give -1.
            ret = -1;

        } finally {
            try {
                if (null != bufferedReader)
                    bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return ret;
    }

}
