/*
 * An empty class that only has a no-argument constructor and carries no state.
 */
package app.speedtest;

public class RequestExtras {
    public RequestExtras() {
    }
}
