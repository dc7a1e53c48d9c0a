/*
 * Shows a list of questions, each with a radio group of answers, and enables a submit button once
 * an answer is picked. setQuestions wraps the questions in a RecyclerView adapter that uses the
 * submit button as its footer, and newInstance stores the question and choice counts in the
 * arguments.
 */
package app.account.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telekom.premiumwifi.R;

import java.util.List;

/**
 * Fragment showing a questionnaire.
 */
public class QuestionnaireFragment extends DialogFragment {
    /**
     * Must already reference the list view when setQuestions is called.
     */
    public RecyclerView questionList;
    public Button submitButton;

    /**
     * Provides a new questionnaire instance with the given arguments.
     *
     * @return New fragment instance.
     */
    public static QuestionnaireFragment newInstance(int questions, int choices) {
        // Returns the QuestionnaireFragment2 subtype. The choices count is stored under the
        // key "answers", not "choices".
        QuestionnaireFragment2 questionnaireFragment = new QuestionnaireFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("questions", questions);
        bundle.putInt("answers", choices);
        questionnaireFragment.setArguments(bundle);
        return questionnaireFragment;
    }

    /**
     * Navigates back.
     */
    public void goBack() {
        // Hands off to the activity's back handling, so the fragment must be attached when this is
        // called.
        getActivity().onBackPressed();
    }

    /**
     * Sets a list of questions to render in this fragment.
     *
     * @param questions The questions to display. Each element is a tuple of question and answers.
     */
    public void setQuestions(List<Pair<String,String[]>> questions) {
        // questionList and submitButton must already be set; the submit button is passed as the
        // footer that picking an answer enables.
        questionList.setAdapter(new QuestionAdapter(questions, submitButton, null));
    }

    /**
     * Binds one question per row and rebuilds the row's radio buttons on every bind, because a
     * recycled row still holds the previous question's buttons.
     */
    private static final class QuestionAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
        public final List<Pair<String,String[]>> questions;
        public final View footer;

        public QuestionAdapter(List<Pair<String,String[]>> questions, View footer, EmptyQuestionnaireCallback ignored) {
            this.questions = questions;
            this.footer = footer;
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.list_item_questionnaire, parent, false);
            return new QuestionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            Pair<String,String[]> question = questions.get(position);
            holder.question.setText(question.first);
            // The old listener is removed before clearCheck, which would otherwise report NO_ID
            // and disable the footer just because the row is being recycled.
            holder.answers.setOnCheckedChangeListener(null);
            holder.answers.clearCheck();
            holder.answers.removeAllViews();
            holder.answers.setOnCheckedChangeListener((group, checkedId) -> {
                // NO_ID is -1, so any real button id enables the footer.
                footer.setEnabled(checkedId > RadioGroup.NO_ID);
            });
            for (int i = 0; i < question.second.length; i++) {
                RadioButton answer = new RadioButton(holder.answers.getContext());
                // The tag holds the answer's index in the question's answer array, for example 0
                // for the first choice.
                answer.setTag(i);
                answer.setText(question.second[i]);
                holder.answers.addView(answer);
            }
        }

        @Override
        public int getItemCount() {
            // One row per question pair; an empty list shows no rows.
            return questions.size();
        }
    }

    /**
     * Caches the question text and the answer group, looked up once for each inflated row.
     */
    private static final class QuestionViewHolder extends RecyclerView.ViewHolder {
        public final TextView question;
        public final RadioGroup answers;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question);
            answers = itemView.findViewById(R.id.answers);
        }
    }
}
