/*
 * Orders NetworkRecord objects by ascending priority; arguments of other types throw
 * ClassCastException.
 */
package app.wifi.db;

import app.config.NetworkRecord;

import java.util.Comparator;

public class UsageComparator implements Comparator {
	public int compare(Object acc1, Object acc2){
		NetworkRecord ap1 = (NetworkRecord) acc1;
		NetworkRecord ap2 = (NetworkRecord) acc2;
		return ap1.priority - ap2.priority;
	}
}
