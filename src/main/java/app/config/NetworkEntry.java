/*
 * Holds one exclusion entry: a type code and a list of error ids.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

public class NetworkEntry {
    public int type;
    public List<Integer> ids;

    public NetworkEntry() {
        ids = new ArrayList<Integer>();
    }
}
