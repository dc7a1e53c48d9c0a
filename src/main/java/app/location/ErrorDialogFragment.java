/*
 * Builds the alert that tells the user no hotspot could be found, with a colored title, a fixed
 * background and an OK button that only closes it. The dialog is assembled in onCreateDialog from
 * an inflated layout, and its message view and button are kept in fields. The text watcher and
 * click callbacks here are empty, so the OK press is handled by a separate dismiss listener.
 */
package app.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.res.StringRes;
import com.telekom.premiumwifi.R;

/*
 *
 * Error dialog shown when no hotspot could be found.
 *
 */

public class ErrorDialogFragment extends DialogFragment implements TextWatcher, View.OnClickListener {
    public TextView messageText;
    public Button okButton;
    public final Activity activity;

    public ErrorDialogFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used by the system when the fragment is recreated; the attached activity is used then.
     */
    public ErrorDialogFragment() {
        this(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An activity passed to the constructor wins; after recreation the field is null, so the
        // fragment's attached activity supplies the builder context and inflater.
        Activity activity = this.activity != null ? this.activity : getActivity();
        androidx.appcompat.app.AlertDialog alertDialog;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.error_dialog, null);
        if (view != null) {
            // Use the inflated layout as the dialog view.
            builder.setView(view);
            messageText = view.findViewById(R.id.error_message);
            okButton = view.findViewById(R.id.btnOk);
        }

        messageText.setText(activity.getResources().getString(StringRes.ls_couldnt_find_hotspot));
        messageText.setVisibility(View.VISIBLE);
        String __label__ = getString(StringRes.ls_error);
        SpannableString title = new SpannableString(__label__);
        // The span runs from index 0 to the label's length, so every title character takes the
        // primary text color.
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lsPrimaryTextColor)), 0, __label__.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setTitle(title);
        alertDialog = builder.create();
        // Touches outside the dialog do not close it.
        alertDialog.setCanceledOnTouchOutside(false);

        Window window = alertDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.lsPrimaryBackground)));
        // The listener needs the built dialog, so it can only be attached after create(); a tap on
        // OK dismisses that dialog.
        okButton.setOnClickListener(new DismissClickListener(this, alertDialog));

        return alertDialog;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View v) {
    }

}
