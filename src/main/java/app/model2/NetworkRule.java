/*
 * Holder for a network rule and its ordered ActionRule children; name starts empty and children
 * starts as an empty list.
 */
package app.model2;

import java.util.ArrayList;

public class NetworkRule
{

    public String name;
    public String matchType;
    public boolean followRedirect;
    public String userAgent;
    public ArrayList<ActionRule> children;

    public NetworkRule()
    {
        name = "";
        children = new ArrayList();
    }

}
