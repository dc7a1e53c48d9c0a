/*
 * Empty interface that declares no methods or constants.
 */
package app.sqm;

public interface AcaMigrationListener
{
}
