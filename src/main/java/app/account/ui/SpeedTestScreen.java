/*
 * Concrete speed test fragment that inflates fragment_speedtest and binds its views through the
 * AndroidAnnotations OnViewChangedNotifier. onCreate registers the fragment with its own notifier,
 * and onViewCreated fires that notifier. onViewChanged then looks up each view by id on rootView
 * and attaches the start and simulate click listeners. onDestroyView clears the root and every
 * view field again.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telekom.premiumwifi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeedTestScreen extends SpeedTestFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in during super.onCreate so the registration lands
        // on injector. The previous notifier is then restored so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With rootView null, internalFindViewById returns null until the next onCreateView.
        this.rootView = null;
        this.speedGraph = null;
        this.speedGauge = null;
        this.startButton = null;
        this.simulateButton = null;
        this.uploadResultLayout = null;
        this.downloadResultLayout = null;
        this.pingResultLayout = null;
        this.suitedContainer = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        View view = this.rootView;
        // A missing root yields null rather than an exception, and onViewChanged null-checks the
        // buttons before using them.
        return view == null ? null : view.findViewById(viewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView is cleared before the check, so the layout is inflated anew on every call.
        this.rootView = null;
         if (this.rootView == null) {
             this.rootView = inflater.inflate(R.layout.fragment_speedtest, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These lookups run from onViewCreated, which comes before the onResume that uses the
        // fields.
        this.speedGraph = hasViews.internalFindViewById(R.id.speed_graph);
        this.speedGauge = hasViews.internalFindViewById(R.id.speed_gauge);
        this.startButton = hasViews.internalFindViewById(R.id.speed_test_start);
        this.simulateButton = hasViews.internalFindViewById(R.id.speed_test_simulate);
        this.uploadResultLayout = hasViews.internalFindViewById(R.id.speedtest_result_up);
        this.downloadResultLayout = hasViews.internalFindViewById(R.id.speedtest_result_down);
        this.pingResultLayout = hasViews.internalFindViewById(R.id.speedtest_result_ping);
        this.suitedContainer = hasViews.internalFindViewById(R.id.speed_suited_container);
        Button button = this.startButton;
        if (button != null) {
           button.setOnClickListener(new StartClickListener(this));
        }
        Button button2 = this.simulateButton;
        if (button2 != null) {
           button2.setOnClickListener(new SimulateClickListener(this));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.injector.notifyViewChanged(this);
    }
}
