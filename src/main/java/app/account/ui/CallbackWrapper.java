/*
 * Wraps an AccountFragment as a Validator.Listener and keeps it in a final field.
 */
package app.account.ui;

import app.validation.Validator;

public class CallbackWrapper implements Validator.Listener {
        public final AccountFragment fragment;

        public CallbackWrapper(AccountFragment fragment) {
            this.fragment = fragment;
        }
    }
