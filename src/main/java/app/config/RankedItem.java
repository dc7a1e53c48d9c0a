package app.config;

/**
 * An option ranked by priority, with its cost.
 */

public class RankedItem  implements Comparable{


    public float   cost;
    public int     priority;
    public ConnectionsProfileParser.MetricUnit option;

    /**
     * Construct and initialize
     * @param option   the ranked option
     * @param priority priority value
     * @param cost     cost value
     */
    public RankedItem (float cost, int priority, ConnectionsProfileParser.MetricUnit option) {
        this.cost     = cost;
        this.priority = priority;
        this.option    = option;
    }

    // implement Comparable
    public int compareTo(Object another)
    {
        // Throws ClassCastException for anything that is not a RankedItem.
        RankedItem item = (RankedItem)another;

        int ret = 0;

        // Orders by ascending priority only; cost is ignored. equals is not overridden, so it
        // compares identity, and equal priorities give 0.
        if (!this.equals(item)) {
            if (this.priority < item.priority)
                ret = -1;
            else if (this.priority > item.priority)
                ret = 1;
        }

        return ret;
    }

}
