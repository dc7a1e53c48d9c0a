/*
 * Holds a single public retry counter that callers read and update directly.
 */
package net.ixrino;

public class RetryState {
    public int retryCount;
}
