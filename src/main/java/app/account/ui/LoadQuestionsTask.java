/*
 * Background executor task that, when run, loads the questionnaire's questions for the fragment it
 * was built with by calling that fragment's static loader.
 */
package app.account.ui;

import org.androidannotations.api.BackgroundExecutor;

public class LoadQuestionsTask extends BackgroundExecutor.Task {
    public final QuestionnaireFragment2 fragment;

    public LoadQuestionsTask(QuestionnaireFragment2 questionnaireFragment2, String name, long timeout, String description) {
        super(name, timeout, description);
        this.fragment = questionnaireFragment2;
    }

    public void execute() {
        QuestionnaireFragment2.loadQuestions(this.fragment);
    }
}
