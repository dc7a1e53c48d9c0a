/*
 * Holds flight details parsed from an inflight service reply, with the base name set to the
 * provider; a field is null when the reply lacked it.
 */
package inflight.united;

public class FlightInfo extends InflightBase
{
    public String airlineName;
    public String airlineCode;
    public String airlineCodeIata;
    public String tailNumber;
    public String abpVersion;
    public String flightNumberInfo;
    public String serviceName;

    public FlightInfo(final String name, final String airlineName, final String airlineCode,
               final String airlineCodeIata, final String tailNumber, final String abpVersion, final String flightNumberInfo, final String serviceName)
    {
        super(name);

        this.airlineName = airlineName;
        this.airlineCode = airlineCode;
        this.airlineCodeIata = airlineCodeIata;
        this.tailNumber = tailNumber;
        this.abpVersion = abpVersion;
        this.flightNumberInfo = flightNumberInfo;
        this.serviceName = serviceName;
    }

}
