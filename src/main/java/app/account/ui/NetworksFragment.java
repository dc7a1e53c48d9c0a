/*
 * Shows the WiFi network list with a VPN row and an auto-connect row, and drives both through the
 * connection manager held by SolleVel once checkSdkInitialization passes. The nested
 * VpnStatusListener gets SDK connection events and VpnStatus state changes, keeps the last VPN
 * status, redraws the VPN row, and starts or stops the VPN as the connection changes. The adapter
 * is registered for network events in registerListeners, which runs from onStart only once
 * fine-location permission is held, and it is unregistered in onStop. The VPN listener lives from
 * onCreateView to onDestroyView, and the WiFi receiver lives from onAttach to onDetach.
 */
package app.account.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.captcha.ui.PersistentSnackbar;
import app.diagnostics.PermissionType;
import app.diagnostics.PrefKey;
import app.vpn.VpnHelper;
import app.wifi.client.android.ui.util.WifiConnectionUtil;
import app.wifi.ui.list.WifiListAdapter;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.common.base.Preconditions;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.connection.ISMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.telekom.premiumwifi.R;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment showing available networks together with the VPN and auto-connect state.
 */
public class NetworksFragment extends Fragment implements WifiListAdapter.WifiListListener,
        SortingDialogFragment.SortHost, WifiListAdapter.WifiListHost,
        PasswordDialogFragment.NetworkActionListener {
    /**
     * Created in onCreateView and null before that, which is why toggleVpn checks it before asking
     * for the VPN state.
     */
    public VpnStatusListener vpnStatus;

    /**
     * Created in onCreateView only when a host activity is present; while registered it receives
     * the SDK's network, connection and WiFi-state callbacks.
     */
    public WifiListAdapter networkAdapter;
    /**
     * Gets WifiManager.WIFI_STATE_CHANGED_ACTION broadcasts; it is registered on the activity in
     * onAttach and unregistered in onDetach.
     */
    public BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);

    /**
     * Ensures that the location provider is activated.
     */
    public static void activateLocationProvider(Activity activity) {
        // A failed settings check goes to this listener, which prompts the user only when the
        // failure is resolvable; a passing check does nothing.
        LocationResolutionListener resolutionListener = new LocationResolutionListener(activity, null);
        LocationRequest locationRequest = new LocationRequest();
        // Only low-power accuracy is asked for, and the settings request built below does not
        // require Bluetooth LE.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        ArrayList<LocationRequest> requests = new ArrayList<>();
        requests.add(locationRequest);
        LocationServices.getSettingsClient(activity).checkLocationSettings(
                new LocationSettingsRequest.Builder().addAllLocationRequests(requests).setAlwaysShow(false).setNeedBle(false).build())
                .addOnFailureListener(resolutionListener);
    }

    /**
     * Flips the VPN. VpnService.prepare returns null once the user has consented: a connected or
     * connecting VPN is then stopped and marked as manually disabled, otherwise it is started and
     * the flag is cleared. Without consent, the system dialog is launched with request code 4337,
     * and onActivityResult starts the VPN when that dialog returns RESULT_OK.
     */
    public final void toggleVpn() {
        Intent intent = VpnService.prepare(getContext());
        if (intent == null) {
            // isVpnConnected also counts the connecting and start states, so a tap while the
            // connection is being set up stops the VPN.
            if (getContext() != null && vpnStatus != null && vpnStatus.isVpnConnected()) {
                PrefKey.VPN_MANUAL_DISABLED.setValue(getContext(), true);
                VpnHelper.stopVpn(getContext());
            } else {
                PrefKey.VPN_MANUAL_DISABLED.setValue(getContext(), false);
                VpnHelper.startVpn(getContext());
            }
        } else {
            // User may need to confirm that network traffic is passed to the VPN service
            startActivityForResult(intent, 4337);
        }
    }

    /**
     * Inverts the SDK's auto-connect setting and shows the result in the row, the list and a
     * snackbar. The row is made unclickable first, and the finally block restores its listener and
     * clickability 750 ms later, even after an SMCException, so rapid taps cannot queue several
     * toggles.
     */
    public final void toggleAutoConnect(View view) {
        // When the restored listener calls this, view is the autoconnect row itself, and
        // findViewById returns that same view because a view matches its own id.
        View autoconnect = view.findViewById(R.id.autoconnect);
        autoconnect.setOnClickListener(null);
        autoconnect.setClickable(false);
        try {
            SolleVel.checkSdkInitialization();
            ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
            boolean isEnabled = !connectionManager.isAutoConnectEnabled();
            // The row and snackbar change only when the SDK reports that the setting changed; the
            // list is refreshed in either case.
            boolean changed = connectionManager.enableAutoConnect(isEnabled);
            networkAdapter.notifyDataSetChanged();
            if (getActivity() != null && changed) {
                updateAutoConnectView(autoconnect, isEnabled);
                Spanned autoConnectMsg = Html.fromHtml(getString(
                        isEnabled ? R.string.msg_autoconnect_on : R.string.msg_autoconnect_off));
                new PersistentSnackbar(getActivity(), autoConnectMsg, 0).show();
            }
        } catch (SMCException e) {
            Log.e(getClass().getCanonicalName(), "Failed to toggle auto-connect", e);
        } finally {
            // A new Handler binds to the Looper of the calling thread, which is the UI thread that
            // handled the click.
            new Handler().postDelayed(() -> {
                autoconnect.setOnClickListener((v) -> {
                    toggleAutoConnect(autoconnect);
                });
                autoconnect.setClickable(true);
            }, 750);
        }
    }

    /**
     * Switches the WiFi radio on through the SDK; a failure, including an uninitialised SDK, is
     * only logged.
     */
    public void onActivateWiFi() {
        try {
            SolleVel.checkSdkInitialization();
            SolleVel.sSMCConnectionManager.enableWiFi(true);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to activate WiFi", e);
        }
    }

    /**
     * Called when the password dialog is cancelled: it clears the adapter's passwordDialogShown
     * flag and disconnects from the network that was being joined.
     */
    public void onConnectionAbort(SMCWiFiNetwork network) {
        networkAdapter.passwordDialogShown = false;
        try {
            SolleVel.checkSdkInitialization();
            SolleVel.sSMCConnectionManager.disconnect(network);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to disconnect from " + network, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_networks, container, false);
        ViewGroup vpnContainer = view.findViewById(R.id.vpn);
        View autoconnect = view.findViewById(R.id.autoconnect);

        // The constructor ignores the updater argument.
        vpnStatus = new VpnStatusListener(getActivity(), vpnContainer, null);
        vpnContainer.setOnClickListener((v) -> {
            toggleVpn();
        });
        autoconnect.setOnClickListener((v) -> {
            toggleAutoConnect(autoconnect);
        });

        // With the SDK ready, the VPN and auto-connect rows are drawn from the current state
        // before vpnStatus is registered for later changes; if the SDK check throws, the rows keep
        // their layout defaults and no VPN listener is registered.
        try {
            SolleVel.checkSdkInitialization();
            ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
            boolean autoconnectEnabled = connectionManager.isAutoConnectEnabled();
            vpnStatus.updateVpnView(connectionManager.getActiveNetwork());
            updateAutoConnectView(autoconnect, autoconnectEnabled);
            connectionManager.registerConnectionStatusListener(vpnStatus);
            VpnStatus.addStateListener(vpnStatus);

            // Establish the VPN if it is not running but required for the active network
            if (!vpnStatus.isVpnConnected() && VpnHelper.isVpnRequired(getContext(), connectionManager.getActiveNetwork())) {
                toggleVpn();
            }
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to get connection manager", e);
        }

        // Without a host activity the list gets no adapter and networkAdapter stays null.
        AppCompatActivity _host = (AppCompatActivity) getActivity();
        if (_host != null) {
            RecyclerView networksView = view.findViewById(R.id.list);
            networksView.setNestedScrollingEnabled(false);
            networksView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // The fragment is passed for each of the adapter's three callback parameters.
            networkAdapter = new WifiListAdapter(_host, this, this, this);
            networksView.setAdapter(networkAdapter);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView.
        super.onDestroyView();
        // Removes vpnStatus from both sources it was added to in onCreateView; the VpnStatus
        // removal runs even if the SDK check below fails.
        VpnStatus.removeStateListener(vpnStatus);
        try {
            SolleVel.checkSdkInitialization();
            SolleVel.sSMCConnectionManager.removeConnectionListener(vpnStatus);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to unregister VPN listener", e);
        }
    }

    @Override
    public void onStop() {
        // Pairs with registerListeners, which runs again from onStart.
        super.onStop();
        // Drops all three adapter registrations made in registerListeners, so the stopped fragment
        // gets no network callbacks.
        try {
            SolleVel.checkSdkInitialization();
            ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
            connectionManager.removeNetworksListener(networkAdapter);
            connectionManager.removeConnectionListener(networkAdapter);
            connectionManager.removeWifiStateListener(networkAdapter);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to unregister network listeners", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registerReceiver call made in onAttach.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * Starts connecting to the tapped network, scrolls the enclosing NestedScrollView to the top
     * and redraws the rows.
     */
    public void onNetworkClicked(SMCWiFiNetwork network) {
        try {
            SolleVel.checkSdkInitialization();
            SolleVel.sSMCConnectionManager.connect(network);

            if (getView() != null) {
                // The grandparent is the enclosing scroll view, see onStart()
                NestedScrollView scrollView = (NestedScrollView) getView().getParent().getParent();
                scrollView.scrollTo(0, 0);
            }
            networkAdapter.notifyDataSetChanged();
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to connect to network", e);
        }
    }

    /**
     * Handles a user disconnect by turning auto-connect off, disconnecting the network and
     * switching the WiFi radio off, in that order, all through the SDK.
     */
    public void onNetworkDisconnect(SMCWiFiNetwork network) {
        try {
            SolleVel.checkSdkInitialization();
            ISMCConnectionManager _connectionManager = SolleVel.sSMCConnectionManager;
            _connectionManager.enableAutoConnect(false);
            _connectionManager.disconnect(network);
            _connectionManager.enableWiFi(false);
            // Update the list to the disconnected state after a short delay
            new Handler().postDelayed(() -> {
                // After the 500 ms delay, the adapter is fed a connection-status event with status
                // 112 for this network and a disabled radio state, as if the SDK had reported
                // them, and then it is redrawn.
                networkAdapter.onConnectionStatusChanged(112,
                        0, network, 0, 0, null);
                networkAdapter.onWiFiRadioStateChanged(WifiManager.WIFI_STATE_DISABLED);
                networkAdapter.notifyDataSetChanged();
            }, 500);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to disconnect network", e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the PermissionType ordinal used by requestLocationPermission. Codes
        // of zero or below, or codes equal to or above the number of values, map to UNKNOWN; with
        // five values, for example, codes 1 to 4 map directly and 5 maps to UNKNOWN.
        PermissionType permissionType = requestCode > 0 && requestCode < PermissionType.values().length
                ?  PermissionType.values()[requestCode] : PermissionType.UNKNOWN;
        // Only a granted fine-location result registers the network listeners. A denial or any
        // other code shows the rationale, whose positive button asks for the permission again and
        // whose negative button just dismisses it.
        if (permissionType == PermissionType.ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            registerListeners();
        } else {
            // re-ask for the permission
            if (getActivity() != null) {
                VpnHelper.showPermissionRationale(getActivity(),
                        (dialog, w) -> requestLocationPermission(),
                        (dialog, w) -> dialog.dismiss());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fails fast with IllegalStateException unless the view exists and sits two levels inside
        // a NestedScrollView, because onNetworkClicked casts that grandparent in order to scroll
        // it.
        Preconditions.checkState(getView() != null);
        Preconditions.checkState(getView().getParent().getParent() instanceof NestedScrollView,
                "Grandparent must be a scroll view, cf. onNetworkClicked()");

        // Location settings are checked on every start; requestLocationPermission then registers
        // the listeners either at once or, after the permission dialog, through
        // onRequestPermissionsResult.
        activateLocationProvider(getActivity());
        requestLocationPermission();
    }

    /**
     * Handles the password dialog's OK button: it stores the key on the network, pushes it to the
     * SDK and connects. When connect returns false or throws, and a fragment manager is available,
     * a new dialog for the same network opens with the wrong-password error; otherwise the list is
     * redrawn.
     */
    public void onWiFiPasswordProvided(SMCWiFiNetwork network, String password) {
        networkAdapter.passwordDialogShown = false;
        network.setWifiKey(password);
        boolean connectionEstablished = false;
        try {
            SolleVel.checkSdkInitialization();
            ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
            connectionManager.updateNetworkKey(network);
            connectionEstablished = connectionManager.connect(network);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to connect to protected network " + network, e);
        }
        if (getFragmentManager() != null && !connectionEstablished) {
            PasswordDialogFragment
                    .newInstance(this, network, true)
                    .show(getFragmentManager(), "PasswordDialogFragment");
        } else {
            networkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs each time onStart finds the permission granted, so it pairs with onStop rather than
     * with onDestroyView. The delayed NetworkStateUpdater is given the fragment and the connection
     * manager.
     */
    public final void registerListeners() {
        try {
            SolleVel.checkSdkInitialization();
            ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
            connectionManager.registerNetworksListener(networkAdapter);
            connectionManager.registerConnectionStatusListener(networkAdapter);
            connectionManager.registerWifiStateListener(networkAdapter);

            // Initial update after a short delay
            new Handler().postDelayed(new NetworkStateUpdater(this, connectionManager), 500);
        } catch (SMCException e) {
            Log.e(NetworksFragment.class.getCanonicalName(), "Failed to register network listeners", e);
        }
    }

    /**
     * Both branches make the same request, using the ACCESS_FINE_LOCATION ordinal as request code
     * so that onRequestPermissionsResult can recognise it. If the permission is already granted,
     * or there is no activity, the listeners are registered straight away.
     */
    public final void requestLocationPermission() {
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        PermissionType.ACCESS_FINE_LOCATION.ordinal());
            } else {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        PermissionType.ACCESS_FINE_LOCATION.ordinal());
            }
        } else {
            registerListeners();
        }
    }

    /**
     * Updates the auto-connect view to reflect the current state of the property.
     *
     * @param view A reference to the auto connect view.
     * @param enabled The new state of the property.
     */
    public final void updateAutoConnectView(View view, boolean enabled) {
        // The accessibility text names the action a tap would take, so an enabled setting
        // announces disable, while the visible label names the current state.
        String accessibilityText = getString(enabled ?
                R.string.accessibility_autoconnect_disable :
                R.string.accessibility_autoconnect_enable);
        AppCompatImageView icon = view.findViewById(R.id.autoconnect_icon);
        TextView text = view.findViewById(R.id.autoconnect_text);
        text.setText(enabled ?
                R.string.autoconnect_state_on :
                R.string.autoconnect_state_off);
        // The text tracks the setting through both its enabled and selected flags, while the icon
        // tracks it only through enabled.
        text.setEnabled(enabled);
        text.setSelected(enabled);
        icon.setEnabled(enabled);
        view.setContentDescription(accessibilityText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4337 is the code toggleVpn uses for the VPN consent dialog; any other request or result
        // is ignored.
        if (requestCode == 4337 && resultCode == Activity.RESULT_OK && getContext() != null) {
            VpnHelper.startVpn(getContext());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            // Listens only for WIFI_STATE_CHANGED_ACTION, and registers on the activity, so
            // onDetach has to undo it.
            getActivity().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Tracks the VPN connection status and reacts to SDK connection events, keeping the VPN row in
     * container in step with both. One instance serves both event sources, so status is written in
     * updateState and read by the other methods.
     */
    private static final class VpnStatusListener implements SMCConnectionManager.ISMCConnectionListener,
            VpnStatus.StateListener {
        public final Activity activity;
        public final ViewGroup container;

        /**
         * Stays UNKNOWN_LEVEL until the first VpnStatus update arrives, so isVpnConnected starts
         * out false.
         */
        public ConnectionStatus status = ConnectionStatus.UNKNOWN_LEVEL; // VPN state

        public VpnStatusListener(Activity activity, ViewGroup container, NetworkStateUpdater updater) {
            this.activity = activity;
            this.container = container;
        }

        /**
         * Counts the VPN as connected while it is fully connected, while it is connecting with or
         * without a server reply, and in the start state.
         */
        public final boolean isVpnConnected() {
            return Arrays.asList(ConnectionStatus.LEVEL_CONNECTED,
                    ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                    ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                    ConnectionStatus.LEVEL_START).contains(status);
        }

        @Override
        public void onConnectionStatusChanged(int connectionStatus, int reason, SMCNetwork network,
                int errorcode, int reason2, Object data) {
            Log.i("Connecition", "#####State: " + connectionStatus);
            // The row is redrawn before any VPN action, using the network from the event.
            updateVpnView(network);

            // On an established connection, start the VPN if it is not running and required;
            // otherwise stop a running VPN
            boolean establishVpn = connectionStatus == 111 ||
                    connectionStatus == 102;
            // True when the VPN is none of connected, connecting, starting or waiting for user
            // input. Waiting for input is in this set but not in isVpnConnected, so in that state
            // neither branch below acts.
            boolean stopVpnOnAccessPoint =
                    (!Arrays.asList(ConnectionStatus.LEVEL_CONNECTED,
                    ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT,
                            ConnectionStatus.LEVEL_START).contains(status));
            // For example, event 111 while status is still UNKNOWN_LEVEL starts the VPN if
            // VpnHelper says the network requires it.
            if (establishVpn && stopVpnOnAccessPoint && VpnHelper.isVpnRequired(activity, network)) {
                VpnHelper.startVpn(activity);
            } else if (isVpnConnected()) {
                VpnHelper.stopVpn(activity);
            }
        }

        /**
         * Draws the VPN row. The VPN counts as available only on a connected WiFi network that
         * VpnHelper does not exclude, and as active only when status is LEVEL_CONNECTED; the
         * container's enabled flag follows availability and its selected flag follows activity.
         */
        public final void updateVpnView(SMCNetwork network) {
            boolean vpnAvailable = network instanceof SMCWiFiNetwork &&
                    WifiConnectionUtil.isConnected(((SMCWiFiNetwork) network).getConnectionStatus()) &&
                    !VpnHelper.isVpnExcluded(activity, network);
            boolean vpnActive = status == ConnectionStatus.LEVEL_CONNECTED;
            ImageView icon = container.findViewById(R.id.vpn_icon);
            TextView text = container.findViewById(R.id.vpn_text);
            // The accessibility text tells what a tap would do, or that the VPN is unavailable.
            String accessibilityText = activity.getString(vpnAvailable ?
                    (vpnActive ? R.string.accessibility_vpn_disable : R.string.accessibility_vpn_enable) :
                    R.string.accessibility_vpn_unavailable);
            icon.setEnabled(vpnActive);
            text.setEnabled(vpnActive);
            int vpnStateStringId;
            if (!vpnAvailable) {
                vpnStateStringId = R.string.vpn_state_unavailable;
            } else {
                // Labels are chosen by the ordinal of status, so they follow the declaration order
                // of ConnectionStatus; ordinals 2 and 3 share the connecting label, and any
                // ordinal above 7 gets the unknown label.
                switch (status.ordinal()) {
                    case 0:
                        vpnStateStringId = R.string.vpn_state_connected;
                        break;
                    case 1:
                        vpnStateStringId = R.string.vpn_state_disconnected;
                        break;
                    case 2:
                    case 3:
                        vpnStateStringId = R.string.vpn_state_connecting;
                        break;
                    case 4:
                        vpnStateStringId = R.string.vpn_state_nonetwork;
                        break;
                    case 5:
                        vpnStateStringId = R.string.vpn_state_notconnected;
                        break;
                    case 6:
                        vpnStateStringId = R.string.vpn_state_start;
                        break;
                    case 7:
                        vpnStateStringId = R.string.vpn_state_authfail;
                        break;
                    default:
                        vpnStateStringId = R.string.vpn_state_unknown;
                        break;
                }
            }
            text.setText(vpnStateStringId);
            container.setEnabled(vpnAvailable);
            container.setSelected(vpnActive);
            container.setContentDescription(accessibilityText);
        }

        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus status) {
            Log.i("Connecition", "##### Chaning VPN State to " + status);
            // Stored before the redraw so that updateVpnView and isVpnConnected see the new state.
            this.status = status;
            try {
                SolleVel.checkSdkInitialization();
                ISMCConnectionManager connectionManager = SolleVel.sSMCConnectionManager;
                // The redraw goes through runOnUiThread because views must be changed on the UI
                // thread, whichever thread delivers this update.
                activity.runOnUiThread(() -> updateVpnView(connectionManager.getActiveNetwork()));
            } catch (SMCException e) {
                Log.e(VpnStatusListener.class.getCanonicalName(), "Failed to get connection manager", e);
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    }
    /**
     * Static accessor for the fragment's adapter; returns null until onCreateView has created it.
     */
    public static WifiListAdapter getNetworkAdapter(NetworksFragment fragment) {
        return fragment.networkAdapter;
    }

    /**
     * Failure listener for the location settings check started by activateLocationProvider.
     */
    private static final class LocationResolutionListener implements OnFailureListener {
        public final Activity activity;

        /**
         * Creates a new resolution listener for location providers.
         *
         * @param activity The activity used to start the resolution.
         * @param callback Not used.
         */
        public LocationResolutionListener(Activity activity, NetworkStateUpdater callback) {
            this.activity = activity;
        }

        @Override
        public void onFailure(Exception exception) {
            // Only a resolvable failure can show the system dialog, and other failures are
            // dropped. The result goes to the activity's onActivityResult under the
            // LOCATION_PROVIDER_ACTIVATION ordinal, not to this fragment.
            if (exception instanceof ResolvableApiException) {
                try {
                    // Ask the user to change the location settings
                    ((ResolvableApiException) exception).startResolutionForResult(activity,
                            PermissionType.LOCATION_PROVIDER_ACTIVATION.ordinal());
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        }
    }
}
