/*
 * Asks for a WiFi password in an alert dialog and hands the answer back to the NetworksFragment
 * behind the listener. newInstance keeps the listener, network and wrong-password flag in fields
 * rather than in the arguments bundle, so onCreate closes a dialog that is recreated without them.
 * OK passes the typed password to onWiFiPasswordProvided and Cancel calls onConnectionAbort, and
 * both then dismiss the dialog.
 */
package app.account.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.telekom.premiumwifi.R;

/**
 * Dialog that requests a WiFi password for a network.
 */
public class PasswordDialogFragment extends DialogFragment {
    public NetworkActionListener listener;
    public SMCWiFiNetwork network;
    /**
     * When true, the input shows the wrong-password error as soon as the dialog is built.
     */
    public boolean wrongPassword;

    /**
     * Provides a new password dialog instance.
     *
     * @param network The target network.
     * @param wrongPassword True if the password should be displayed as wrong
     * @return New dialog instance.
     */
    public static PasswordDialogFragment newInstance(NetworkActionListener networkActionListener,
            SMCWiFiNetwork network, boolean wrongPassword) {
        PasswordDialogFragment passwordDialogFragment = new PasswordDialogFragment();
        Bundle bundle = new Bundle();
        passwordDialogFragment.wrongPassword = wrongPassword;
        passwordDialogFragment.setArguments(bundle);
        passwordDialogFragment.listener = networkActionListener;
        passwordDialogFragment.network = network;
        return passwordDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (e.g. on rotation): network and listener are not kept, so the
        // dialog closes instead of being built without them.
        if (network == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_password,
                null, false);
        TextInputLayout passwordInputLayout = dialogView.findViewById(R.id.passwd);
        TextView messageView = dialogView.findViewById(R.id.text);
        messageView.setText(getString(R.string.network_password_required_paramd, network.getSsid()));
        // Both buttons cast the listener to NetworksFragment because NetworkActionListener
        // declares no methods.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, v1) -> {
                    ((NetworksFragment) listener).onConnectionAbort(network);
                    dismiss();
                });
        // Without a listener, for example after onDetach has cleared it, the dialog gets no OK
        // button.
        if (listener != null) {
            alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EditText passwordEditText = passwordInputLayout.getEditText();
                    // getEditText can return null when the layout holds no EditText; the password
                    // is then dropped, but the dialog still closes.
                    if (passwordEditText != null) {
                        ((NetworksFragment) listener).onWiFiPasswordProvided(network,
                                passwordEditText.getText().toString());
                    }
                    dismiss();
                }
            });
        }
        if (wrongPassword) {
            passwordInputLayout.setError(getString(R.string.network_hint_password_wrong));
        }
        return alertDialog.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops the reference to the fragment once the dialog leaves its
        // activity.
        listener = null;
    }

    /** Interface for receiving network related events. */
    public interface NetworkActionListener {
    }
}
