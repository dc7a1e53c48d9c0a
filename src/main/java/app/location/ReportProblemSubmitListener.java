package app.location;

import android.view.View;

import app.util.AppHelpers;

import com.bramevel.ui.activity.ReportProblemActivity;

import java.util.Arrays;

/*
 *
 * Listen onClick for the submit button.
 *
 */

public class ReportProblemSubmitListener implements View.OnClickListener {
    public final ReportProblemActivity activity;

    public ReportProblemSubmitListener(ReportProblemActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        // Newlines become periods so the feedback stays on one line, then outer blanks are
        // trimmed.
        String feedback = ReportProblemActivity.getFeedbackEditText(activity).getText().toString().replace("\n", ".").trim();
        // check which boxes are selected and collect feedback text
        StringBuilder sb = AppHelpers.wrapStringBuilder("The problem boxes are checked: ");
        sb.append(Arrays.toString(ReportProblemActivity.getCheckedStates(activity)));
        Object[] data = new Object[]{sb.toString()};
        data = new Object[]{AppHelpers.concatStrings("The feedback text is: ", feedback)};

        // Send the report in the background.
        HotspotFeedbackReporter reporter = new HotspotFeedbackReporter(activity.getApplicationContext());
        // Start async task to upload report.
        HotspotFeedbackReporter.SubmitFeedbackTask submitTask = reporter.new SubmitFeedbackTask();
        // The report is built from the activity's state before finish() is called.
        String reportString = ReportProblemActivity.buildReportJson(activity);
        submitTask.execute(reportString, "true");

        // Finishes right after starting the upload and does not wait for it.
        activity.finish();
    }
}
