/*
 * Orders NetworkResponse objects by predictedSuccess, larger first: 9 against 4 gives -1. Equal
 * scores give 0, and any other object type fails the cast with ClassCastException.
 */
package wifi.network;

import themis.NetworkResponse;

import java.util.Comparator;

/**
 * Sorts network responses by predicted success, highest first.
 */
public class ScanResultComparator implements Comparator
{
    @Override
    public int compare(Object obj1, Object obj2)
    {
        NetworkResponse resp1 = (NetworkResponse) obj1;
        NetworkResponse resp2 = (NetworkResponse) obj2;

        if (resp1.predictedSuccess == resp2.predictedSuccess)
        {
            return 0;
        }
        else if (resp1.predictedSuccess > resp2.predictedSuccess)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }
}
