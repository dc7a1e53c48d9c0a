/*
 * Runs each field's rules and custom validations over its text and shows each field's first
 * failure on its layout. When every field passes, it disables the listener fragment's send button
 * and starts an asynchronous email check. Build an instance with create, set listener and mode,
 * then call validate.
 */
package app.validation;

import android.content.Context;
import android.widget.EditText;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import app.account.ui.AccountFragment;
import app.account.ui.CallbackWrapper;
import app.validation.api.ErrorInfo;
import app.validation.custom.CustomValidation;
import app.validation.mode.ValidationMode;
import app.validation.rule.RuleBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Validator {

	public interface Listener {

	}

	public static Validator create(Context context) {
		if (context == null) {
			Intrinsics.checkNotNullParameter(context, "context");
			throw null;
		}
		return new Validator(context, null);
	}

	public final void validate(ValidatedField... validations) {
		if (validations == null) {
			Intrinsics.checkNotNullParameter(validations, "validations");
			throw null;
		}
		boolean valid = true;
		boolean done = false;
		List<String> validValues = new ArrayList();
		fields.clear();
		fields.addAll(Arrays.asList(validations));
		// Old errors on every field are cleared first, so a field that now passes shows no stale
		// message.
		for (ValidatedField validatedField : fields) {
			if (validatedField.layout != null) {
				validatedField.layout.setError(null);
			}
			if (validatedField.layout != null) {
				validatedField.layout.setErrorEnabled(false);
			}
		}
		for (ValidatedField field : validations) {
			Object value;
			EditText editText = field.layout == null ? null : field.layout.getEditText();
			Object text = editText == null ? null : editText.getText();
			boolean passed;
			// A field without an EditText falls back to defaultValue. String.valueOf turns a null
			// default into the text "null", which the rules then receive.
			if (text == null) {
				value = field.defaultValue;
			} else {
				value = text;
			}
			String input = String.valueOf(value);
			passed = true;
			for (RuleBase ruleBase : field.rules) {
				if (!ruleBase.validate(input)) {
					reportError(field, ruleBase);
					passed = false;
					break;
				}
			}
			drillDown:
			{
				// Custom validations run only when every plain rule passed, and the first failing
				// one is reported.
				if (passed) {
					for (CustomValidation customValidation : field.customRules) {
						if (!customValidation.validate(input)) {
							reportError(field, customValidation);
							passed = false;
							break drillDown;
						}
					}
					passed = true;
				}
			}
			if (passed) {
				done = true;
				validValues.add(input);
			} else {
				// In SINGLE mode the method returns here, so later fields are skipped and the send
				// button is left untouched.
				if (mode == ValidationMode.SINGLE) {
					return;
				}
				done = false;
				valid = false;
			}
		}
		// done reflects only the last field, but valid catches any earlier failure. With no
		// fields, done stays false, so an empty call re-enables the send button.
		if (done && valid) {
			Listener listener = this.listener;
			if (listener != null) {
				// A Listener of any other type throws ClassCastException here.
				CallbackWrapper callbackF = (CallbackWrapper) listener;
				callbackF.fragment.sendButton.setEnabled(false);
				/*
				validate email here
				 */
				ManagedConnectivity managedConnectivity = ManagedConnectivity.Companion.getManagedConnectivity();
				ManagedConnectivity.Email emailb = new ManagedConnectivity.Email(callbackF.fragment.emailLayout.getEditText().getText().toString());
				managedConnectivity.getValidationEmail(emailb)
						.enqueue(new AccountFragment.EmailSendCallback(callbackF.fragment.sendButton, callbackF.fragment.emailLayout));
			}
		} else {
			Listener listener = this.listener;
			if (listener != null) {
				((CallbackWrapper) listener).fragment.sendButton.setEnabled(true);
			}
		}
	}

	public final void reportError(ValidatedField field, ErrorInfo info) {
		field.setError(context, info);
	}

	private Validator(Context context) {
		this.context = context;
		// CONTINUOUS checks every field and shows each failing field's error.
		this.mode = ValidationMode.CONTINUOUS;
		this.fields = new ArrayList();
	}

	// Kotlin's synthetic constructor for the private one
	public Validator(Context context, DefaultConstructorMarker marker) {
		this(context);
	}

	public final Context context;
	public ValidationMode mode;
	public ArrayList<ValidatedField> fields;
	public Listener listener;
}
