/*
 * Holds a sent/received byte pair labelled by the given type.
 */
package app.usage;

public class TrafficBytes extends TrafficCounters
{
	public TrafficBytes(String type, String name, long tx, long rx)
	{
		super(type, tx, rx);
	}
}
