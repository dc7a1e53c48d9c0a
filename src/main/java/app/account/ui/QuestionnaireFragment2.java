/*
 * Fragment that inflates the questionnaire layout, binds its question list and submit button once
 * the view exists, and loads questions off the UI thread. onCreateView inflates the layout.
 * onViewCreated then has the dispatcher call onViewChanged, which finds the views, attaches the
 * submit listener and queues the loading task. That task reads question texts and their answer
 * arrays from resource ids passed in the arguments, then posts the list back to the UI thread
 * through setQuestions. onDestroyView drops the view references, so internalFindViewById returns
 * null until the next view is created.
 */
package app.account.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.telekom.premiumwifi.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;

import java.util.ArrayList;
import java.util.List;

public final class QuestionnaireFragment2 extends QuestionnaireFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier dispatcher;

    public QuestionnaireFragment2() {
        super();
        this.dispatcher = new OnViewChangedNotifier();
    }

    /**
     * Does nothing without arguments or an attached activity. The "questions" argument is a
     * string-array resource, and "answers" is a typed array whose i-th entry is the id of the
     * answer string array for question i. For example, two questions give a list of two pairs,
     * each holding a question and its answers.
     */
    public static void loadQuestions(final QuestionnaireFragment2 fragment) {
        final QuestionnaireFragment fragmentRef = fragment;
        if (fragment.getArguments() != null && fragment.getActivity() != null) {
            final List<Pair<String, String[]>> list = new ArrayList<Pair<String, String[]>>();
            final String[] stringArray = fragment.getResources().getStringArray(fragment.getArguments().getInt("questions"));
            final TypedArray obtainTypedArray = fragment.getResources().obtainTypedArray(fragment.getArguments().getInt("answers"));
            // Each question has its own string array of answers.
            for (int i = 0; i < stringArray.length; ++i) {
                final int resourceId = obtainTypedArray.getResourceId(i, 0);
                list.add(new Pair<String, String[]>(stringArray[i], fragment.getResources().getStringArray(resourceId)));
            }
            // The typed array is released only after every answer id has been read from it.
            obtainTypedArray.recycle();
            // This method runs on a background thread, so the finished list is handed to the
            // fragment on the UI thread.
            fragment.getActivity().runOnUiThread(() -> fragmentRef.setQuestions(list));
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Install this fragment's notifier only while super.onCreate runs, then restore the previous one.
        final OnViewChangedNotifier dispatcher = this.dispatcher;
        final OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(dispatcher);
        // Registering on the installed notifier is what lets the dispatcher's later
        // notifyViewChanged reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(current);
    }

    @Override
    public void onViewChanged(final HasViews viewFinder) {
        this.questionList = (RecyclerView) viewFinder.internalFindViewById(R.id.questionnaire);
        this.submitButton = (Button) viewFinder.internalFindViewById(R.id.questionnaire_submit);
        if (this.submitButton != null) {
            this.submitButton.setOnClickListener(new SubmitClickListener(this));
        }
        // Loading starts only after the views are bound, and again each time a new view is
        // created.
        BackgroundExecutor.execute(new LoadQuestionsTask(this, "", 0L, ""));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Resetting to null means a fresh layout is inflated on every call.
        this.rootView = null;
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_questionnaire, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the root cleared, internalFindViewById returns null until a new view is created.
        this.rootView = null;
        this.questionList = null;
        this.submitButton = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        this.dispatcher.notifyViewChanged(this);
    }
}
