/*
 * Declares an empty public class that holds no state or behaviour.
 */
package app.solnenex.activity;

public class ConnectionStateSwitchMap
{
}
