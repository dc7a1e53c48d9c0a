/*
 * Binds one row of the Wi-Fi list for each holder type. NetworkViewHolder keeps the row's item
 * type and declares bind, which the adapter calls with the row's network and its place in the
 * scanned block. BaseNetworkViewHolder fills in the SSID, security label, signal icon and
 * isIpassNetwork highlighting, then leaves click wiring to setClickListeners in its subclasses.
 * The connected row adds a disconnect or activate button and a connecting animation, while the
 * caption, map-link and empty rows ignore most of the network. SyntheticNetwork fakes a network so
 * status and header rows can travel through the same list as scanned networks.
 */
package app.wifi.ui.list;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import app.account.ui.NetworksFragment;
import app.account.ui.SortingDialogFragment;
import app.wifi.client.android.ui.util.WifiConnectionUtil;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.bramevel.ui.activity.MapsActivity;
import com.telekom.premiumwifi.R;

public abstract class NetworkViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Set once from the adapter's ItemType; onBindViewHolder reads it to decide whether this row
	 * gets a TOP, MIDDLE or BOTTOM position.
	 */
	public final WifiListAdapter.ItemType viewType;

	public NetworkViewHolder(View itemView, WifiListAdapter.ItemType type) {
		super(itemView);
		this.viewType = type;
	}

	/**
	 * Called on every bind with position NONE for all rows except SCANNED_NETWORK rows; network
	 * may be a SyntheticNetwork, or null for the hotspot finder row.
	 */
	public abstract void bind(
			SMCWiFiNetwork network,
			WifiListAdapter.RowPosition position);

	/*
	  Base holder for rows that show a single network with ssid, description and icons.
	 */
	public static abstract class BaseNetworkViewHolder extends NetworkViewHolder {
		public final TextView ssidText, descriptionText;
		public final AppCompatImageView gcaIcon, signalIcon;
		public final Context context;
		public final WifiListAdapter.WifiListListener listener;

		/**
		 * Views are looked up once here, so later binds only set their contents.
		 */
		public BaseNetworkViewHolder(Context context, View v, WifiListAdapter.ItemType type, WifiListAdapter.WifiListListener listener) {
			super(v, type);

			this.context = context;
			this.listener = listener;
			ssidText = (TextView) v.findViewById(R.id.ssid);
			descriptionText = (TextView) v.findViewById(R.id.description);
			gcaIcon = (AppCompatImageView) v.findViewById(R.id.gca_protect_icon);
			signalIcon = (AppCompatImageView) v.findViewById(R.id.signal_strength);
		}

		@Override
		public void bind(SMCWiFiNetwork network, WifiListAdapter.RowPosition position) {
			boolean isIpass = network.isIpassNetwork();

			// NONE has no case, so the background set by the layout or by an earlier bind stays as
			// it is.
			switch (position) {
				case TOP:
					itemView.setBackgroundResource(R.drawable.shp_background_rounded_top);
					break;
				case MIDDLE:
					itemView.setBackgroundResource(R.drawable.shp_background_rounded_middle);
					break;
				case BOTTOM:
					itemView.setBackgroundResource(R.drawable.shp_background_rounded_bottom);
					break;
			}

			// Security strings are first mapped to 0 to 5, then to three labels: WEP or WPA give
			// wifi_concealed; EAP, WPA2 or IEEE8021X give wifi_encrypted; OPEN or any unknown
			// string, where sec stays -1, give wifi_open.
			int sec = -1;
			switch (network.getSecurity()) {
				case "WEP":
					sec = 0;
					break;
				case "WPA":
					sec = 1;
					break;
				case "EAP":
					sec = 2;
					break;
				case "WPA2":
					sec = 3;
					break;
				case "IEEE8021X":
					sec = 4;
					break;
				case "OPEN":
					sec = 5;
					break;
			}

			switch (sec) {
				case 0:
				case 1:
					descriptionText.setText(R.string.wifi_concealed);
					break;
				case 2:
				case 3:
				case 4:
					descriptionText.setText(R.string.wifi_encrypted);
					break;
				default:
					descriptionText.setText(R.string.wifi_open);
			}

			updateSignalIcon(network);

			ssidText.setText(network.getSsid());
			ssidText.setSelected(isIpass);
			gcaIcon.setSelected(isIpass);
			gcaIcon.setVisibility(isIpass ? View.VISIBLE : View.GONE);
			descriptionText.setSelected(isIpass);

			// This must run after the security label is set. For isIpassNetwork networks it
			// overwrites the description with wifi_gca_protected and tints the signal icon with
			// the highlight color. Other rows tint the icon with the description's default text
			// color.
			int textColor;
			if (isIpass) {
				textColor = ContextCompat.getColor(context, R.color.textColorHighlight);
				descriptionText.setText(R.string.wifi_gca_protected);
			} else {
				textColor = descriptionText.getTextColors().getDefaultColor();
			}

			signalIcon.setColorFilter(textColor);

			// Click wiring comes last and is left to subclasses, so each row type decides what a
			// click does.
			setClickListeners(network);
		}

		public abstract void setClickListeners(SMCWiFiNetwork network);

		/**
		 * Levels 3 down to 0 pick wifi_3 down to wifi_0. Any other level keeps the image already
		 * set, which on a recycled row belongs to the network shown before.
		 */
		public void updateSignalIcon(SMCWiFiNetwork network) {
			switch (network.getUiSignalLevel()) {
				case 3:
					signalIcon.setImageResource(R.drawable.wifi_3);
					break;
				case 2:
					signalIcon.setImageResource(R.drawable.wifi_2);
					break;
				case 1:
					signalIcon.setImageResource(R.drawable.wifi_1);
					break;
				case 0:
					signalIcon.setImageResource(R.drawable.wifi_0);
					break;
			}
		}
	}

	/**
	 * Row at adapter position 0. Its network is the connected section's entry, or a
	 * SyntheticNetwork whose SSID is a status text.
	 */
	static final class ConnectedNetworkViewHolder extends BaseNetworkViewHolder {
		public final Button disconnectButton;
		/**
		 * Kept across binds so a running connecting animation is reattached rather than restarted
		 * when the row is bound again.
		 */
		public AnimationDrawable animation;

		public ConnectedNetworkViewHolder(Context context, View v, WifiListAdapter.ItemType type, WifiListAdapter.WifiListListener listener) {
			super(context, v, type, listener);
			disconnectButton = (Button) v.findViewById(R.id.disconnect);
		}

		@Override
		public void bind(SMCWiFiNetwork network, WifiListAdapter.RowPosition position) {
			boolean isIpass = network.isIpassNetwork();
			boolean connected = false;
			boolean connecting = false;
			boolean wifiActivated = false;

			switch (position) {
				case TOP:
					itemView.setBackgroundResource(R.drawable.shp_background_rounded_top);
					break;
				case MIDDLE:
					itemView.setBackgroundResource(R.drawable.shp_background_rounded_middle);
					break;
				case BOTTOM:
					itemView.setBackgroundResource(R.drawable.shp_background_rounded_bottom);
					break;
			}

			switch (network.getSecurity()) {
				case "WEP":
					descriptionText.setText(R.string.wifi_concealed);
					break;
				case "WPA":
					descriptionText.setText(R.string.wifi_concealed);
					break;
				case "EAP":
					descriptionText.setText(R.string.wifi_encrypted);
					break;
				case "WPA2":
					descriptionText.setText(R.string.wifi_encrypted);
					break;
				case "IEEE8021X":
					descriptionText.setText(R.string.wifi_encrypted);
					break;
				case "OPEN":
				default:
					descriptionText.setText(R.string.wifi_open);
					break;
			}

			updateSignalIcon(network);

			ssidText.setText(network.getSsid());

			ssidText.setSelected(isIpass);
			gcaIcon.setSelected(isIpass);
			gcaIcon.setVisibility(isIpass ? View.VISIBLE : View.GONE);
			descriptionText.setSelected(isIpass);

			int textColor;
			if (isIpass) {
				textColor = ContextCompat.getColor(context, R.color.textColorHighlight);
				descriptionText.setText(R.string.wifi_gca_protected);
			} else {
				textColor = descriptionText.getTextColors().getDefaultColor();
			}

			signalIcon.setColorFilter(textColor);
			setClickListeners(network);
			// Status is read after the listener is set; the click handler reads it again when
			// pressed, so the action follows the state at click time.
			connected = WifiConnectionUtil.isConnected(network.getConnectionStatus());
			connecting = WifiConnectionUtil.isConnecting(network);
			// Wi-Fi counts as on only when the SDK reports WIFI_STATE_ENABLED. If the SDK check
			// throws, wifiActivated falls back to connected, so an unconnected row then shows the
			// activate button.
			try {
				SolleVel.checkSdkInitialization();
				wifiActivated = SolleVel.sSMCConnectionManager.getWiFiState() == WifiManager.WIFI_STATE_ENABLED;
			} catch (SMCException e) {
				Log.e(ConnectedNetworkViewHolder.class.getCanonicalName(), "Failed to check WiFi state", e);
				wifiActivated = connected;
			}

			// Button states: connected shows disconnect; not connected with Wi-Fi on hides the
			// button; not connected with Wi-Fi off shows activate Wi-Fi.
			if (connected) {
				disconnectButton.setVisibility(View.VISIBLE);
				disconnectButton.setText(context.getString(R.string.wifi_list_action_disconnect));
			} else {
				if (wifiActivated) {
					disconnectButton.setVisibility(View.GONE);
				} else {
					disconnectButton.setVisibility(View.VISIBLE);
					disconnectButton.setText(context.getString(R.string.wifi_list_action_activate_wifi));
				}
			}
			signalIcon.setEnabled(connected);
			ssidText.setEnabled(connected);

			disconnectButton.setSelected(network.isIpassNetwork());

			// While connecting, a new anim_connecting drawable is started only if none is running;
			// otherwise the running one is put back, so repeated binds don't restart it. Otherwise
			// any animation is stopped and the level icon replaces it.
			if (connecting) {
				if (animation == null || !animation.isRunning()) {
					signalIcon.setImageResource(R.drawable.anim_connecting);
					// The cast relies on anim_connecting being an animation-list drawable.
					animation = (AnimationDrawable) signalIcon.getDrawable();
					animation.start();
				} else {
					signalIcon.setImageDrawable(animation);
				}
			} else {
				if (animation != null) {
					animation.stop();
				}

				updateSignalIcon(network);
			}
		}

		@Override
		public void setClickListeners(SMCWiFiNetwork network) {
			if (listener != null) {
				disconnectButton.setOnClickListener(view -> {
					if (WifiConnectionUtil.isConnected(network.getConnectionStatus())) {
						((NetworksFragment) this.listener).onNetworkDisconnect(network);
					} else {
						((NetworksFragment) this.listener).onActivateWiFi();
					}
				});
			}
		}
	}

	/**
	 * A tap on the row passes the network from this bind to NetworksFragment.onNetworkClicked;
	 * each rebind replaces the listener with one for the new network.
	 */
	static final class ScannedNetworkViewHolder extends BaseNetworkViewHolder {
		public ScannedNetworkViewHolder(Context context, View v, WifiListAdapter.ItemType type, WifiListAdapter.WifiListListener listener) {
			super(context, v, type, listener);
		}

		@Override
		public void setClickListeners(SMCWiFiNetwork network) {
			if (listener != null) {
				itemView.setOnClickListener(view -> ((NetworksFragment) listener).onNetworkClicked(network));
			}
		}
	}

	/**
	 * Hotspot finder row at adapter position 1. It receives a null network, ignores it, and only
	 * wires the caption to start MapsActivity.
	 */
	static final class MapLinkViewHolder extends NetworkViewHolder {
		public final View captionView;
		public final FragmentActivity host;

		public MapLinkViewHolder(FragmentActivity host, View v, WifiListAdapter.ItemType type) {
			super(v, type);

			captionView = v.findViewById(R.id.caption);
			this.host = host;
		}

		@Override
		public void bind(SMCWiFiNetwork network, WifiListAdapter.RowPosition position) {
			captionView.setOnClickListener(view -> {
				Intent intent = new Intent(host, MapsActivity.class);
				host.startActivity(intent);
			});
		}
	}

	/**
	 * Header row above the scanned networks. Its text is the SSID of the header SyntheticNetwork
	 * that the adapter builds from wifi_list_scanned_header.
	 */
	public static final class CaptionViewHolder extends NetworkViewHolder {
		public final TextView captionText;
		public final AppCompatImageView sortIcon;
		public final SortingDialogFragment.SortHost sortListener;
		public final FragmentActivity fragmentHost;

		public CaptionViewHolder(FragmentActivity fragmentHost, View v, WifiListAdapter.ItemType type, SortingDialogFragment.SortHost sortListener) {
			super(v, type);

			this.fragmentHost = fragmentHost;
			this.sortListener = sortListener;

			captionText = (TextView) v.findViewById(R.id.caption);

			sortIcon = (AppCompatImageView) v.findViewById(R.id.sorting);
		}

		@Override
		public void bind(SMCWiFiNetwork network, WifiListAdapter.RowPosition position) {
			captionText.setText(network.getSsid());

			// Each tap creates a new SortingDialogFragment and gives it sortListener as host
			// before showing it under the tag "dialog".
			sortIcon.setOnClickListener(view -> {
				SortingDialogFragment dialog = new SortingDialogFragment();
				dialog.host = this.sortListener;
				dialog.show(fragmentHost.getSupportFragmentManager(), "dialog");
			});
		}
	}

	/**
	 * Shown at position 2 when no networks are scanned. Bind does nothing, so the row shows only
	 * its layout and needs no listener.
	 */
	static final class EmptyNetworkViewHolder extends BaseNetworkViewHolder {
		public EmptyNetworkViewHolder(Context context, View v, WifiListAdapter.ItemType type) {
			super(context, v, type, null);
		}

		@Override
		public void bind(SMCWiFiNetwork network, WifiListAdapter.RowPosition position) {
			/* No Op */
		}

		@Override
		public void setClickListeners(SMCWiFiNetwork network) {
			/* Do Nothing */
		}
	}

	/*
	  Placeholder network used for caption and status rows.
	 */
	static final class SyntheticNetwork extends SMCWiFiNetwork {
		/**
		 * Values returned by the overridden getters. Status rows carry the real network's status
		 * and signal level, so the connected row can show both.
		 */
		public final String ssid;
		public final int connectionStatus;
		public final int signalLevel;

		/**
		 * Used for header and placeholder rows; status and signal level are both 0.
		 */
		public SyntheticNetwork(String ssid) {
			this.ssid = ssid;
			this.connectionStatus = 0;
			this.signalLevel = 0;
		}

		public SyntheticNetwork(String ssid, int connectionStatus, int signalLevel) {
			this.ssid = ssid;
			this.connectionStatus = connectionStatus;
			this.signalLevel = signalLevel;
		}

		@Override
		public int getConnectionStatus() {
			return connectionStatus;
		}

		@Override
		public String getSsid() {
			return ssid;
		}

		@Override
		public int getUiSignalLevel() {
			return signalLevel;
		}

		/**
		 * The hash comes from ssid alone, so ssid must not be null when the network goes into a
		 * hashed set.
		 */
		@Override
		public int hashCode() {
			return ssid.hashCode();
		}
	}
}
