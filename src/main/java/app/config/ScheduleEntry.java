/*
 * Holds one scheduled test: its type, retry count, start and end times, and flags.
 */
package app.config;

public class ScheduleEntry
{
    public static int UNSET = -1;

    public ConnectionsProfileParser.TestType resource;
    public int retryCount;
    public long startTime;
    public long endTime;
    public int flags;

    /**
     * start and end arrive as int and are widened into the long fields.
     */
    public ScheduleEntry(ConnectionsProfileParser.TestType elem, int ct, int start, int end, int flagVal)
    {
        resource = elem;
        retryCount = ct;
        startTime = start;
        endTime = end;
        flags = flagVal;
    }
}
