/*
 * Pairs a key naming one target attribute with the ordered rules that may rewrite it.
 */
package app.sqm.filter;

import java.util.ArrayList;

public class SqmFilterGroup
{
    public String key;
    public ArrayList<SqmFilterRule> rules = new ArrayList<SqmFilterRule>();
}
