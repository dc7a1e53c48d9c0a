package app.validation.mode;

/**
 * Validator defaults to CONTINUOUS; SINGLE returns before the send button is updated.
 */
public enum ValidationMode {
	/**
	 * SINGLE will break on the first validation that goes wrong.
	 * CONTINUOUS will validate all inputs and report all spotted errors.
	 */
	SINGLE,
	CONTINUOUS;

}
