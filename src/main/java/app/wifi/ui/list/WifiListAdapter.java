/*
 * Feeds the Wi-Fi RecyclerView from SDK callbacks. Connection-status, network-list and radio-state
 * callbacks update two sets in networksByState, one for the connected row and one for scanned
 * networks, then call notifyDataSetChanged. Each getItemCount and onBindViewHolder call rebuilds a
 * flat list through buildItems, and getItemViewType maps its fixed positions to holder types. Some
 * statuses open a terms, password or captcha dialog instead, each kind guarded by a flag.
 */
package app.wifi.ui.list;

import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.diagnostics.LogMarker;
import app.captcha.ui.CaptchaView;
import app.account.ui.PasswordDialogFragment;
import app.account.ui.SortingDialogFragment;
import app.wifi.client.android.ui.util.WifiConnectionUtil;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCNetworkList;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.telekom.premiumwifi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiListAdapter
		extends RecyclerView.Adapter
		implements
		LogMarker,
		SMCConnectionManager.ISMCNetworksListener,
		SMCConnectionManager.ISMCConnectionListener,
		SMCConnectionManager.ISMCWifiStateListener {
	/**
	 * Only SCANNED_NETWORK rows get TOP, MIDDLE or BOTTOM; every other row gets NONE.
	 */
	enum RowPosition {TOP, MIDDLE, BOTTOM, NONE}

	/**
	 * Ordinals serve as RecyclerView view types: getItemViewType returns ordinal() and
	 * onCreateViewHolder reads values()[viewType].
	 */
	enum ItemType {
		CONNECT_NETWORK,
		SCANNED_NETWORK,
		SCANNED_NETWORK_HEADER,
		LIST_EMPTY,
		HOTSPOT_FINDER
    }

	private enum ListSection {CONNECTED, SCANNED}

	public interface WifiListHost {}

	public interface WifiListListener {}

	public final AppCompatActivity activity;
	public final SortingDialogFragment.SortHost sortListener;
	public final WifiListListener listener;
	public final PasswordDialogFragment.NetworkActionListener passwordListener;
	/**
	 * Both sets are created in the constructor, then cleared and refilled in place. The connected
	 * set holds at most one entry, because each status change clears it before adding one.
	 */
	public final Map<ListSection, Set<SMCWiFiNetwork>> networksByState = new HashMap<>();
	public final List<SortingDialogFragment.SortOrder> sortOrders = new ArrayList<>();
	/**
	 * Raised while a captcha dialog is open, so further captcha statuses don't open another.
	 */
	public boolean captchaShowing = false;
	/**
	 * Set when status 113 or 114 opens the password dialog. Nothing in this class clears it, so
	 * later statuses open no dialog until it is cleared from outside.
	 */
	public boolean passwordDialogShown = false;
	private boolean tncDialogShowing = false;

	public WifiListAdapter(AppCompatActivity activity, WifiListListener listener, SortingDialogFragment.SortHost sortListener, PasswordDialogFragment.NetworkActionListener passwordListener) {
		this.activity = activity;
		this.sortListener = sortListener;
		this.listener = listener;
		this.passwordListener = passwordListener;

		networksByState.put(ListSection.CONNECTED, new HashSet<>());
		networksByState.put(ListSection.SCANNED, new HashSet<>());

		sortOrders.add(SortingDialogFragment.SortOrder.GCA);
		sortOrders.add(SortingDialogFragment.SortOrder.SIGNAL_STRENGTH);
	}

	/**
	 * Replays the active network's own status so the connected row matches it; anything other than
	 * an SMCWiFiNetwork is ignored.
	 */
	public void addActiveNetwork(SMCNetwork active) {
		if (active instanceof SMCWiFiNetwork) {
			SMCWiFiNetwork activeWifi = (SMCWiFiNetwork) active;
			onConnectionStatusChanged(activeWifi.getConnectionStatus(), 0, activeWifi, 0, 0, null);
		}
	}

	public void captchaWasResolved(SMCWiFiNetwork network) {
		Log.i(WifiListAdapter.class.getCanonicalName(), "Captcha was resolved");
		captchaShowing = false;
	}

	/**
	 * Shows a captcha dialog for the given url.
	 */
	public final void showCaptcha(String url) {
		// Cancel and dismiss both lower the flag again, so however the dialog closes, the next
		// captcha status can show one.
		captchaShowing = true;
		CaptchaView view = new CaptchaView(activity);
		view.initCaptureProcessor(url, this);
		new AlertDialog.Builder(activity)
			.setView(view)
			.setCancelable(true)
			.setOnCancelListener(dialog -> captchaShowing = false)
			.setOnDismissListener(dialog -> captchaShowing = false)
			.create()
			.show();
	}

	@Override
	public int getItemCount() {
		// The list is rebuilt just to count it, so the count follows the current sets. For
		// example, with no scanned networks and Wi-Fi off there are 2 rows.
		return buildItems().size();
	}

	@Override
	public int getItemViewType(int position) {
		// Positions follow buildItems: 0 is the connected row and 1 the hotspot finder. Position 2
		// is the scanned header, or the empty row when nothing is scanned. Positions from 3 on are
		// scanned networks.
		ItemType type;
		if (position == 0)
			type = ItemType.CONNECT_NETWORK;
		else if (position == 1)
			type = ItemType.HOTSPOT_FINDER;
		else if (position == 2)
			type = networksByState.get(ListSection.SCANNED).isEmpty()
				? ItemType.LIST_EMPTY
				: ItemType.SCANNED_NETWORK_HEADER;
		else type = ItemType.SCANNED_NETWORK;

		return type.ordinal();
	}

	@Override
	public synchronized void onConnectionStatusChanged(int connectionStatus, int numOfAttempts, SMCNetwork network, int code, int reason, Object originationInfo) {
		Set<SMCWiFiNetwork> connectedNetworks = networksByState.get(ListSection.CONNECTED);
		NetworkViewHolder.SyntheticNetwork synthetic;
		connectedNetworks.clear();

		if (network instanceof SMCWiFiNetwork) {
			SMCWiFiNetwork wiFiNetwork = (SMCWiFiNetwork) network;

			// Status 100 adds a wifi_connected_not row and 106 or 111 the real network. The
			// connecting group adds wifi_connecting, 107 or 129 wifi_connected_limited with the
			// SSID, and the disconnect group wifi_disconnected. Dialog statuses, 118, 124, 125,
			// 128 and unlisted ones leave the set empty, which buildItems shows as
			// wifi_connected_not.
			switch (connectionStatus) {
				case 100:
					connectedNetworks.remove(wiFiNetwork);
					connectedNetworks.add(new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connected_not), connectionStatus, wiFiNetwork.getUiSignalLevel()));
					break;
				case 106:
				case 111:
					connectedNetworks.add(wiFiNetwork);
					connectedNetworks.remove(new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connecting)));
					break;
				case 126:
					if (!tncDialogShowing) {
						showTncDialog(wiFiNetwork.getTncMessage());
					}
					break;
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 108:
				case 109:
				case 122:
					// Connecting...
					connectedNetworks.add(new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connecting), connectionStatus, wiFiNetwork.getUiSignalLevel()));
					break;
				case 107:
				case 129:
					connectedNetworks.add(new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connected_limited, wiFiNetwork.getSsid()), connectionStatus, wiFiNetwork.getUiSignalLevel()));
					break;
				case 110:
				case 112:
				case 121:
				case 123:
				case 127:
				case 130:
				case 131:
					// We aren't connected to anything
					connectedNetworks.remove(wiFiNetwork);
					connectedNetworks.add(new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_disconnected), connectionStatus, wiFiNetwork.getUiSignalLevel()));
					break;
				case 113:
				case 114:
					if (!passwordDialogShown) {
						passwordDialogShown = true;

						// The last argument is true only for status 114.
						PasswordDialogFragment.newInstance(
								passwordListener,
								wiFiNetwork,
								connectionStatus == 114
							)
							.show(activity.getSupportFragmentManager(), "PasswordDialogFragment");
					}
					break;
				case 115:
				case 116:
				case 117:
				case 119:
				case 120:
					if (!captchaShowing) {
						showCaptcha(wiFiNetwork.getCaptchaUrl());
					}
					break;
				case 118:
				case 124:
				case 125:
				case 128:
					break;
				default:
					synthetic = new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connecting));
					connectedNetworks.remove(synthetic);
					connectedNetworks.remove(wiFiNetwork);
			}

			// Runs for every Wi-Fi status, including those that only opened a dialog, since the
			// connected set was cleared either way.
			notifyDataSetChanged();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		NetworkViewHolder holder;
		ItemType type = ItemType.values()[viewType];
		switch (type) {
			case LIST_EMPTY:
				holder = new NetworkViewHolder.EmptyNetworkViewHolder(
						parent.getContext(),
						LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_network_empty, parent, false),
						type);
				break;
			case SCANNED_NETWORK_HEADER:
				holder = new NetworkViewHolder.CaptionViewHolder(
						activity,
						LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_network_caption, parent, false),
						type,
						sortListener);
				break;
			case HOTSPOT_FINDER:
				holder = new NetworkViewHolder.MapLinkViewHolder(
						activity,
						LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_network_hotspotfinder, parent, false),
						type);
				break;
			case CONNECT_NETWORK:
				holder = new NetworkViewHolder.ConnectedNetworkViewHolder(
						parent.getContext(),
						LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_network_connected, parent, false),
						type,
						listener);
				break;
			case SCANNED_NETWORK:
			// Unknown view types fall through to a scanned row.
			default:
				holder = new NetworkViewHolder.ScannedNetworkViewHolder(
					parent.getContext(),
					LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_network_scanned, parent, false),
					type,
					listener);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NetworkViewHolder viewHolder = (NetworkViewHolder) holder;
		// The index matches getItemViewType because both read buildItems. Position 1 yields null,
		// which reaches only MapLinkViewHolder.
		SMCWiFiNetwork network = buildItems().get(position);

		RowPosition rowType = RowPosition.NONE;
		if (viewHolder.viewType == ItemType.SCANNED_NETWORK) {
			// Scanned rows start at index 3. With three scanned networks the list has 6 items, and
			// rows 3, 4 and 5 get TOP, MIDDLE and BOTTOM. A single scanned network is also last
			// but gets TOP, since that test comes first.
			rowType = position == 3 ? RowPosition.TOP : position == buildItems().size() - 1 ? RowPosition.BOTTOM : RowPosition.MIDDLE;
		}

		viewHolder.bind(
				network,
				rowType);
	}

	@Override
	public synchronized void onNetworksAvailable(SMCNetworkList networkList, int i) {
		if (i == 1
				|| i == 4) {
			SMCNetwork activeNetwork = networkList.getActiveNetwork();
			if (activeNetwork instanceof SMCWiFiNetwork) {
				SMCWiFiNetwork activeWifi = (SMCWiFiNetwork) activeNetwork;
				onConnectionStatusChanged(activeWifi.getConnectionStatus(), 0, activeWifi, 0, 0, null);
			}

			Set<SMCWiFiNetwork> scannedNetworks = networksByState.get(ListSection.SCANNED);
			scannedNetworks.clear();
			scannedNetworks.addAll(networkList.getNetworkList());
			WifiConnectionUtil.scanInProgress = false;

			notifyDataSetChanged();
		}
	}

	/**
	 * Shows the terms and conditions dialog and passes the user's choice to the connection manager.
	 *
	 * @param text Text for dialog.
	 */
	public final void showTncDialog(String text) {
		try {
			SolleVel.checkSdkInitialization();
			SMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
			// The dialog can't be cancelled, so it closes only through accept or decline, whose
			// listeners store the choice with the connection manager.
			new AlertDialog.Builder(activity, R.style.TKomDialogTheme)
				.setMessage(text)
				.setPositiveButton(R.string.accept, new TncAcceptListener(connectionManager))
				.setNegativeButton(R.string.decline, new TncDeclineListener(connectionManager))
				.setCancelable(false)
				.setOnDismissListener(dialog -> tncDialogShowing = false)
				.create()
				.show();
			// If the SDK check throws, no dialog appears and the flag stays false, so the next
			// status 126 tries again.
			tncDialogShowing = true;
		} catch (SMCException e) {
			Log.e(WifiListAdapter.class.getCanonicalName(), "Failed to acquire ConnectionManager", e);
		}
	}

	@Override
	public void onWiFiRadioStateChanged(int status) {
		// Other radio states do nothing, and SDK errors are only printed.
		try {
			if (status == 1) {
				// Radio state 1 empties both sections, then replays status 121, which shows the
				// disconnected row. State 3 replays 106 with the active network. If the active
				// network is not Wi-Fi, nothing is added.
				for (Set<SMCWiFiNetwork> networks : networksByState.values()) {
					networks.clear();
				}
				// The list is emptied and refreshed before the SDK check, so it clears even when
				// that check throws.
				notifyDataSetChanged();
				SolleVel.checkSdkInitialization();
				onConnectionStatusChanged(121, 0, SolleVel.sSMCConnectionManager.getActiveNetwork(), 0, 0, null);
			} else if (status == 3) {
				SolleVel.checkSdkInitialization();
				onConnectionStatusChanged(106, 0, SolleVel.sSMCConnectionManager.getActiveNetwork(), 0, 0, null);
			}
		} catch (SMCException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new list on each call. Scanned networks are sorted by the compound of sortOrders,
	 * GCA then SIGNAL_STRENGTH by default, with a header in front. Without scanned networks there
	 * is one wifi_connected_not row, only while Wi-Fi is enabled. Two scanned networks plus a
	 * connected one give [connected, null, header, s1, s2].
	 */
	public final synchronized List<SMCWiFiNetwork> buildItems() {
		List<SMCWiFiNetwork> items;
		Set<SMCWiFiNetwork> scanned = networksByState.get(ListSection.SCANNED);
		Set<SMCWiFiNetwork> connected = networksByState.get(ListSection.CONNECTED);

		if (!scanned.isEmpty()) {
			items = SortingDialogFragment.SortOrder
				.compound(this.sortOrders)
				.sortedCopy(scanned);
			items.add(0, new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_list_scanned_header)));
		} else {
			items = new ArrayList<>();
			try {
				SolleVel.checkSdkInitialization();
				// If the SDK check throws, the empty row is left out, so only positions 0 and 1
				// exist.
				if (SolleVel.sSMCConnectionManager.getWiFiState() == WifiManager.WIFI_STATE_ENABLED) {
					items.add(new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connected_not)));
				}
			} catch (SMCException e) {
				Log.e(getClass().getCanonicalName(), "Failed to check WiFi state", e);
			}
		}

		if (connected.isEmpty()) {
			items.add(0, new NetworkViewHolder.SyntheticNetwork(activity.getString(R.string.wifi_connected_not)));
		} else {
			items.addAll(0, connected);
		}
		// Placeholder entry for the hotspot finder row at position 1
		items.add(1, null);

		return items;
	}
}
