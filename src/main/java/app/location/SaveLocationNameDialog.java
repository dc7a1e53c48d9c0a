/*
 * Dialog fragment that asks for a location name, optionally shows an approximate data size, and
 * hands the typed name to a result listener. Callers must call setActivity before the dialog is
 * shown, because onCreateDialog builds from that stored activity. setInfo and
 * setDialogClickListener should also come first, since the click handler calls the listener. The
 * OK button stays disabled and dimmed while the name is empty; this is checked once at build time
 * and again after each edit.
 */
package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.res.StringRes;
import com.telekom.premiumwifi.R;

/*
 *
 * Subclass of DialogFragment
 *
 * Dialog for saving a location name; implements TextWatcher and a click listener.
 * Text changes come from the edit text.
 * onClick is for ok/cancel button click.
 * Callers of this dialog implement the listener interface and pass it to setDialogClickListener.
 *
 */

public class SaveLocationNameDialog extends DialogFragment implements TextWatcher, View.OnClickListener {

    public EditText nameEditText;
    public Button okButton;
    public Button cancelButton;

    /**
     * Set only through setActivity; the fragment's attached activity is not used for building.
     */
    public Activity activity;
    public String sizeText, defaultName;
    public OnNameDialogResultListener listener;

    public interface OnNameDialogResultListener {
        boolean onClickOk(String location);

        boolean onCancelClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.saved_locations_dialog, null);
        if (view != null) {
            builder.setView(view);
            nameEditText = view.findViewById(R.id.location_name);
            nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The default name is set before the watcher is added, so it does not trigger
            // afterTextChanged, and the OK state is computed by hand below.
            nameEditText.setText(defaultName);
            nameEditText.addTextChangedListener(this);

            // Show approximate data size to user.
            if (!TextUtils.isEmpty(sizeText)) {
                TextView text = view.findViewById(R.id.size_text);
                text.setVisibility(View.VISIBLE);
                text.setText(activity.getString(StringRes.ls_approximate_size, sizeText));
            }

            okButton = view.findViewById(R.id.btnOk);
            // An empty default name, e.g. null passed to setInfo, starts with OK disabled.
            boolean enable = !TextUtils.isEmpty(getKey());
            updateOkButtonColor(enable);
            okButton.setEnabled(enable);

            cancelButton = view.findViewById(R.id.btnCancel);

            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }
        String __label__ = getString(StringRes.ls_name_this_location);
        SpannableString title = new SpannableString(__label__);
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lsPrimaryTextColor)), 0, __label__.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setTitle(title);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        Window window = alertDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lsPrimaryBackground)));

        return alertDialog;
    }

    /**
     * Changes only the color; callers set the enabled state separately, right after this call.
     */
    public final void updateOkButtonColor(boolean enabled) {
        okButton.setTextColor(enabled ? getResources().getColor(R.color.lsPrimaryTextColor) :
                getResources().getColor(R.color.lsSearchHintTextColor));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit: clearing the field disables OK, and typing any character enables
        // it again.
        boolean enable = !TextUtils.isEmpty(s.toString());
        updateOkButtonColor(enable);
        okButton.setEnabled(enable);
    }

    // Overridden method from View.OnClickListener, for Ok and Cancel button click
    @Override
    public void onClick(View v) {
        // OK passes the current text to the listener and Cancel notifies it, and both then dismiss
        // the dialog. Any other view returns early and leaves the dialog open. The listener's
        // return values are ignored.
        if (v.getId() == R.id.btnOk) {
            listener.onClickOk(getKey());
        } else if (v.getId() == R.id.btnCancel) {
            listener.onCancelClick();
        } else {
            return;
        }
        this.dismiss();
    }

    /**
     * Returns the current text of the name field, so onCreateDialog must have run first.
     */
    public String getKey() {
        return nameEditText.getText().toString();
    }

    /**
     * Both values are read only when the dialog is built, so later calls do not change a dialog
     * already shown.
     */
    public void setInfo(String sizeText, String name) {
        this.sizeText = sizeText;
        defaultName = name;
    }

    public void setActivity(Activity act) {
        activity = act;
    }

    public void setDialogClickListener(OnNameDialogResultListener listener) {
        this.listener = listener;
    }
}
