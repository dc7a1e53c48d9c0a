package com.dratetro.internal.android.tutorial;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telekom.premiumwifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the steps a subclass adds; a permission step asks for its permissions when the
 * user moves on from it. The last step's "finish" calls finishTutorial.
 */
public abstract class TutorialActivity extends AppCompatActivity {

    public static final int REQUEST_PERMISSIONS = 1001;

    public final List<Step> steps = new ArrayList<>();
    public final List<StepFragment> fragments = new ArrayList<>();
    public ViewPager pager;
    public Button prevButton;
    public Button nextButton;
    public boolean cancelable = true;

    public final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            StepFragment fragment = (StepFragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        pager = findViewById(R.id.view_pager);
        prevButton = findViewById(R.id.tutorial_prev);
        nextButton = findViewById(R.id.tutorial_next);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showStep(position);
            }
        });
        prevButton.setOnClickListener(v -> previous());
        nextButton.setOnClickListener(v -> next());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        showStep(getCurrentStep());
    }

    public void addStep(Step step) {
        steps.add(step);
        fragments.add(StepFragment.newInstance(steps.size() - 1));
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public int getCurrentStep() {
        return pager.getCurrentItem();
    }

    public void setNavTextColor(int color) {
        prevButton.setTextColor(color);
        nextButton.setTextColor(color);
    }

    public void isCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        updateButtons();
    }

    /** Called each time a step comes on screen, with the step's view. */
    public void onStepVisible(Step step, View view) {
    }

    /** Called each time the pager moves to a step. */
    public void currentFragmentPosition(Fragment fragment, int position) {
    }

    public void finishTutorial() {
        finish();
    }

    public final void showStep(int position) {
        updateButtons();
        if (position >= fragments.size())
            return;
        StepFragment fragment = fragments.get(position);
        currentFragmentPosition(fragment, position);
        if (fragment.getView() != null)
            onStepVisible(steps.get(position), fragment.getView());
    }

    public final void updateButtons() {
        if (pager == null)
            return;
        int position = getCurrentStep();
        prevButton.setVisibility(position > 0 || cancelable ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(position >= steps.size() - 1 ? R.string.tutorial_finish : R.string.tutorial_next);
    }

    public final void previous() {
        int position = getCurrentStep();
        if (position > 0)
            pager.setCurrentItem(position - 1);
        else if (cancelable)
            finish();
    }

    /** Asks for the step's missing permissions first; then moves on, or finishes on the last step. */
    public final void next() {
        int position = getCurrentStep();
        if (position < steps.size() && steps.get(position) instanceof PermissionStep) {
            List<String> missing = new ArrayList<>();
            for (String permission : ((PermissionStep) steps.get(position)).permissions)
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
                return;
            }
        }
        moveOn();
    }

    public final void moveOn() {
        int position = getCurrentStep();
        if (position >= steps.size() - 1)
            finishTutorial();
        else
            pager.setCurrentItem(position + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted or not, the user moves on; the summary step shows what is missing.
        if (requestCode == REQUEST_PERMISSIONS)
            moveOn();
    }

    @Override
    public void onBackPressed() {
        if (getCurrentStep() > 0 || cancelable)
            previous();
    }
}
