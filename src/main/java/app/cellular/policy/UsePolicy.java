package app.cellular.policy;

/**
 * Tells whether use of the cellular connection is allowed.
 */
public enum UsePolicy {
    /**
     * Use cellular connection.
     */
    use,

    /**
     * Do not use cellular connection.
     */
    doNotUse,
}
