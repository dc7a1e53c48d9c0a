/*
 * Status check outcome; the service shown reports only SUCCESS or FAILURE.
 */
package inflight.united;

public enum InflightResult
{
    SUCCESS,
    FAILURE,
    UNKNOWN
}
