package app.usage;

import java.util.Comparator;

/**
 * Used to sort the UsageRecords into order, starting with the largest.
 */
public class ByTotalBytesComparator implements Comparator
{
	
	public ByTotalBytesComparator(final UsageHelper helper)
	{

	}
	/**
	 * Sorts largest total first, and equal totals compare as 0. Explicit comparisons avoid
	 * overflow from narrowing a long difference to int. Non-UsageRecord elements throw
	 * ClassCastException.
	 */
	@Override
	public int compare(Object o1, Object o2)
	{
		TrafficCounters u1 = (UsageRecord) o1;
		TrafficCounters u2 = (UsageRecord) o2;
		if (u1.getTotalBytes() > u2.getTotalBytes())
			return -1;
		else if (u1.getTotalBytes() < u2.getTotalBytes())
			return 1;
		return 0;
	} 
}
