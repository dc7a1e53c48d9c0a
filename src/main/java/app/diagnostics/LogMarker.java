/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package app.diagnostics;

public interface LogMarker { }
