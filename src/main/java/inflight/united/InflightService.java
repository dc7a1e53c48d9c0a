/*
 * Base for in-flight status services: subclasses implement the status check and the flight-info
 * fetch, and report outcomes through the public listener field.
 */
package inflight.united;

public abstract class InflightService
{
    public interface InflightListener
    {
        void onParseException();

        void onInflightStatus(InflightResult result, int flagError, int retry);

        void handleArchStatus(ArchStatus archStatus);
    }

    public InflightListener listener;

    public InflightService()
    {
    }

    public abstract void checkInflightStatus();
    public abstract void getFlightInformation();
}
