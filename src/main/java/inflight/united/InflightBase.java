/*
 * Base for inflight data objects, holding one name fixed at construction.
 */
package inflight.united;

public abstract class InflightBase
{
    public final String name;

    public InflightBase(final String name)
    {
        this.name = name;
    }
}
