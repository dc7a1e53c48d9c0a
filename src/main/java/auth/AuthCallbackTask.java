package auth;

/**
 * Starts validation on the iSEEL helper with the given trigger and detail.
 */
public class AuthCallbackTask implements Runnable {
	public final IseelAccessHelper manager;
	public final IseelAccessHelper.ValidationTrigger step;
	public final String detail;

    /**
     * Initialization.
     *
     * @param manager iSEEL state machine
     * @param step trigger passed to the validation
     * @param detail detail passed to the validation
     */
    public AuthCallbackTask(IseelAccessHelper manager, IseelAccessHelper.ValidationTrigger step, String detail) {
    	this.manager = manager;
        this.step = step;
        this.detail = detail;
    }

	/**
     * Starts the validation.
     */
    @Override
    public void run() {
        // Trigger and detail are fixed at construction. The call runs on whatever thread executes
        // this task.
        manager.initiateValidation(step, detail);
    }
}
