package sdk.measurement;

/**
 * Receives every registration error, before any switch to the no-op repository.
 */
public interface ErrorHandler {

	/**
	 * General error callback interface used within the SDK.
	 * @param errorInfo the error with message to display
	 */
	void handleError(ErrorInfo errorInfo);
}
