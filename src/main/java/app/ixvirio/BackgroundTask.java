/*
 * Runs retrieveRegData on the given DSHelper and discards any exception it throws.
 */
package app.ixvirio;

public class BackgroundTask implements Runnable {
	public final DSHelper hotspot;

	@Override
	public void run() {
		try {
			hotspot.retrieveRegData();
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Constructor
	 */
	public BackgroundTask(DSHelper hotspot) {
		this.hotspot = hotspot;
	}
}
