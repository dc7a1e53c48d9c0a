/*
 * Empty type accepted by the TcpRecord constructor; it declares no members.
 */
package app.speedtest.model;

@SuppressWarnings("unused")
public class Diagnostics {
}
