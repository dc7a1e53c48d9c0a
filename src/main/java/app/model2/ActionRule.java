/*
 * Data holder for a pass criterion and one nested command; the constructor always creates Child.
 */
package app.model2;

public class ActionRule
{

    public Child child;
    public String passCriteria;

    public ActionRule()
    {
        child = new Child();
    }

    public class Child
    {
        public String command;
        public String value;
        public String nextCommand;

    }

}
