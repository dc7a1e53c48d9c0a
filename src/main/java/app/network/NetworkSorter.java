/*
 * Sorts a WiFiNetwork list in place. Identified networks come first, ordered by descending
 * predicted success, and ties and all other pairs are then ordered by descending priority. An
 * IllegalArgumentException from Collections.sort is logged and not rethrown.
 */
package app.network;

import app.device.state.Logger2;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts networks by identification, predicted success and priority.
 */
public class NetworkSorter {

    public Comparator<WiFiNetwork> comparator = null;
    
    public NetworkSorter (){
        comparator = new PriorityComparator();
    }
    
    /**
     * Sorts networks in the given list
     * 
     * @param list
     *            unsorted list of networks
     */
    public void sort(ArrayList<WiFiNetwork> list) {
        try {
            Collections.sort(list, comparator);
        } catch (IllegalArgumentException e) {
            Logger2.error("SMC.NetworkSorter", e.getMessage());
        }
    }

    private class PriorityComparator implements Comparator<WiFiNetwork> {
        @Override
        public int compare(WiFiNetwork lhs, WiFiNetwork rhs) {
            // Returning 1 puts lhs after rhs. For example, success 0.4 against 0.7 returns 1, so
            // the 0.7 network sorts first.
            int order = 1; // reverse order

            // Equal predicted success, and pairs where neither network is identified, fall through
            // to the priority comparison.
            if(lhs.isIpassIdentifiedNetwork() && rhs.isIpassIdentifiedNetwork()) {
                if(lhs.getBestThemisPredictedSuccess() < rhs.getBestThemisPredictedSuccess()) {
                    return order;
                } else if(lhs.getBestThemisPredictedSuccess() > rhs.getBestThemisPredictedSuccess()) {
                    return -order;
                }
            } else if (lhs.isIpassIdentifiedNetwork() && rhs.isIpassIdentifiedNetwork() == false) {
                    return -order;
            } else if (lhs.isIpassIdentifiedNetwork() == false && rhs.isIpassIdentifiedNetwork()) {
                return order;
            }

            order = comparePriority(lhs, rhs);
            return order;
        }
    }

    /**
     * Orders by descending priority. Priority 5 against 3 returns -1, so 5 sorts first, and equal
     * priorities return 0.
     */
    public final int comparePriority(WiFiNetwork lhs, WiFiNetwork rhs) {
        if (lhs.priority < rhs.priority) {
            return 1;
        } else if (lhs.priority == rhs.priority) {
            return 0;
        } else {
            return -1;
        }
    }
    
 
}
