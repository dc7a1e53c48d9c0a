package app.model2;

public class ConditionRule
{

    public String text;

    public ConditionRule()
    {
        // Starts as an empty string rather than null.
        text = "";
    }

}
