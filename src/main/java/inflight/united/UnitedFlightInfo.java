/*
 * Carries one flight's details as plain public fields, and hands the first constructor argument to
 * InflightBase. UnitedInflightService.handleFlightInfo fills it from the parsed JSON payload and
 * broadcasts it inside a FlightInfoAvailableEvent, and toString supplies the text that is logged
 * for it.
 */
package inflight.united;

import app.util.AppHelpers;

/**
 * Flight information reported by the United inflight service.
 */
public class UnitedFlightInfo extends InflightBase
{
    public String flightGuid;
    public String flightNumber;
    public String noseNumber;
    public String originIata;
    public String arrivalIata;
    public String departureTime;
    public boolean synthetic;

    public UnitedFlightInfo(String sno, String flightGuid, String flightNumber, String noseNumber, String originIata,
                           String arrivalIata, String departureTime,
                           boolean synthetic, FlightStubA dummy)
    {
        super(sno);
        this.flightGuid = flightGuid;
        this.flightNumber = flightNumber;
        this.noseNumber = noseNumber;
        this.originIata = originIata;
        this.arrivalIata = arrivalIata;
        this.departureTime = departureTime;
        this.synthetic = synthetic;
    }

    @Override
    public String toString()
    {
        // Labels run in alphabetical order, not field order; each string value sits between
        // quotes, and synthetic is appended unquoted just before the closing brace.
        StringBuilder sb = AppHelpers.buildPair("UnitedFlightInfo{", "ArrivalIATA=\"");
        AppHelpers.appendWithChar(sb, arrivalIata, '"', ", DepartureTime=\"");
        AppHelpers.appendWithChar(sb, departureTime, '"', ", FlightGUID=\"");
        AppHelpers.appendWithChar(sb, flightGuid, '"', ", FlightNumber=\"");
        AppHelpers.appendWithChar(sb, flightNumber, '"', ", NoseNumber=\"");
        AppHelpers.appendWithChar(sb, noseNumber, '"', ", OriginIATA=\"");
        AppHelpers.appendWithChar(sb, originIata, '"', ", Synthetic=");
        sb.append(synthetic).append('}');

        return sb.toString();
    }
}
