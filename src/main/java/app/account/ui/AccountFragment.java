/*
 * Holds the account screen's widgets and two reply callbacks that fill them.
 * InflightAccountCallback lets its base class log the reply and store the credentials in
 * preferences, then shows them or marks them unavailable. EmailSendCallback turns the reply to the
 * e-mail request into helper text or an error, and re-enables the send button.
 */
package app.account.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telekom.premiumwifi.R;

import app.inflight.network.InflightAccountHandler;
import app.validation.ValidatedField;
import app.validation.Validator;
import app.validation.mode.ValidationMode;
import app.validation.rule.regex.EmailRule;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountFragment extends Fragment {

    /**
     * None of the widget fields is set in this class, so they must be assigned before
     * sendAccountEmail or copyToClipboard uses them.
     */
    public TextInputEditText usernameField;

    public TextInputEditText passwordField;

    public Button sendButton;

    public TextInputLayout emailLayout;

    public TextView usernameLabel;

    public TextView passwordLabel;

    public TextView infoLabel;

    public TextView statusLabel;

    /**
     * Returns an AccountDataFragment typed as AccountFragment, which means AccountDataFragment is
     * a subclass of this class.
     */
    public static AccountFragment newInstance() {
        return new AccountDataFragment();
    }

    /**
     * The clip label is the word Inflight followed by the view's hint, and the clip text is the
     * view's current text. getContext() is null once the fragment is detached, so this needs an
     * attached fragment.
     */
    public void copyToClipboard(TextView view) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Inflight " + view.getHint(), view.getText());
        clipboard.setPrimaryClip(clip);
    }

    public void sendAccountEmail() {
        // Validate the e-mail field on its own; the listener handles the result
        ValidatedField field = new ValidatedField(emailLayout);
        field.rules.add(new EmailRule(R.string.accdata_email_invalid));

        Validator validator = Validator.create(getContext());
        validator.mode = ValidationMode.SINGLE;
        validator.listener = new CallbackWrapper(this);

        validator.validate(field);
    }

    public static class InflightAccountCallback extends InflightAccountHandler {

        public final TextInputEditText usernameField;

        public final TextInputEditText passwordField;

        /**
         * Takes the context for preference writes from the username field, so that field must not
         * be null.
         */
        public InflightAccountCallback(TextInputEditText usernameField, TextInputEditText passwordField) {
            super(usernameField.getContext());
            this.usernameField = usernameField;
            this.passwordField = passwordField;
        }

        @Override
        public void onResponse(Call<ManagedConnectivity.InflightAccount> call, Response<ManagedConnectivity.InflightAccount> response) {
            super.onResponse(call, response);
            // An HTTP error or an empty body shows accdata_na in both fields and makes it
            // unselectable, but leaves the fields enabled and without an error, unlike onFailure.
            if(!response.isSuccessful() || response.body() == null) {
                for (TextInputEditText field : new TextInputEditText[] {usernameField, passwordField}) {
                    field.setTextIsSelectable(false);
                    field.setText(R.string.accdata_na);
                }
                return;
            }

            usernameField.setText(response.body().getUsername());
            passwordField.setText(response.body().getPassword());
        }

        @Override
        public void onFailure(Call<ManagedConnectivity.InflightAccount> call, Throwable t) {
            super.onFailure(call, t);
            for(TextInputEditText field : new TextInputEditText[] {usernameField, passwordField}) {
                field.setEnabled(false);
                field.setTextIsSelectable(false);
                field.setText(R.string.accdata_na);
                field.setError(field.getContext().getString(R.string.accdata_error));
            }
        }
    }

    public static class EmailSendCallback implements Callback<ManagedConnectivity.SuccessResponse> {

        public final Button sendButton;

        public final TextInputLayout emailLayout;

        public EmailSendCallback(Button sendButton, TextInputLayout emailLayout) {
            this.sendButton = sendButton;
            this.emailLayout = emailLayout;
        }

        @Override
        public void onResponse(Call<ManagedConnectivity.SuccessResponse> call, Response<ManagedConnectivity.SuccessResponse> response) {
            // The button is re-enabled before any check, so every reply lets the user send again.
            sendButton.setEnabled(true);
            // Success needs an HTTP success code, a body and the body's own isSuccessful flag;
            // e.g. HTTP 200 with a body reporting false still shows accdata_email_failed.
            if(!response.isSuccessful() || response.body() == null || !response.body().isSuccessful()) {
                emailLayout.setError(emailLayout.getContext().getString(R.string.accdata_email_failed));
                return;
            }
            emailLayout.setHelperText(emailLayout.getContext().getString(R.string.accdata_email_sent));
        }

        @Override
        public void onFailure(Call<ManagedConnectivity.SuccessResponse> call, Throwable t) {
            emailLayout.setError(emailLayout.getContext().getString(R.string.accdata_email_failed));
            sendButton.setEnabled(true);
        }
    }
}
