/*
 * Holds a network name, its ordered attribute strings and a selected flag, with helpers that
 * format a list of entries for logs and copy an entry.
 */
package themis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Network entry: a name and its set of attributes.
 */
public class NetworkEntry {
    public String name;

    /**
     * LinkedHashSet keeps insertion order and drops duplicate attributes, so logs list the
     * attributes in the order they were added.
     */
    public Set<String> attributes = new LinkedHashSet<>();
    public boolean selected;

    public NetworkEntry() {
        selected = false;
    }

    /**
     * Entries A with {x, y} and B with no attributes give "[A(x,y),B()]"; a null list gives
     * "null".
     */
    public static synchronized String getLogString(ArrayList<NetworkEntry> list) {
        if (list == null) {
            return "null";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            Iterator<NetworkEntry> iter = list.iterator();
            while (iter.hasNext()) {
                NetworkEntry ne = iter.next();
                sb.append(ne.name).append('(');
                Iterator<String> iter2 = ne.attributes.iterator();
                while (iter2.hasNext()) {
                    sb.append(iter2.next());
                    if (iter2.hasNext()) {
                        sb.append(',');
                    }
                }
                sb.append(')');
                if (iter.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * returns clone of network entry
     */

    public NetworkEntry clone() {
        NetworkEntry newEntry = new NetworkEntry();
        // The copy shares this entry's attributes set, so adding to either one changes both.
        newEntry.attributes = attributes;
        newEntry.name = name;
        newEntry.selected = selected;
        return newEntry;
    }

    public String toString() {
        return name;
    }
}
