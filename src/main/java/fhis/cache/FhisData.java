/*
 * Parsed form of one FHIS blob. regexMap links footprint regexes to action IDs, actionMap links
 * action IDs to steps, and config keeps the raw JSON text that getFhisData sets.
 */
package fhis.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class FhisData extends FhisBase implements Serializable
{
    public HashMap<String, String> regexMap = new HashMap<String, String>();
    public HashMap<String, FhisAction> actionMap = new HashMap<String, FhisAction>();

    public String config;

    /**
     * Renders each entry as (key,value) with no separator in HashMap iteration order, e.g.
     * (a,1)(b,2); each key is cast to String.
     */
    public final String formatMap(HashMap<String, ? extends Object> map)
    {
        StringBuilder output = new StringBuilder();
        for (Map.Entry entry : map.entrySet())
        {
            output.append("(");
            output.append((String) entry.getKey());
            output.append(",");
            output.append(entry.getValue().toString() + ")");
        }
        return output.toString();
    }

    /**
     * A null ID returns null without a lookup, as does an unknown ID.
     */
    public FhisAction getFhisAction(String actionId)
    {
        FhisAction action = null;
        if (actionId != null)
            action = actionMap.get(actionId);
        return action;
    }

    public String toString()
    {
        StringBuilder output = new StringBuilder();
        output.append("FhisData [mRegexMap=").append(formatMap(regexMap)).append(", mActionMap=").append(formatMap(actionMap)).append("]");
        return output.toString();
    }
}
