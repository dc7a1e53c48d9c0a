/*
 * Fragment that shows account data in one of two modes, picked by whether the SmartConnect SDK
 * reports activation: an activation mode with an email container and send button, or an inflight
 * mode with credential fields. View binding follows the AndroidAnnotations pattern. onCreate
 * registers the fragment with its own notifier, onViewCreated fires that notifier, and
 * onViewChanged then looks up every view through internalFindViewById against rootView. In
 * inflight mode the credentials come from stored preferences, or are requested asynchronously with
 * a stored token when either stored value is empty. onDestroyView drops all view references.
 */
package app.account.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.telekom.premiumwifi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.diagnostics.Logger2;
import app.diagnostics.PrefKey;

public final class AccountDataFragment extends AccountFragment implements HasViews, OnViewChangedListener {

    /**
     * Holds the listeners registered in onCreate; calling notifyViewChanged on it is what triggers
     * onViewChanged.
     */
    @SuppressWarnings("NullableProblems")
    public final OnViewChangedNotifier viewChangeNotifier = new OnViewChangedNotifier();

    /**
     * Null before onCreateView and after onDestroyView; while it is null, every lookup through
     * internalFindViewById yields null.
     */
    @Nullable
    public View rootView;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Make this fragment's notifier current while it registers for view injection
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangeNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier after super.onCreate limits the swap to this
        // registration, so later registrations elsewhere go to whichever notifier was current
        // before.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = null;
        if (rootView == null) {
            // attachToRoot is false because the fragment framework attaches the returned view to
            // the container itself.
            rootView = inflater.inflate(R.layout.fragment_account_data, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        // View lookups run here rather than in onCreateView, so rootView is already set when
        // onViewChanged searches it.
        viewChangeNotifier.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the destroyed hierarchy be released; a recreated view is looked up
        // again through onViewChanged.
        rootView = null;
        usernameLabel = null;
        sendButton = null;
        passwordLabel = null;
        emailLayout = null;
        usernameField = null;
        passwordField = null;
        statusLabel = null;
        infoLabel = null;
    }

    @Override
    public void onViewChanged(final HasViews view) {

        usernameLabel = view.internalFindViewById(R.id.accountdata_caption);

        sendButton = view.internalFindViewById(R.id.accountdata_getmail);

        passwordLabel = view.internalFindViewById(R.id.accountdata_mail_title);
        emailLayout = view.internalFindViewById(R.id.accountdata_email_container);

        usernameField = view.internalFindViewById(R.id.accountdata_password);
        passwordField = view.internalFindViewById(R.id.accountdata_username);

        statusLabel = view.internalFindViewById(R.id.accountdata_inflight_title);
        infoLabel = view.internalFindViewById(R.id.accountdata_inflight_explanation);

        // Each listener is attached only when its view was found in the inflated layout.
        if (null != passwordField) {
            passwordField.setOnClickListener(new CopyClickListener(this));
        }
        if (null != usernameField) {
            usernameField.setOnClickListener(new FieldClickListener(this));
        }
        if (null != sendButton) {
            sendButton.setOnClickListener(new ButtonClickListener(this));
        }

        boolean isSmartConnectActivated;

        // If the activation check throws SMCException, the error is logged and the fragment falls
        // back to the activation mode.
        try {
            isSmartConnectActivated = com.fendatro.smartconnect.SolleVel.isActivated();
        } catch (final com.fendatro.smartconnect.SMCException e) {
            Logger2.error(getClass().getCanonicalName(),
                    "Failed to check SmartConnect activation state",
                    e);
            isSmartConnectActivated = false;
        }

        // When the fragment has no context (detached), credential loading is skipped, but the
        // visibility switch below still runs.
        if (isSmartConnectActivated && getContext() != null) {

            final String password = PrefKey.INFLIGHT_USER.getStringValue(getContext());
            final String username = PrefKey.INFLIGHT_PASS.getStringValue(getContext());

            @SuppressWarnings("ConstantConditions")
            final InflightAccountCallback inflightAccountCallback =
                    new InflightAccountCallback(passwordField,
                            usernameField);

            // Stored values are shown only when both are non-empty; if one is set and the other is
            // empty, the token request is sent and the callback, holding both fields, fills them
            // in later.
            if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username)) {
                passwordField.setText(password);
                usernameField.setText(username);
            } else {
                final String token = PrefKey.ACA_TOKEN.getStringValue(getContext());
                ManagedConnectivity.Companion.getManagedConnectivity()
                        .getInflightAccount(new ManagedConnectivity.Token(token))
                        .enqueue(inflightAccountCallback);
            }
        }

        usernameLabel.setText(isSmartConnectActivated
                ? R.string.accdata_caption_inflight
                : R.string.accdata_caption_activation);

        // Exactly one group is visible: when activated, these three are GONE and the four inflight
        // views are VISIBLE, and otherwise the reverse.
        for (final View activationView : new View[]{emailLayout, sendButton, passwordLabel}) {
            activationView.setVisibility(isSmartConnectActivated ? View.GONE : View.VISIBLE);
        }

        for (final View inflightView : new View[]{passwordField, usernameField, statusLabel,
                infoLabel}) {
            inflightView.setVisibility(isSmartConnectActivated ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "unused"})
    public <T extends View> T internalFindViewById(final int id) {
        // The cast is unchecked, so a caller assigning to the wrong view type gets a
        // ClassCastException at the assignment, not here.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }
}
