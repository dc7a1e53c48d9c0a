/*
 * Listener adding nothing beyond the inherited onError callback.
 */
package app.speedtest.listener;

public interface ResultListener extends ErrorListener {
}
