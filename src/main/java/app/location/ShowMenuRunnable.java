package app.location;

import android.view.View;

import com.bramevel.ui.activity.SavedLocationsActivity;

/*
 *
 * Show the pop up menu on click the ... next to a location card.
 *
 */

public class ShowMenuRunnable implements Runnable {
    public final PopupOpenListener parent;
    public final View view;

    public ShowMenuRunnable(PopupOpenListener listener, View target) {
        parent = listener;
        view = target;
    }

    @Override
    public void run() {
        // The menu is anchored to the clicked view and shown for the adapter's activity.
        SavedLocationsActivity.showPopupMenu(parent.adapter.getActivity(), view);
    }
}
