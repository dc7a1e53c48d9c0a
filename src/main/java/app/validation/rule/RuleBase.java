package app.validation.rule;

import app.sqm2.ClientUtil;
import app.validation.api.ErrorInfo;
import app.validation.api.Validatable;

/**
 * This class represents the base for all validation rules.
 * Feel free to extend this class if you need to implement
 * your own set of validation rules
 */

public abstract class RuleBase implements Validatable, ErrorInfo {

	/**
	 * use errorRes for retrieving the errorRes message from a String resource
	 */
	public int errorRes;

	/**
	 * use errorMessage to define an explicit errorRes message
	 */
	public String errorMessage;

	/**
	 * Call this constructor to set an errorRes message
	 * @param errorRes the errorRes resource for retrieving a message from String resources
	 */
	public RuleBase(int errorRes) {
		this.errorRes = -1;
		this.errorMessage = "Invalid input";
		this.errorRes = errorRes;
	}

	/**
	 * Without a resource id, errorMessage still defaults to "Invalid input", so an explicit
	 * message always exists.
	 */
	public RuleBase() {
		this.errorRes = -1;
		this.errorMessage = "Invalid input";
	}

	/**
	 * ValidatedField shows the resource text when this is true, otherwise errorMessage.
	 */
	public boolean isErrorResAvailable() {
		return ClientUtil.hasStatusCode(this);
	}
}
