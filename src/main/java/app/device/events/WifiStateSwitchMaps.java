/*
 * Empty class with no fields or methods, so it does nothing.
 */
package app.device.events;

public class WifiStateSwitchMaps
{
}
