/*
 * A stateless class; TestSession's constructor takes one as its last argument.
 */
package app.speedtest;

public class ResultExtras {
    public ResultExtras() {
    }
}
