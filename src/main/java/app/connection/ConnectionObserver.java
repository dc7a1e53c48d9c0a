/*
 * Declares an interface with no methods, so implementing it adds no behavior or obligations.
 */
package app.connection;

public interface ConnectionObserver
{


}
