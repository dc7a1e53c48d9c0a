/*
 * Orders Integer values ascending, so Collections.max over the priority keys returns the largest
 * number.
 */
package inflight.policy;

import java.util.Comparator;

public class IntegerAscendingComparator implements Comparator {

  // The manager is not used by the comparison.
  public IntegerAscendingComparator(InflightPolicyManager manager) {
  }

  @Override
  public int compare(Object arg1, Object arg2) {
    Integer int1 = (Integer) arg1;
    Integer int2 = (Integer) arg2;
    if (int1 < int2) {
      return -1;
    } else if (int1.equals(int2)) {
      return 0;
    }

    return 1;
  }
}
