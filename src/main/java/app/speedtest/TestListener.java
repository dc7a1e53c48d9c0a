/*
 * Empty interface with no methods; implementing it adds no callbacks.
 */
package app.speedtest;

public interface TestListener {

}
