package auth;

/**
 * Replays the failed records on the iSEEL helper.
 */
public class AuthStartTask implements Runnable {
	public final IseelAccessHelper manager;

	/**
	 * Initialization.
	 * 
	 * @param manager iSEEL state machine
	 */
	public AuthStartTask(IseelAccessHelper manager) {
		this.manager = manager;
	}
	
	/**
	 * Replays the failed records.
	 */
	@Override
	public void run() {
		// Each run replays the failed records once.
		manager.replayFailedRecords();
	}
}
