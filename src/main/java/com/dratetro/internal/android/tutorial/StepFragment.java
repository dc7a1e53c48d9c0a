package com.dratetro.internal.android.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telekom.premiumwifi.R;

/**
 * Shows one step of the tutorial in the step's layout.
 */
public class StepFragment extends Fragment {

    public static StepFragment newInstance(int position) {
        StepFragment fragment = new StepFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public Step getStep() {
        return ((TutorialActivity) requireActivity()).steps.get(requireArguments().getInt("position"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Step step = getStep();
        View view = inflater.inflate(step.viewType, container, false);
        if (step.backgroundColor != 0)
            view.setBackgroundColor(step.backgroundColor);
        setText(view, R.id.caption, step.title);
        setText(view, R.id.content, step.content);
        setText(view, R.id.text, step.summary);
        ImageView image = view.findViewById(R.id.icon);
        if (image != null && step.drawable != 0)
            image.setImageResource(step.drawable);
        return view;
    }

    private static void setText(View view, int id, String text) {
        TextView textView = view.findViewById(id);
        if (textView != null)
            textView.setText(text);
    }
}
