/*
 * Orders probe responses by the predictedSuccess of the entry that
 * ThemisProbeManager.getBestAuthEntry picks for each, highest first, so orderProbes tries the
 * likeliest ones first. Equal values compare as 0.
 */
package app.themis.probe;

import themis.ThemisApResponse;

import java.util.Comparator;

public class ProbeComparator implements Comparator {

    @Override
    public int compare(Object one, Object two) {
        if (ThemisProbeManager.getBestAuthEntry(probeManager, (ThemisApResponse) one).predictedSuccess < ThemisProbeManager.getBestAuthEntry(probeManager, (ThemisApResponse) two).predictedSuccess) {

            // Returning 1 when the first value is lower is what gives descending order.
            return 1;

        } else if (ThemisProbeManager.getBestAuthEntry(probeManager, (ThemisApResponse) one).predictedSuccess > ThemisProbeManager.getBestAuthEntry(probeManager, (ThemisApResponse) two).predictedSuccess) {

            return -1;

        }

        return 0;

    }


    public final ThemisProbeManager probeManager;

    public ProbeComparator(ThemisProbeManager probeManager1) {

        probeManager = probeManager1;

    }

}
