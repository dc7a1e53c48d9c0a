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

import m.b_2;
import m.d_2;
import m.u;

public class AccountFragment extends Fragment {

    public TextInputEditText usernameField;

    public TextInputEditText passwordField;

    public Button sendButton;

    public TextInputLayout emailLayout;

    public TextView usernameLabel;

    public TextView passwordLabel;

    public TextView infoLabel;

    public TextView statusLabel;

    /**
     * Returns an AccountDataFragment, not a plain AccountFragment.
     */
    public static AccountFragment newInstance() {
        return new AccountDataFragment();
    }

    /**
     * Call only while the fragment is attached, since getContext() returns null otherwise. The
     * clip label is "Inflight " followed by the view's hint.
     */
    public void copyToClipboard(TextView view) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Inflight " + view.getHint(), view.getText());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Only the e-mail layout is checked here. The validator reports to a CallbackWrapper around
     * this fragment instead of returning a result.
     */
    public void sendAccountEmail() {
        // Validate the e-mail field on its own; the listener handles the result
        g.a.a.a.a_2 field = new g.a.a.a.a_2(emailLayout);
        field.c.add(new g.a.a.a.c.b.a_2(R.string.accdata_email_invalid));

        g.a.a.a.b_2 validator = g.a.a.a.b_2.a(getContext());
        validator.a = g.a.a.a.b.a_2.SINGLE;
        validator.b = new CallbackWrapper(this);

        validator.validate(field);
    }

    /**
     * Stores the in-flight credentials through InflightAccountHandler and then shows them in the
     * two fields.
     */
    private static class InflightAccountCallback extends InflightAccountHandler {

        public final TextInputEditText usernameField;

        public final TextInputEditText passwordField;

        public InflightAccountCallback(TextInputEditText usernameField, TextInputEditText passwordField) {
            super(usernameField.getContext());
            this.usernameField = usernameField;
            this.passwordField = passwordField;
        }

        @Override
        public void onResponse(b_2<ManagedConnectivity.InflightAccount> call, u<ManagedConnectivity.InflightAccount> response) {
            // Runs first, so the credentials are saved to settings before the fields change.
            super.onResponse(call, response);
            // Here the fields stay enabled but show the not-available text and can't be selected.
            // onFailure also disables them and sets an error.
            if(!response.isSuccessful() || response.b == null) {
                for (TextInputEditText field : new TextInputEditText[] {usernameField, passwordField}) {
                    field.setTextIsSelectable(false);
                    field.setText(R.string.accdata_na);
                }
                return;
            }

            usernameField.setText(response.b.getUsername());
            passwordField.setText(response.b.getPassword());
        }

        @Override
        public void onFailure(b_2<ManagedConnectivity.InflightAccount> call, Throwable t) {
            super.onFailure(call, t);
            for(TextInputEditText field : new TextInputEditText[] {usernameField, passwordField}) {
                field.setEnabled(false);
                field.setTextIsSelectable(false);
                field.setText(R.string.accdata_na);
                field.setError(field.getContext().getString(R.string.accdata_error));
            }
        }
    }

    /**
     * The send button is enabled again in every outcome, so the user can retry after a failure.
     */
    private static class EmailSendCallback implements d_2<ManagedConnectivity.SuccessResponse> {

        public final Button sendButton;

        public final TextInputLayout emailLayout;

        public EmailSendCallback(Button sendButton, TextInputLayout emailLayout) {
            this.sendButton = sendButton;
            this.emailLayout = emailLayout;
        }

        @Override
        public void onResponse(b_2<ManagedConnectivity.SuccessResponse> call, u<ManagedConnectivity.SuccessResponse> response) {
            sendButton.setEnabled(true);
            // Counts as failed on an HTTP error, on a null b, or when b itself reports no success.
            if(!response.isSuccessful() || response.b == null || !response.b.isSuccessful()) {
                emailLayout.setError(emailLayout.getContext().getString(R.string.accdata_email_failed));
                return;
            }
            emailLayout.setHelperText(emailLayout.getContext().getString(R.string.accdata_email_sent));
        }

        @Override
        public void onFailure(b_2<ManagedConnectivity.SuccessResponse> call, Throwable t) {
            emailLayout.setError(emailLayout.getContext().getString(R.string.accdata_email_failed));
            sendButton.setEnabled(true);
        }
    }
}
