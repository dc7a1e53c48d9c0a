/*
 * Arch check outcome: NEW after a confirmed success, OLD otherwise.
 */
package inflight.united;

public enum ArchStatus
{
    NEW,
    OLD
}
