/*
 * Wraps a list of integer error codes given at construction, and its getter returns that same list
 * reference rather than a copy.
 */
package net.ixrino;

import java.util.List;

public class FailoverConfig {

    public final List<Integer> failoverErrorList;

    public FailoverConfig(boolean forceTCP, boolean forceKLOC, List<Integer> errors) {
        failoverErrorList = errors;
    }

    public void setFinalState(boolean temporaryDefaults) {
    }

    public List<Integer> getFailoverErrorList() {
        return failoverErrorList;
    }
}
