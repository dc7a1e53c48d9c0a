/*
 * Pairs a text input layout with its ordered rule list, custom validation list and fallback value,
 * and writes a failing check's error onto that layout.
 */
package app.validation;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;

import app.sqm2.ClientUtil;
import app.validation.api.ErrorInfo;
import app.validation.custom.CustomValidation;
import app.validation.rule.RuleBase;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ValidatedField {
    public TextInputLayout layout;
    /**
     * Validator checks these rules in list order, and only the first failing one is reported.
     */
    public final List<RuleBase> rules;
    /**
     * Used as the input only when the layout has no EditText.
     */
    public Object defaultValue;
    public final List<CustomValidation> customRules;

    /**
     * Enables the layout's error display, then sets the resource string when errorRes is available
     * or else the explicit errorMessage. A null layout skips both updates, though the checks still
     * run.
     */
    public final void setError(Context context, ErrorInfo errorInfo) {
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
        if (errorInfo == null) {
            Intrinsics.checkNotNullParameter(errorInfo, "errorMessage");
            throw null;
        }
        // A CustomValidation carries the same error output as a RuleBase; it is copied into one so
        // both are shown the same way.
        RuleBase ruleBase;
        if (errorInfo instanceof CustomValidation) {
            CustomValidation customValidation = (CustomValidation) errorInfo;
            ruleBase = new RuleBase(customValidation.errorRes) {
                @Override
                public boolean validate(Object data) {
                    return false;
                }
            };
            ruleBase.errorMessage = customValidation.errorMessage;
        } else {
            ruleBase = (RuleBase) errorInfo;
        }
        // Throws IllegalStateException when ClientUtil.hasErrorOrBody rejects the rule, for
        // example a copied CustomValidation carrying neither output.
        if (!ClientUtil.hasErrorOrBody(ruleBase)) {
            throw new IllegalStateException("Please either use errorRes or errorMessage as your error output");
        }
        TextInputLayout textInputLayout = this.layout;
        if (textInputLayout != null) {
            textInputLayout.setErrorEnabled(true);
        }
        if (ruleBase.isErrorResAvailable()) {
            TextInputLayout textInputLayout2 = this.layout;
            if (textInputLayout2 != null) {
                textInputLayout2.setError(context.getString(ruleBase.errorRes));
            }
        } else {
            // If this check also fails, error display stays enabled but no text is set.
            if (ClientUtil.hasNonEmptyBody(ruleBase)) {
                TextInputLayout textInputLayout3 = this.layout;
                if (textInputLayout3 != null) {
                    textInputLayout3.setError(ruleBase.errorMessage);
                }
            }
        }
    }

    /**
     * A null layout throws NullPointerException through Kotlin's parameter check, and both lists
     * start empty.
     */
    public ValidatedField(TextInputLayout textInputLayout) {
        if (textInputLayout == null) {
            Intrinsics.checkNotNullParameter(textInputLayout, "textInputLayout");
            throw null;
        }
        this.rules = new ArrayList();
        this.customRules = new ArrayList();
        this.layout = textInputLayout;
    }
}
