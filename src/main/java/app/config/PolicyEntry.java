package app.config;

import connection.policy.GlobalPolicy;

// Structure holding Connection rules for a single WiFi network
public class PolicyEntry {
    /**
     * One SSID can hold several entries; AutoRedirectPolicyParser appends them in file order.
     */
    public GlobalPolicy.RedirectMode rule;
    public boolean enabled;

    /**
     * Policy entry
     *
     * @param newRule
     *            , redirect mode of this entry
     * @param newEnabled
     *            , boolean whether this connection is enabled
     */
    public PolicyEntry(GlobalPolicy.RedirectMode newRule, boolean newEnabled) {
        rule = newRule;
        enabled = newEnabled;
    }

}
