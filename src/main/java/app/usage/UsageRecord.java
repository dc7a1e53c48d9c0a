package app.usage;

import java.io.Serializable;

/**
 * This class holds usage counters for a particular interface.
 */
public class UsageRecord extends TrafficCounters implements Serializable
{
	public String interfaceType = "";
	public String interfaceName = "";
	public int index = 0;    // interface index

	/**
	 * The arguments are mapped like this: type becomes the base name, name becomes interfaceType,
	 * and iface becomes interfaceName.
	 */
	public UsageRecord(String type, String name, String iface, int idx, long txByte, long rxByte)
	{
		super(type, txByte, rxByte);

		interfaceType = name;
		interfaceName = iface;
		index = idx;
	}

	/**
	 * Copy constructor
	 * @param that  A UsageRecord to be copied.
	 */
	public UsageRecord(UsageRecord that)
	{
		super(that.name, that.txBytes, that.rxBytes);

		interfaceType = that.interfaceType;
		interfaceName = that.interfaceName;
		index = that.index;
	}

	@Override
	public String toString()
	{
		return String.format("%s:%s:%d tx=%d rx=%d", interfaceType, interfaceName, index, txBytes, rxBytes);
	}

	/**
	 * Returns a key made of the interfaceType and the interface index.
	 *
	 * @return A string key of the form "interfaceType:interfaceIndex"
	 */
	public String getKey()
	{
		// The key leaves out interfaceName, so records sharing a type and index collide. For
		// example, interfaceType "WiFi" with index 2 gives "WiFi:2".
		return interfaceType + ":" + Integer.toString(index);
	}
}
