/*
 * Shows one text message from the offline_fragment layout. Set message before the view is created,
 * because onCreateView copies it into the text view once, with a trailing space added.
 */
package e.i.e.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telekom.premiumwifi.R;

/**
 * Fragment that shows a message while offline.
 */

public class OfflineFragment extends Fragment {

	/**
	 * Only read in onCreateView, so later changes do not reach messageView on their own.
	 */
	public String message;
	public TextView messageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.offline_fragment, container, false);

		messageView = view.findViewById(R.id.message);
		messageView.setText(String.format("%s ", message));

		return view;
	}
}
