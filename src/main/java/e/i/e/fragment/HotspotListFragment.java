package e.i.e.fragment;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.hotspot.Hotspot2;
import app.res.DimenRes;
import com.telekom.premiumwifi.R;
import app.res.StringRes;
import e.i.e.list.HotspotAdapter;
import e.i.e.sheet.DividerItemDecoration;

import java.util.List;

/**
 * Shows the hotspot list, a count and an offline message with image. Views may be null when this
 * is used as a dialog.
 */
public class HotspotListFragment extends Fragment {

	public RecyclerView recyclerView;
	public RecyclerView.LayoutManager layoutManager;
	public HotspotAdapter adapter;
	public TextView countText;
	public TextView nearText;
	/** The location line above the list; the same view as nearText. */
	public TextView locationLabel;
	/** Gets the map's touch events when the list slides from the bottom. */
	public GestureDetector gestureDetector;
	public TextView offlineMessageView;
	public ImageView offlineImageView;
	public Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upper_frag, container, false);
		layoutManager = new LinearLayoutManager(view.getContext());
		recyclerView = view.findViewById(R.id.my_recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		// 1 = vertical orientation
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		countText = view.findViewById(R.id.hotspot_count_text);
		nearText = view.findViewById(R.id.hotspot_near);
		locationLabel = nearText;
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener());
		offlineMessageView = view.findViewById(R.id.offline_msg);
		offlineImageView = view.findViewById(R.id.offline_image);

		// Attaches whatever adapter is assigned at this point. An adapter assigned later is not
		// attached here.
		recyclerView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void updateSize(int count) {
		// Calls made while detached are ignored, because getString and the views need an attached
		// fragment.
		if (getActivity() == null || !isAdded())
			return;
		// A negative count leaves the previous text in place.
		if (count >= 0) {
			String text = getString(StringRes.ls_hotspots_placeholder);
			// For example, a count of 12 gives "12 " followed by the placeholder string.
			countText.setText(String.format("%d ", count) + text);
		}
	}

	public void setOfflineMsg(String offlineMsg) {
		//Check if list view is null when dialog is used.
		if(recyclerView != null)
			recyclerView.setVisibility(View.GONE);

		//Check if text view is null when dialog is used.
		if (offlineMessageView != null) {
			offlineMessageView.setVisibility(View.VISIBLE);
			offlineMessageView.setText(offlineMsg);
		}

		//Check if image view is null when dialog is used.
		if(offlineImageView != null)
			offlineImageView.setVisibility(View.VISIBLE);
	}

	public void updateDataSet(List<Hotspot2> hotspots, Location userLocation) {
		if (getActivity() == null || !isAdded())
			return;

		// A null list changes nothing. An empty list still clears the rows and hides the offline
		// views.
		if(hotspots != null) {
			//Check if list view is null when dialog is used.
			if (recyclerView != null)
				recyclerView.setVisibility(View.VISIBLE);

			//Check if Adapter is null when dialog is used.
			if (adapter != null) {
				// The location is set before notifyDataSetChanged, so rebound rows use it.
				adapter.userLocation = userLocation;
				adapter.hotspots.clear();

				if(hotspots.size() > 0) {
					int size = hotspots.size();
					// Caps the number of rows at an integer resource. For example, 40 hotspots
					// with a limit of 25 shows the first 25. addAll copies them out of the subList
					// view.
					int numberOfItems = adapter.context.getResources().getInteger(DimenRes.number_of_list_items);

					if (size > numberOfItems )
						size = numberOfItems;

					adapter.hotspots.addAll(hotspots.subList(0, size));
				}

				adapter.notifyDataSetChanged();
			}

			//Check if Text View is null when dialog is used.
			if(offlineMessageView != null)
				offlineMessageView.setVisibility(View.GONE);

			//Check if image view is null when dialog is used.
			if(offlineImageView != null)
				offlineImageView.setVisibility(View.GONE);
		}
	}

}
