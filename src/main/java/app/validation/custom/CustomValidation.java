package app.validation.custom;

import app.validation.api.ErrorInfo;
import app.validation.api.Validatable;

import java.util.ArrayList;

/**
 * An abstract class for custom validations
 */
public abstract class CustomValidation implements Validatable, ErrorInfo {

	/**
	 * use errorRes for retrieving the error message from a String resource
	 */
	public int errorRes;

	/**
	 * use errorMessage to define an explicit error message
	 */
	public String errorMessage;

	/**
	 * errorRes starts at -1 and errorMessage at "Invalid input" until a subclass sets them.
	 */
	public CustomValidation() {
		this.errorRes = -1;
		this.errorMessage = "Invalid input";
		new ArrayList<>();
	}
}
