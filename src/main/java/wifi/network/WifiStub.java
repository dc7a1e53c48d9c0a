/*
 * Empty public class in the wifi.network package, declaring no members.
 */
package wifi.network;

public class WifiStub {}
