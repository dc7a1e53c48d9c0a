package auth;

import logging.connection.ConnectionLogger;

/**
 * Handles a failed authentication reported to the iSEEL helper.
 */
public class ISEELFailureTask implements Runnable {
	public final IseelAccessHelper manager;
	public final String userName;
	public final String secret;

	/**
	 * Initialization.
	 * 
	 * @param manager iSEEL state machine
	 * @param userName the user name of the credential whose failure is to be handled
	 * @param secret the password of the credential whose failure is to be handled 
	 */
	public ISEELFailureTask(IseelAccessHelper manager, String userName, String secret) {
        this.manager = manager;
        this.userName = userName;
        this.secret = secret;
    }
    
    /**
     * Marks iSEEL for a recheck and hands the failed credential to the NAI cache.
     */
	@Override
	public void run() {
        ConnectionLogger.i("OM.ISEELAccessHelper", "authentication failed, will recheck iSEEL on next connection");

        // The flag is set before the cache call, so the recheck stays pending on the next
        // connection even if invalidation throws.
        manager.recheckPending = true;

        // The failed credential is named by both user name and password.
        manager.naiCache.invalidate(userName, secret);
	}
}
