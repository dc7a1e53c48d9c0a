package app.hotspot.ui.location;

import android.text.Editable;
import android.text.TextWatcher;

import com.bramevel.ui.activity.ReportProblemActivity;

/**
 * Enables the report's submit button while the feedback text is not blank or a problem is
 * checked, and disables it otherwise (the same rule initSubmitButton applies at start).
 */
public class FeedbackTextWatcher implements TextWatcher {

	public final ReportProblemActivity activity;

	public FeedbackTextWatcher(ReportProblemActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (activity.submitButton != null) {
			activity.submitButton.setEnabled(!ReportProblemActivity.isBlank(s) || activity.hasCheckedProblem);
		}
	}
}
