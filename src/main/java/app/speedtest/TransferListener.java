/*
 * An ErrorListener subtype that declares no methods of its own.
 */
package app.speedtest;

public interface TransferListener extends ErrorListener {
}
