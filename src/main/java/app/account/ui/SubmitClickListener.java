/*
 * Handles a tap on the questionnaire's submit button. It disables the button, then builds a
 * response from each question row in the list that has a checked answer. It sends that response
 * through the managed connectivity service with a callback holding the fragment, and sends the
 * logs. After 3.5 seconds it navigates back.
 */
package app.account.ui;

import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.telekom.premiumwifi.R;

import app.diagnostics.Logger2;

import java.util.ArrayList;
import java.util.List;

public class SubmitClickListener implements View.OnClickListener {
    public final QuestionnaireFragment2 fragment;

    public SubmitClickListener(QuestionnaireFragment2 questionnaireFragment2) {
        super();
        this.fragment = questionnaireFragment2;
    }

    @Override
    public void onClick(final View view) {
        final QuestionnaireFragment fragment = this.fragment;
        // Disabled first, so further taps cannot submit again while the response is sent.
        fragment.submitButton.setEnabled(false);
        final List<ManagedConnectivity.QuestionnaireResponse.Question> questions = new ArrayList<ManagedConnectivity.QuestionnaireResponse.Question>();
        // A RecyclerView's children are only its currently attached row views, so only those rows
        // are read.
        for (int i = 0; i < fragment.questionList.getChildCount(); ++i) {
            final ConstraintLayout constraintLayout = (ConstraintLayout) fragment.questionList.getChildAt(i);
            final String questionText = ((TextView) constraintLayout.findViewById(R.id.question)).getText().toString();
            final RadioGroup group = (RadioGroup) constraintLayout.findViewById(R.id.answers);
            final int checkedRadioButtonId = group.getCheckedRadioButtonId();
            // Unanswered questions are left out of the response.
            if (checkedRadioButtonId > -1) {
                final RadioButton radioButton = (RadioButton) group.findViewById(checkedRadioButtonId);
                // The checked button's tag is cast to Integer and becomes the answer's number,
                // alongside the button's text.
                final ManagedConnectivity.QuestionnaireResponse.Answer answer = new ManagedConnectivity.QuestionnaireResponse.Answer((Integer) radioButton.getTag(), radioButton.getText().toString());
                questions.add(new ManagedConnectivity.QuestionnaireResponse.Question(questionText, answer));
                // The choice is cleared once it has been copied into the response.
                group.clearCheck();
            }
        }
        final ManagedConnectivity.QuestionnaireResponse questionnaireResponse = new ManagedConnectivity.QuestionnaireResponse(questions);
        // The request is queued to run asynchronously, so this method goes on without waiting for
        // a reply.
        ManagedConnectivity.Companion.getManagedConnectivity().sendFeedback(questionnaireResponse).enqueue(new EmptyQuestionnaireCallback(fragment));
        // Logs go out right after the request is queued; the handler that follows calls goBack
        // 3500 ms later, whatever the send returns.
        Logger2.sendLog(fragment.getActivity());
        (new Handler()).postDelayed(() -> fragment.goBack(), 3500L);
    }
}
