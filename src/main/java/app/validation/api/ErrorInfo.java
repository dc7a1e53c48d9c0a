package app.validation.api;

/**
 * A rule that carries its own error output: a string resource (errorRes) or a message
 * (errorMessage). Implemented by RuleBase and CustomValidation.
 */
public interface ErrorInfo {
}
