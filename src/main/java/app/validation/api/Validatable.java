package app.validation.api;

/**
 * Implemented by RuleBase and CustomValidation; Validator passes the input as a String.
 */
public interface Validatable {
	/**
	 * The normal way to get information about a validation
	 * is through a boolean value via the validate method
	 * @param data the data to be passed to the validation
	 * @return true if the validation passes, else false
	 */
	boolean validate(Object data);
}
