package com.fendatro.smartconnect.connection;

/**
 * Immutable snapshot of one connection event. Every field is public and final, so the getters and
 * direct field reads always give the same values.
 */
public class SMCConnectionState extends SMCState {
    /**
     * Connection Status
     */
    public final int mConnectionStatusCode;

    /**
     * Connection Mode
     */
    public final int mConnectionMode;

    /**
     * Connection Error Code
     */
    public final int mConnectionErrorCode;

    /**
     * Object containing extra data received in connection event
     */
    public final Object mExtras;
    /**
     * SMCConnectionState
     *
     * @param network                 - Active SMC Network
     * @param connectionStatus        - Connection Status
     * @param connectionMode          - Connection Mode
     * @param connectionErrorCode     - Connection Error Code
     * @param extras                  - Object containing extra data received in connection event
     */
    public SMCConnectionState(final SMCNetwork network,
                              final int connectionStatus,
                              final int connectionMode,
                              final int connectionErrorCode,
                              final Object extras) {
        super(network);

        this.mConnectionStatusCode = connectionStatus;
        this.mConnectionMode = connectionMode;
        this.mConnectionErrorCode = connectionErrorCode;
        // extras is stored as the same reference, not copied, so changes made through another
        // reference show up here.
        this.mExtras = extras;
    }

    /**
     * This api gets the connection error code
     *
     * @return connection error code
     */
    public int getConnectionErrorCode() {
        return mConnectionErrorCode;
    }

    /**
     * This api gets the connection mode
     *
     * @return connection mode
     */
    public int getConnectionMode() {
        return mConnectionMode;
    }

    /**
     * This api gets the connection status code
     *
     * @return connection status code
     */
    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }

    /**
     * This api gets the Object with extra data reported in the connection event.
     *
     * @return extra data of the connection event
     */
    public Object getExtras() {
        return mExtras;
    }
}
