/*
 * Declares an empty interface with no methods, which DeviceEventHandler extends.
 */
package app.handlers;

public interface BaseHandler {
}
