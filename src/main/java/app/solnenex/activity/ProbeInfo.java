/*
 * Carries probe results: the executed-actions text, URLs keyed by integer id in insertion order,
 * and form strings.
 */
package app.solnenex.activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ProbeInfo
{
    public String executedActions;
    public final HashMap<Integer, String> urlsById = new LinkedHashMap();
    public final List<String> forms = new LinkedList();
}
