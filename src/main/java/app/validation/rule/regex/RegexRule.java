package app.validation.rule.regex;

import app.validation.rule.RuleBase;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public class RegexRule extends RuleBase {

	/**
	 * The pattern string as a regex in raw form
	 */
	public String pattern;

	/**
	 * Allows passing a pattern in raw form as a regex
	 * @param regex the regex to be taken as the matching pattern
	 * @param errorRes the errorRes message resource
	 */
	public RegexRule(String regex, int errorRes) {
		super(errorRes);
		if (regex == null) {
			Intrinsics.checkNotNullParameter(regex, "regex");
			throw null;
		}
		pattern = regex;
	}

	@Override
	public boolean validate(Object data) {
		if (data == null) throw new NullPointerException();
		// The whole input must match, not just a part; the pattern is compiled on every call, so a
		// bad pattern throws here, not in the constructor.
		return new Regex(pattern).matches(data.toString());
	}

}
