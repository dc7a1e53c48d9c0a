/*
 * Plain data holder for a condition rule; text starts empty, other fields null.
 */
package app.model2;

public class ConditionRule
{

    public String text;
    public String id;
    public String state;
    public String event;
    public String value;
    public String path;

    public ConditionRule()
    {
        text = "";
    }

}
