package app.validation.rule.regex;

import android.util.Patterns;

/**
 * Passes a well-formed e-mail address only.
 */
public class EmailRule extends RegexRule {

	public EmailRule(int errorRes) {
		super(Patterns.EMAIL_ADDRESS.pattern(), errorRes);
	}
}
