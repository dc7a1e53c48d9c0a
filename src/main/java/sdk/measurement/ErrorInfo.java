package sdk.measurement;

public class ErrorInfo {

	/**
	 * The error message to display.
	 */
	public String message;

	/**
	 * May hold null when the caught exception carried no message.
	 */
	public ErrorInfo(String message) {
		this.message = message;
	}
}
