/*
 * Binds a list of Hotspot2 entries to list_item rows, showing name, address, venue icon and, when
 * a user location is known, a distance. Callers fill the public hotspots list and userLocation
 * directly and then notify the adapter. A row tap passes that row's hotspot to listener.
 */
package e.i.e.list;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.hotspot.Hotspot2;
import com.telekom.premiumwifi.R;
import app.res.StringRes;
import app.location.MapUtils;
import shared.common.util.icons.VenueIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.HotspotViewHolder> {

	/**
	 * Callers replace its contents in place, and getItemCount and binding read it directly, so
	 * each change needs a following notify call.
	 */
	public List<Hotspot2> hotspots = new ArrayList<>();
	public Context context;
	public ShowLocationListener listener;
	public Location userLocation;

	public HotspotAdapter(Context context) {
		this.context = context;
	}

	@Override
	public HotspotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item, parent, false);
		return new HotspotViewHolder(view);
	}

	@Override
	public void onBindViewHolder(HotspotViewHolder holder, int position) {
		Hotspot2 hotspot = hotspots.get(position);
		// Kept on the holder so onClick reports the hotspot most recently bound to this recycled
		// row.
		holder.hotspot = hotspot;
		holder.nameText.setText(hotspot.siteName);

		String addressStr = hotspot.siteAddress;
		String siteType = hotspot.siteType;
		// Community sites get their address wrapped in the ls_near_text format string, formatted
		// with Locale.US instead of the device locale.
		if(siteType.equalsIgnoreCase("community")) {
			String strFormat = context.getString(StringRes.ls_near_text);
			addressStr = String.format(Locale.US, strFormat, hotspot.siteAddress);
		}

		holder.addressText.setText(addressStr);
		holder.iconView.setImageResource(VenueIcons.getIconResource(holder.hotspot.siteType));
		// Distance is only set when a user location is known; otherwise distanceText keeps
		// whatever text it last held.
		if (userLocation != null) {
			Location location = new Location("");
			location.setLatitude(hotspot.latitude);
			location.setLongitude(hotspot.longitude);
			// distanceTo returns metres, and the factor turns them into miles, e.g. 1609 m *
			// 0.000621371 ≈ 1.0 mile.
			double distInMiles = userLocation.distanceTo(location) * 0.000621371;
			// MapUtils keeps the context it formats with
			MapUtils.context = context;
			// The flag is true whenever the application's configured locale is anything other than
			// Locale.US.
			holder.distanceText.setText(MapUtils.getDistanceString(distInMiles, !context.getApplicationContext().getResources().getConfiguration().locale.equals(Locale.US)));
		}
	}

	@Override
	public int getItemCount() {
		return hotspots.size();
	}

	class HotspotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public Hotspot2 hotspot;
		public TextView nameText;
		public TextView addressText;
		public TextView distanceText;
		public ImageView iconView;

		public HotspotViewHolder(View itemView) {
			super(itemView);
			nameText = itemView.findViewById(R.id.text1);
			addressText = itemView.findViewById(R.id.text2);
			distanceText = itemView.findViewById(R.id.text3);
			iconView = itemView.findViewById(R.id.item_icon);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Reports the hotspot stored by onBindViewHolder for this row.
			listener.onShowLocationInformation(hotspot);
		}
	}

	public interface ShowLocationListener {
		void onShowLocationInformation(Hotspot2 hotspot);
	}
}
