/*
 * Shows a hotspot map screen and switches between a live map fragment and an offline fragment,
 * based on network state and on whether any location provider is on. When the camera comes to
 * rest, the visible region is sent to a cluster query and to a bounds search. Their weakly held
 * callbacks post the results to the UI thread as helper tasks. Tapping a marker or picking a list
 * entry opens a bottom sheet, which starts a nearby-place search and downloads up to five photos
 * into a pager. A background handler thread does geocoding and repeats location-enable prompts.
 * Selection, photo and location state sits in public fields and static accessors that the helper
 * classes read and write, and most map work needs onMapReady to have set map first.
 */
package com.bramevel.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.internal.wonderlist.renlelin.RenleLin;
import com.bramevel.ui.fragments.PlacesImagesFragment;
import com.bramevel.ui.util.LSInfoBottomSheetBehavior;

import app.common.MapScreenState;
import app.device.state.StringUtils;
import app.hotspot.Hotspot2;
import app.hotspot.HotspotCluster;
import app.hotspot.HotspotResponse;
import app.hotspot.HotspotResponseListener;
import app.hotspot.HotspotSdk;
import app.hotspot.OfflineDownloadCallback;
import location.provider.LocationService;
import sdk.hotspot.permission.PermissionRequester;
import sdk.hotspot.permission.PermissionResultListener;
import hotspot.search.HotspotFinder;
import hotspot.search.model.HotspotSearchStatus;
import com.telekom.premiumwifi.R;
import e.i.e.fragment.HotspotListFragment;
import e.i.e.fragment.OfflineFragment;
import e.i.e.list.HotspotAdapter;
import app.location.MapUtils;
import app.location.BackClickListener;
import app.location.NearbySearchRequest;
import app.location.CallClickListener;
import app.location.DialogActionListener;
import app.location.DialogConfirmListener;
import app.location.DialogDismissListener;
import app.location.DismissAndResetListener;
import app.location.ErrorDialogFragment;
import app.location.FinishCheckTask;
import app.location.GestureRunnable;
import app.location.HideViewTask;
import app.location.HotspotClickListener;
import app.location.HotspotFeedbackReporter;
import app.location.HotspotGPRecord;
import app.location.HotspotSearchRunnable;
import app.location.HotspotUrls;
import app.location.HotspotsLoadTask;
import app.location.ListUpdateTask;
import app.location.LocationUpdateTask;
import app.location.MapClickListener;
import app.location.MapMessageHandler;
import app.location.MapTouchListener;
import app.location.MapsOfflineCallback;
import app.location.MoveCameraTask;
import app.location.OpenLinkListener;
import app.location.PhotoRequest;
import app.location.PlaceDetailRequest;
import app.location.ReportProblemListener;
import app.location.ResetListener;
import app.location.SaveLocationNameDialog;
import app.location.SearchQueryListener;
import app.location.SearchResultTask;
import app.location.SheetSlideListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, PermissionRequester,
        View.OnClickListener, HotspotAdapter.ShowLocationListener, ResultCallback<LocationSettingsResult> {
    /**
     * Uid of the hotspot whose marker should carry the selected icon; "" means none.
     * addLocationMarker compares each new marker's uid against it, so it must be set before the
     * marker is re-added.
     */
    public String selectedId = "";
    /**
     * When false, the next onCameraIdle skips the region query and sets this back to true, so
     * exactly one idle event is ignored per false assignment.
     */
    public boolean cameraIdleEnabled = true;

    /**
     * Set first thing in onDestroy. The address lookup callback reads it so it does not open a
     * dialog on a dead screen.
     */
    public boolean destroyed = false;
    public PhotoPagerAdapter photoAdapter = new PhotoPagerAdapter();

    /**
     * Null until onMapReady runs. Camera, marker and projection code all dereference it.
     */
    public GoogleMap map;
    /**
     * Center and zoom saved on every camera idle. onMapReady restores them when the map fragment
     * is shown again; a null center means no position has been seen yet, so the device location is
     * requested instead.
     */
    public LatLng lastCenter = null;
    public float lastZoom = 0f;
    public MarkerClickListener markerClickListener = new MarkerClickListener();
    /**
     * Runs on handlerThread, not the UI thread. It takes message 10 (repeat the location-enable
     * prompt), 11 (new geocode of a place name) and 12 (geocode retry).
     */
    public GeocodeHandler handler;
    public HandlerThread handlerThread;
    public FragmentManager fragmentManager;
    public SupportMapFragment mapFragment;
    public OfflineFragment offlineFragment;
    public ImageView currentLocationButton;
    public SearchView searchView;
    public ImageView downloadPinsButton;
    /**
     * Becomes true once the location-enable prompt has actually been shown, so later connectivity
     * checks do not prompt again; it is cleared when a provider is found on.
     */
    public boolean locationRequested = false;
    public ProgressBar progressBar;

    public GpsSearchCallback gpsCallback;
    public HotspotSearchCallback hotspotListener;
    public BoundsSearchCallback boundsCallback;
    public LSInfoBottomSheetBehavior bottomSheet;
    public HotspotListFragment slidingFragment;
    public ProgressBar photoProgress;
    public RenleLin renleLin;
    public View getDirectionsView;
    public ViewPager photoPager;
    public TabLayout photoTabs;
    /**
     * Count of photos that downloaded successfully. Reaching photoCount cancels the download
     * timeout.
     */
    public int photoDownloaded = 0;
    /**
     * anchorHeight and screenWidth are the maximum photo height and width sent with photo
     * requests. mapHeight sets how far above a tapped cluster marker the zoom target lands.
     */
    public int anchorHeight, photoCount, mapHeight, screenWidth;
    /**
     * Number of pins in view, as kept by helper tasks. The download dialog offers saving only when
     * it is above zero, and the save-name dialog shows a size text derived from it.
     */
    public int pinCount;
    /**
     * Bitmaps backing the photo pager. While no real photo has arrived it holds just the
     * placeholder image at index 0.
     */
    public List<Bitmap> alPhotos = new ArrayList<>();
    /**
     * Download tasks started for the sheet that is open now, kept so they can be cancelled when
     * another location's sheet opens.
     */
    public List<PhotoTask> photoTasks = new ArrayList<>();
    /**
     * Target for results of the place, nearby and photo requests, and for the photo-download
     * timeout message.
     */
    public Handler messageHandler = new MapMessageHandler(this);
    public List<Hotspot2> hotspots;
    public Location currentLocation;
    /**
     * Nearby-place request for the open sheet, replaced on each showLocationSheet and told to stop
     * in closeSearches.
     */
    public NearbySearchRequest boundSearchTask;
    public PhotoDowloadCountDownTimer photoCountDown;
    public PlaceDetailRequest place_detail;
    /**
     * Saved by onPermissionRequest and answered in onRequestPermissionsResult once the system
     * dialog returns.
     */
    public PermissionResultListener permissionCallback;
    /**
     * Marker drawn with the selected icon, or null. Camera idle clears it, and a marker tap or
     * addLocationMarker sets it.
     */
    public Marker selectedMarker;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // handlerThread must be started before getLooper is called, because GeocodeHandler needs
        // that looper. The init calls then run in dependency order: setupLocationInfoSheet uses
        // the bottomSheet found by setupBottomSheet and the fragmentManager assigned above.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.hsf_activity_main);
        handlerThread = new HandlerThread("InternalHandler");
        handlerThread.start();
        handler = new GeocodeHandler(handlerThread.getLooper(), this);
        hotspotListener = new HotspotSearchCallback(this);
        boundsCallback = new BoundsSearchCallback(this);
        gpsCallback = new GpsSearchCallback(this);
        fragmentManager = getSupportFragmentManager();
        mapFragment = new SupportMapFragment();
        destroyed = false;
        offlineFragment = new OfflineFragment();
        progressBar = (ProgressBar) findViewById(R.id.hsf_progress_bar);
        progressBar.setIndeterminate(true);
        ViewCompat.setElevation(progressBar, 5f);
        initSlidingLayout();
        initSearchView();
        initImageViews();
        initSlideFragment();
        setupBottomSheet();
        setupLocationInfoSheet();

        // Registering this activity as the finder's permission requester makes the
        // location-permission check below come back through onPermissionRequest, and then through
        // onRequestPermissionsResult.
        HotspotSdk.checkInitialized();
        HotspotFinder finder = HotspotSdk.apiClient;
        finder.permissionRequester = this;
        finder.checkLocationPermission(finder.context, finder.permissionRequester);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates on every resume which fragment should fill the map container, so returning
        // from system settings or from another screen picks up provider and network changes.
        onConnectivityChanged(isConnected());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 is the one onPermissionRequest passes to the system. The stored callback
        // is cast to HotspotFinder, so it has to be the finder registered in onCreate.
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                ((HotspotFinder) permissionCallback).onPermissionResponse(granted);
                // Called whatever the answer: requestLocationFor checks the permission again
                // itself, so after a denial it only clears the search text.
                requestLocationFor(LocationChangeListener.Mode.LOCATION);
            }
            break;
        }
    }


    @Override
    public void onPermissionRequest(String[] permission, PermissionResultListener callback) {

        // Only one callback is kept, so a second request before the first answer replaces it.
        this.permissionCallback = callback;
        ActivityCompat.requestPermissions(this, permission, 1);

    }

    public final boolean isCommunityLocation(Hotspot2 hostspot) {
        // Case-insensitive match; community hotspots get their own pin, a lower z-index and a
        // "near" address line, and marker taps on them are ignored.
        return hostspot.siteType.equalsIgnoreCase("community");
    }

    public final void onClusterResult(HotspotCluster cluster) {
        // One marker at the mean position of the cluster's hotspots, its count drawn on the icon
        // and as title. It has no Hotspot2 tag, so a tap on it zooms in one level.
        double lat = 0, lng = 0;
        // Sums coordinates so the marker sits at their mean. For example, hotspots at latitudes 10
        // and 12 put the marker at latitude 11.
        for (Hotspot2 hotspot : cluster.hotspots) {
            lat += hotspot.latitude;
            lng += hotspot.longitude;
        }
        // Bitmaps decoded from resources cannot be drawn on, so a mutable ARGB copy is made before
        // a Canvas writes the count onto it.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.cluster_marker).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text height is half the icon height, centered horizontally, with the baseline at 68% of
        // the height. On a 100 px icon that means 50 px text with its baseline at y = 68.
        paint.setTextSize(icon.getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(String.valueOf(cluster.size), icon.getWidth() / 2f, icon.getHeight() * 0.68f, paint);
        map.addMarker(new MarkerOptions().position(new LatLng(lat / cluster.hotspots.length, lng / cluster.hotspots.length))
                .title(String.valueOf(cluster.size)).icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

    private void initSlidingLayout() {
        renleLin = (RenleLin) findViewById(R.id.renleLin);
        // The layer's stuck side comes from an integer resource. Only the value -2 also routes
        // touches on the layer through MapTouchListener.
        int offsetDistance = getResources().getDimensionPixelOffset(R.dimen.offset_distance);
        int renleLinSide = getResources().getInteger(R.integer.slider_side);
        renleLin.setStickTo(renleLinSide);
        if (renleLinSide == -2) {
            renleLin.setOnTouchListener(new MapTouchListener(this));
        }
        renleLin.setOffsetDistance(offsetDistance);
    }

    private void initSearchView() {
        searchView = (SearchView) findViewById(R.id.searchView);

        // SearchView does not expose its inner plate and text views, so they are looked up by
        // their framework resource names. A missing name yields id 0, findViewById then returns
        // null, and the null checks skip the styling.
        int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(id);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView myText = (TextView) searchView.findViewById(id);
        if (myText != null) {
            myText.setTextColor(getResources().getColor(R.color.lsSearchTextColor));
            myText.setHintTextColor(getResources().getColor(R.color.lsSearchTextColor));
            // The query text is given wrap-content size, pinned to the top center with a 5 px top
            // margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, 5, 0, 0);

            myText.setLayoutParams(params);

        }
        // Query submissions and text changes are handled by SearchQueryListener, which gets this
        // activity for its map and geocode calls.
        searchView.setOnQueryTextListener(new SearchQueryListener(this));

    }

    private void initImageViews() {
        // Each of the three buttons is optional in the layout. Those present all route to this
        // activity's onClick, which tells them apart by view id.
        currentLocationButton = (ImageView) findViewById(R.id.current_location);
        if (currentLocationButton != null) {
            currentLocationButton.setOnClickListener(this);
        }
        downloadPinsButton = (ImageView) findViewById(R.id.download_pins);
        if (downloadPinsButton != null) {
            downloadPinsButton.setOnClickListener(this);
        }
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        if (backArrow != null) {
            backArrow.setOnClickListener(this);
        }
    }

    private void initSlideFragment() {
        // The list fragment gets the application context and its own adapter. Setting the adapter
        // listener to this makes list taps arrive in onShowLocationInformation.
        slidingFragment = new HotspotListFragment();
        slidingFragment.context = getApplicationContext();
        slidingFragment.adapter = new HotspotAdapter(slidingFragment.context);
        slidingFragment.adapter.listener = this;
        // This transaction uses the framework fragment manager, not the support one in
        // fragmentManager, and puts the list into the RenleLin container.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.renleLin, slidingFragment);
        fragmentTransaction.commit();
    }

    private void setupBottomSheet() {
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.bottomsheet).getLayoutParams();
        // Both checks fail fast during onCreate if the layout does not attach
        // LSInfoBottomSheetBehavior to the bottomsheet view inside a CoordinatorLayout. Every
        // later sheet call relies on that behavior.
        if (!(layoutParams instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
        if (!(behavior instanceof LSInfoBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with GoogleMapsBottomSheetBehavior");
        }
        bottomSheet = (LSInfoBottomSheetBehavior) behavior;
        bottomSheet.setCollapsedColor(getResources().getColor(R.color.lsPrimaryBackground));
        bottomSheet.setCollapsedTextColor(getResources().getColor(R.color.lsPrimaryTextColor));
        bottomSheet.setAnchorColor(getResources().getColor(R.color.lsPrimaryBackground));
        bottomSheet.setAnchorTextColor(getResources().getColor(R.color.lsPrimaryTextColor));
    }

    private void setupLocationInfoSheet() {
        DisplayMetrics dm = getScreenDimensions();
        // The sheet anchors at half the screen height and the parallax photo area fills the half
        // above it. On a 1920 px tall screen both are 960 px.
        int sheetAnchorHeight = dm.heightPixels / 2;
        bottomSheet.setAnchorHeight(sheetAnchorHeight);
        bottomSheet.setPeekHeight(getResources().getDimensionPixelOffset(R.dimen.ls_info_offset_distance));
        PlacesImagesFragment imagesFragment = new PlacesImagesFragment();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.parallax, imagesFragment);
        transaction.commit();
        View parallax = findViewById(R.id.parallax);
        bottomSheet.setParallax(parallax);
        if (parallax != null) {
            parallax.setLayoutParams(new CoordinatorLayout.LayoutParams(dm.widthPixels,
                    dm.heightPixels - sheetAnchorHeight));
        }
        getDirectionsView = findViewById(R.id.get_directions);
        bottomSheet.setAnchor(getDirectionsView);
        // Measured again from the display: photos are requested at most screen-width wide and 20%
        // of the height tall, so 1920 px gives an anchorHeight of 384.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        screenWidth = width;
        anchorHeight = (int) (height * 0.2);
        // Sheet slide events go to SheetSlideListener, which receives this activity.
        bottomSheet.setBottomSheetCallback(new SheetSlideListener(this));
    }

    public void getLocation(LocationChangeListener.Mode locationmode) {
        // Each call registers a new LocationChangeListener with the SDK's store. The fix then
        // comes back through onLocationChanged as a LocationUpdateTask on the UI thread, carrying
        // the given mode.
        HotspotSdk.checkInitialized();
        HotspotSdk.hotspotStore.registerListener(true, new LocationChangeListener(this, locationmode));
    }

    private DisplayMetrics getScreenDimensions() {
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Picks a zoom from the screen width in scaled pixels and the cosine of the latitude. For a
     * 1080 px width at scaledDensity 3 the width is 360, giving log2(cos(lat) × 360 × 40075004 /
     * 640000). At latitude 0 that is log2(22542) ≈ 14.46; at latitude 60 the cosine halves it,
     * giving about 13.46.
     */
    public final double zoomForLatitude(double latitude) {
        final DisplayMetrics dm = getScreenDimensions();
        final double scaledWidth = dm.widthPixels / dm.scaledDensity * 40075004.0;
        final double zoom = Math.log(Math.cos(latitude * Math.PI / 180) * scaledWidth / 640000) / Math.log(2);
        return zoom;
    }

    public static void addCurrentLocationMarker(MapsActivity activity, boolean animate) {
        // Does nothing until both the map and a location fix exist. The z-index of 3 draws this
        // marker above hotspot pins, which use 2, and community pins, which use 1.
        if (activity.map != null && activity.currentLocation != null) {
            LatLng latLng = new LatLng(activity.currentLocation.getLatitude(),
                    activity.currentLocation.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.zIndex(3.0f);
            markerOptions.title("Current Location");
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location_marker));
            activity.map.addMarker(markerOptions);
            if (animate) {
                activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                        (float) activity.zoomForLatitude(activity.currentLocation.getLatitude())));
            }
        }
    }

    public static void hideKeyboard(MapsActivity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getApplicationContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so with nothing focused there is no
        // keyboard to hide and the call is skipped.
        if (activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showSelectedLocationInfo(MapsActivity activity) {
        Hotspot2 hotspot;
        // The tag is read back from the marker; markers without a Hotspot2 tag, such as clusters,
        // leave the sheet as it is.
        if (activity.selectedMarker != null && activity.selectedMarker.getTag() != null
                && activity.selectedMarker.getTag() instanceof Hotspot2) {
            hotspot = (Hotspot2) activity.selectedMarker.getTag();
        } else {
            hotspot = null;
        }
        View contentView = activity.bottomSheet.getContentLayout();
        if (hotspot != null && contentView != null) {
            activity.setupSheetButtons(contentView, hotspot);
            // The stored place result comes from the last detail or nearby lookup. When its status
            // is missing or anything other than "OK", the photo pager is made visible.
            HotspotGPRecord info = MapScreenState.placeResult;
            if (info != null) {
                String status = info.status;
                if (status == null || !status.equalsIgnoreCase("OK")) {
                    ViewGroup pager = activity.photoPager;
                    if (pager != null) {
                        pager.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * loadPhotos starts it with duration and interval both 20 s, so onTick never does work and
     * only onFinish matters.
     */
    private class PhotoDowloadCountDownTimer extends CountDownTimer {
        public int requestCode;

        public PhotoDowloadCountDownTimer(long millisInFuture, long countDownInterval, int reqCode) {
            super(millisInFuture, countDownInterval);
            requestCode = reqCode;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Tells messageHandler that photo downloads timed out, with the given request code in
            // arg1. A PhotoTask cancels the timer first once every expected photo has arrived.
            Message msg = messageHandler.obtainMessage();
            msg.what = MapUtils.ResultType.IMAGEDOWNLOAD_TIMEOUT.ordinal();
            msg.arg1 = requestCode;
            messageHandler.sendMessage(msg);
        }
    }

    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        /**
         * Returning true for every marker consumes the tap, so the map neither shows the default
         * info window nor recenters on the marker.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {

            Object tag = marker.getTag();
            if (tag != null && tag instanceof Hotspot2) {
                Hotspot2 location = (Hotspot2) tag;
                // Taps on community hotspots are consumed but change nothing.
                if (!isCommunityLocation(location)) {

                    // The previous selection goes back to the plain pin before the new one is
                    // chosen.
                    if (selectedMarker != null && selectedMarker.isVisible()) {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                        selectedId = "";
                    }

                    // The tapped marker is removed and drawn again. Because selectedId now holds
                    // its uid, addLocationMarker gives the new marker the selected icon and stores
                    // it in selectedMarker.
                    if (marker.isVisible()) {
                        Hotspot2 hotspot = (Hotspot2) marker.getTag();
                        marker.remove();
                        selectedId = hotspot.uid;
                        addLocationMarker(hotspot);
                    }
                    hideKeyboard(MapsActivity.this);
                    // collapseSheet may hide or collapse a sheet that is already open, and
                    // showLocationSheet then opens the tapped location in the collapsed state.
                    collapseSheet();
                    showLocationSheet(location, LSInfoBottomSheetBehavior.STATE_COLLAPSED);
                }
            } else {
                // A tap on any marker without a Hotspot2 tag zooms in one level. The new target is
                // mapHeight/4 pixels above the marker at the current projection.
                float zoomLevel = map.getCameraPosition().zoom + 1;
                Projection p = map.getProjection();
                Point clickPoint = p.toScreenLocation(marker.getPosition());
                //offset the position to top by a few
                Point center = new Point(clickPoint.x, clickPoint.y - (mapHeight / 4));
                LatLng newLatLng = p.fromScreenLocation(center);
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(newLatLng, zoomLevel);
                map.animateCamera(zoom);
            }

            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the open layers: first the location sheet, then the sliding list
        // layer, and only when neither is open does the activity handle it normally.
        if (collapseSheet()) {
            // the location sheet was collapsed or hidden
        } else if (renleLin.isOpened()) {
            renleLin.closeLayer(true);
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startResolutionForResult in onResult. After the user accepts the
        // location settings dialog, the fragment choice is made again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onConnectivityChanged(isConnected());
        }
    }

    /**
     * Chooses between the map and the offline fragment from two inputs: whether any location
     * provider is on, and the isConnected argument. With no provider on it also tries once to
     * prompt the user. When connected it resends any stored feedback report.
     */
    public final void onConnectivityChanged(boolean isConnected) {
        boolean locationEnable = false;
        HotspotSdk.checkInitialized();
        locationEnable = HotspotSdk.hotspotStore.isAnyProviderEnabled(getApplicationContext());
        if (locationEnable) {
            locationRequested = false;
            if (isConnected) {
                // The map fragment is replaced in only when no fragment tagged "MapFragment" is
                // visible.
                Fragment fragment = fragmentManager.findFragmentByTag("MapFragment");
                if (fragment == null || !fragment.isVisible()) {
                    showMapFragment();
                }
            } else {
                showOfflineFragment();
                // Offline but with a location provider on: the list is emptied and its "near"
                // caption cleared.
                List<Hotspot2> foundHotspots = new ArrayList<>();
                slidingFragment.updateSize(0);
                slidingFragment.updateDataSet(foundHotspots, currentLocation);
                slidingFragment.nearText.setText("");
            }
        } else {
            // With providers off, the store is asked to show its enable prompt. If that prompt did
            // not appear, message 10 retries it on the handler thread after 1 s, and the handler
            // keeps retrying every 3 s until it appears.
            if (!locationRequested) {
                HotspotSdk.checkInitialized();
                boolean isShownLSLocationController = HotspotSdk.hotspotStore.requestLocationEnable(this);
                if (!isShownLSLocationController) {
                    handler.sendEmptyMessageDelayed(10, 1000);
                } else {
                    locationRequested = true;
                }
            }
            if (isConnected) {
                showMapFragment();

            } else {
                showOfflineFragment();
                HotspotSdk.checkInitialized();
                // The offline message opens the list only when saved offline locations exist to
                // search.
                if (!HotspotSdk.apiClient.getSavedOfflineLocations().isEmpty()) {
                    showOfflineMessage();
                }
            }
        }

        if (isConnected) {
            // A report stored on disk is resubmitted only when it parses as a JSON array with at
            // least one entry. An unreadable or empty report is left unsent.
            HotspotFeedbackReporter reporter = new HotspotFeedbackReporter(getApplicationContext());
            File file = reporter.getReportFile();
            boolean needToSendStoredFeedback = false;
            if (file != null && file.exists()) {
                String storedReport = reporter.readFromDisk();
                if (!StringUtils.isNullOrEmpty(storedReport)) {
                    try {
                        JSONArray array = new JSONArray(storedReport);
                        needToSendStoredFeedback = array.length() > 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (needToSendStoredFeedback) {
                    reporter.new SubmitFeedbackTask().execute(storedReport, "false");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending enable-prompt (10), geocode (11) and geocode-retry (12) messages, so
        // nothing reaches a paused screen from the background thread.
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(12);
        closeSearches();
    }


    @Override
    public void onDestroy() {
        // The flag is set before anything else so a geocoder callback already queued sees it.
        // Quitting the thread then discards any handler messages still pending.
        destroyed = true;
        closeSearches();
        handlerThread.quit();
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onStop() {
        // closeSearches is also called from onPause and onDestroy, so it may run several times for
        // the same requests.
        closeSearches();
        super.onStop();
    }

    /**
     * Tells the nearby and place-detail requests that the activity is going away, if they were
     * ever created.
     */
    public final void closeSearches() {

        if (boundSearchTask != null) {
            boundSearchTask.activityClosed();
        }
        if (place_detail != null) {
            place_detail.activityClosed();
        }
    }

    /**
     * Saves nothing and does not call the superclass, so no view or fragment state is handed to a
     * recreated activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {


    }

    @Override
    public void onCameraIdle() {
        // Each idle clears the selection, records the view, shows the map progress with gestures
        // off and collapses the sheet. It then queries the visible region twice: clusters through
        // hotspotListener and single hotspots through boundsCallback.
        if (cameraIdleEnabled) {
            selectedMarker = null;
            selectedId = "";
            lastCenter = map.getCameraPosition().target;
            lastZoom = map.getCameraPosition().zoom;
            updateOnUiThread(MapsActivity.this, View.VISIBLE, false);
            //Hide any sheet popup
            collapseSheet();
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            // Bounds are stored before the search starts so BoundsSearchCallback filters results
            // against the same region that was queried.
            boundsCallback.bounds = bounds;
            HotspotSdk.checkInitialized();
            HotspotSdk.apiClient.performClusterQuery(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, hotspotListener);
            HotspotSdk.checkInitialized();
            HotspotSdk.apiClient.initiateBoundSearch(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, boundsCallback, 200);
        } else {
            cameraIdleEnabled = true;
        }

    }

    @Override
    public void onCameraMoveCanceled() {
    }

    @Override
    public void onCameraMoveStarted(int i) {
        try {
            // Any camera move closes the sliding list layer; a failure while closing is ignored.
            renleLin.closeLayer(true);
        } catch (Exception e) {
            // closing the layer is best effort
        }
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.current_location) {
            HotspotSdk.checkInitialized();
            // With a provider on, the device location is requested right away. Otherwise the user
            // is prompted, and message 10 retries the prompt if it could not be shown.
            boolean locationEnable = HotspotSdk.hotspotStore.isAnyProviderEnabled(getApplicationContext());
            if (locationEnable) {
                requestLocationFor(LocationChangeListener.Mode.LOCATION);
            } else {
                HotspotSdk.checkInitialized();
                boolean isShownLSLocationController = HotspotSdk.hotspotStore.requestLocationEnable(this);
                if (!isShownLSLocationController) {
                    //show other wifi only location controller
                    handler.sendEmptyMessageDelayed(10, 1000);
                }
            }
        } else if (viewId == R.id.download_pins) {
            // Builds a full-width dialog anchored at the top that offers to save the visible pins
            // for offline use or to manage saved locations.
            final Dialog downloadPinsDialog = new Dialog(this, R.style.downloadPinsDialog);
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogLayout = inflater.inflate(R.layout.dialog_layout, null);
            Window window = downloadPinsDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                downloadPinsDialog.setContentView(dialogLayout);
                window.setGravity(Gravity.TOP);
                ImageView closeBtn = (ImageView) downloadPinsDialog.findViewById(R.id.img_download_pins_close);
                if (closeBtn != null)
                    closeBtn.setOnClickListener(new DialogDismissListener(this,downloadPinsDialog));
                // Location.distanceTo gives the corner-to-corner distance of the visible region in
                // meters, and the factor converts it to miles. A 50 km diagonal gives about 31.1
                // miles and allows saving; 100 km gives about 62.1 and does not. With no map the
                // distance stays 0.
                double bound = 0.0;
                if (map != null && map.getProjection().getVisibleRegion() != null) {
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    LatLng ne = bounds.northeast;
                    LatLng sw = bounds.southwest;
                    Location one = new Location("");
                    one.setLatitude(ne.latitude);
                    one.setLongitude(ne.longitude);
                    Location two = new Location("");
                    two.setLatitude(sw.latitude);
                    two.setLongitude(sw.longitude);
                    bound = one.distanceTo(two);
                }
                bound *= 0.000621371;
                boolean isPinDownloadable = false;
                // Saving needs all three: a diagonal under 60 miles, a network connection, and at
                // least one pin.
                if (bound < 60.0 && MapScreenState.isNetworkAvailable(getApplicationContext()) && pinCount > 0) {
                    isPinDownloadable = true;

                }

                TextView save = (TextView) downloadPinsDialog.findViewById(R.id.txtSaveLocations);
                ImageView save_img = (ImageView) downloadPinsDialog.findViewById(R.id.img_save_offline_locations);
                if (save_img != null && save != null) {
                    if (!isPinDownloadable) {
                        save_img.setVisibility(View.GONE);
                        save.setVisibility(View.GONE);
                    } else {
                        save_img.setVisibility(View.VISIBLE);
                        save.setVisibility(View.VISIBLE);

                        save_img.setOnClickListener(new DialogActionListener(this,downloadPinsDialog));
                        save.setOnClickListener(new DialogConfirmListener(this,downloadPinsDialog));
                    }
                    ImageView manage_img = (ImageView) downloadPinsDialog.findViewById(R.id.img_manage_saved_locations);
                    TextView manage = (TextView) downloadPinsDialog.findViewById(R.id.txtManageLocations);
                    HotspotSdk.checkInitialized();
                    // Manage actions are wired only when saved locations exist. Otherwise, on API
                    // 21 and later, the manage icon and text are tinted with the hint color.
                    if (HotspotSdk.apiClient.getSavedOfflineLocations().size() > 0) {
                        if (manage_img != null)
                            manage_img.setOnClickListener(new DismissAndResetListener(this,downloadPinsDialog));
                        if (manage != null)
                            manage.setOnClickListener(new ResetListener(this));
                    } else {
                        int version = Build.VERSION.SDK_INT;
                        if (version >= 21) {
                            manage_img.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lsSearchHintTextColor)));
                            manage.setTextColor(getResources().getColor(R.color.lsSearchHintTextColor));
                        }
                    }

                    // The dialog is shown only when both save views exist in its layout.
                    downloadPinsDialog.show();
                }
            }

        } else if (viewId == R.id.back_arrow) {
            onBackPressed();
        }
    }

    public final void openSavedLocations() {
        Intent savedLocationsIntent = new Intent(getApplicationContext(), SavedLocationsActivity.class);
        // The "mode" extra set to "manage" tells SavedLocationsActivity which mode to open in.
        savedLocationsIntent.putExtra("mode", "manage");
        startActivity(savedLocationsIntent);

    }

    public final void showFeedbackDialog() {
        ErrorDialogFragment problemDialog = new ErrorDialogFragment(this);
        // Uses the tag "MapsActivity", which isFeedbackDialogShown looks up. The save-name dialog
        // uses the same tag, so that check also tests the fragment type.
        problemDialog.show(getFragmentManager(), "MapsActivity");
    }

    public static void showAddressDialog(MapsActivity activity, final Dialog dialog) {
        Geocoder geocoder;
        geocoder = new Geocoder(activity.getBaseContext());
        // The camera target is read here on the UI thread, before the post, so the lookup uses the
        // position at the moment of the tap.
        double latitude = activity.map.getCameraPosition().target.latitude;
        double longitude = activity.map.getCameraPosition().target.longitude;
        // The geocoder blocks, so it runs on the handler thread and the name dialog follows on the
        // UI thread.
        activity.handler.post(() -> {
            List<Address> addresses = null;
            try {
                // A failure or no result leaves the label as "".
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                // no address is shown when the geocoder fails
            }
            final List<Address> found = addresses;
            activity.runOnUiThread(() -> {
                // An activity destroyed meanwhile takes no new dialog.
                if (activity.destroyed) {
                    return;
                }
                Address address=null;
                if (found != null && found.size() > 0) {
                     address = found.get(0);
                }

                // The label joins sub-locality and locality as "A, B" when both are present, and
                // uses whichever one exists otherwise. If the address has neither, the label
                // becomes null rather than "".
                String city = "";
                if (address != null) {
                    city = address.getSubLocality();
                    String locality = address.getLocality();
                    if (city != null && city.length() > 0
                            && locality != null && locality.length() > 0) {
                        city = city + ", " + locality;
                    } else if (city == null || city.length() <= 0) {
                        city = locality;
                    }
                }

                SaveLocationNameDialog nameDialog = new SaveLocationNameDialog();
                nameDialog.setActivity(activity);
                nameDialog.setDialogClickListener(new MapsOfflineCallback(activity));
                // The dialog shows a size text derived from pinCount together with the place
                // label. MapsOfflineCallback receives its button clicks.
                nameDialog.setInfo(MapUtils.getSizeText(activity.getApplicationContext(), activity.pinCount), city);
                // The screen may have saved its state during the lookup, so the dialog is added
                // allowing state loss.
                activity.getFragmentManager().beginTransaction().add(nameDialog, "MapsActivity").commitAllowingStateLoss();
                // The download dialog is closed only after the name dialog has been added.
                dialog.dismiss();
            });
        });
    }

    /**
     * Needs map to be set. The marker's title is mapSearchName and its snippet is siteAddress.
     */
    public final void addLocationMarker(Hotspot2 location) {
        if (location != null) {
            LatLng hotspotLatLng = new LatLng(location.latitude, location.longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(location.mapSearchName);
            markerOptions.snippet(location.siteAddress);
            float zIndexValue = 2.0f;
            if (isCommunityLocation(location)) {
                // Community pins are drawn from the drawable into a bitmap at its intrinsic size
                // and get z-index 1, so regular hotspot pins (z-index 2) draw above them.
                Canvas canvas = new Canvas();
                Drawable pinDrawable = getResources().getDrawable(R.drawable.private_hs_pin);
                Bitmap bitmap = Bitmap.createBitmap(pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
                pinDrawable.setBounds(0, 0, pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight());
                pinDrawable.draw(canvas);
                zIndexValue = 1.0f;
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
            }
            markerOptions.zIndex(zIndexValue);

            markerOptions.position(hotspotLatLng);
            Marker marker = map.addMarker(markerOptions);
            // The tag carries the Hotspot2 that the marker click listener and
            // showSelectedLocationInfo read back.
            marker.setTag(location);

            // The one marker whose uid matches selectedId becomes selectedMarker and gets the
            // selected icon, so a selection survives the redraw of pins.
            if (selectedId.equals(location.uid)) {
                selectedMarker = marker;
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_marker));

            }

        }
    }

    public final void updateOnUiThread(final MapsActivity current, final int mapProgressVisibility, final boolean enableGestures) {
        // Safe to call from any thread, including GeocodeHandler's; the GestureRunnable sets the
        // map progress visibility and the gesture switch on the UI thread.
        this.runOnUiThread(new GestureRunnable(MapsActivity.this, current, enableGestures, mapProgressVisibility));
    }

    public final void openNavigation(Hotspot2 location) {

        // For example, latitude 52.5 and longitude 13.4 give the URI
        // google.navigation:q=52.5,13.4. The intent is restricted to the package set below and
        // started only if an activity resolves it, so no exception is raised when none is
        // installed.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + String.valueOf(location.latitude) + "," + String.valueOf(location.longitude));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivity(mapIntent);
        }

    }

    public final void startDetailQuery(String placeId) {
        // Replaces any earlier detail request. The result goes to messageHandler, with the
        // request's own progress display turned off.
        place_detail = new PlaceDetailRequest(this, messageHandler, placeId);
        place_detail.showProgress = false;
        place_detail.search();
    }

    public final void requestLocationFor(LocationChangeListener.Mode mode) {
        // Location is fetched only with fine-location permission. The search text is cleared in
        // every case, so a typed query does not remain beside the located position.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            getLocation(mode);
        }
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        TextView text = (TextView) searchView.findViewById(id);
        if (text != null) {
            text.setText("");
        }
    }


    public final void showMapFragment() {
        // Enables the location button and swaps in the map fragment. Each getMapAsync ends in
        // onMapReady, which registers the listeners again and restores lastCenter.
        progressBar.setVisibility(View.GONE);
        currentLocationButton.setClickable(true);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mapContainer, mapFragment);
        transaction.commit();
        mapFragment.getMapAsync(this);
    }

    public final void showOfflineFragment() {
        progressBar.setVisibility(View.GONE);
        // The location button is disabled because there is no map to center. An OFFLINE_LOCATION
        // listener is registered so the next fix is handled in offline mode.
        offlineFragment.message = getString(R.string.ls_no_map_available);
        currentLocationButton.setClickable(false);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.mapContainer, offlineFragment, "OfflineFragment");
        transaction.commit();
        HotspotSdk.checkInitialized();
        HotspotSdk.hotspotStore.registerListener(true, new LocationChangeListener(this, LocationChangeListener.Mode.OFFLINE_LOCATION));
    }

    public final void searchOfflineDb(String query) {
        HotspotSdk.checkInitialized();
        // Results come back through OfflineSearchCallback, which forwards every status to the UI
        // thread.
        HotspotSdk.apiClient.searchOfflineDb(query, new OfflineSearchCallback(this));
    }

    public final void showOfflineMessage() {
        slidingFragment.updateSize(0);
        // The "near" caption is formatted with an empty place, and the list layer is opened
        // without animation to show the offline hint.
        String nearYouText = String.format(getString(R.string.ls_near_text), "");
        slidingFragment.nearText.setText(nearYouText);
        renleLin.openLayer(false);
        slidingFragment.setOfflineMsg(getString(R.string.ls_offline_list_search_locations));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        UiSettings settings = map.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings.setCompassEnabled(false);
        map.setIndoorEnabled(false);
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraMoveCanceledListener(this);
        map.setOnMarkerClickListener(markerClickListener);

        // A null lastCenter means no earlier view exists, so the device location is requested.
        // Otherwise the map jumps, without animation, to the last recorded center and zoom.
        if (lastCenter == null) {
            requestLocationFor(LocationChangeListener.Mode.LOCATION);
        } else {
            CameraUpdate editAction = CameraUpdateFactory.newLatLngZoom(lastCenter, lastZoom);
            map.moveCamera(editAction);
        }
        // The map click listener is attached after the camera is positioned.
        map.setOnMapClickListener(new MapClickListener(this));
    }

    public final void sendGeocodeMessage(String where) {
        // Code 11 starts a fresh lookup: GeocodeHandler resets its retry count for it and runs the
        // geocoder off the UI thread.
        Message message = new Message();
        message.what = 11;
        message.obj = where;
        handler.sendMessage(message);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        try {
            // Nothing is done once the activity is finishing. Only RESOLUTION_REQUIRED acts: it
            // shows the system settings dialog with request code 1, which onActivityResult
            // handles. Any exception in this path is swallowed.
            if (!isFinishing()) {
                final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(this, 1);
                        } catch (IntentSender.SendIntentException ex) {
                            // the settings dialog could not be shown
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        } catch (Exception e) {
            // settings result is ignored on failure
        }
    }

    @Override
    public void onShowLocationInformation(Hotspot2 hotspot) {
        // Locations picked from the list open the sheet anchored at half the screen, while marker
        // taps open it collapsed.
        showLocationSheet(hotspot, LSInfoBottomSheetBehavior.STATE_ANCHORED);

    }

    public final void showLocationSheet(Hotspot2 hotspot, int expandedType) {
        // Focus is cleared from the search text so it stops holding focus while the sheet opens.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        TextView text = (TextView) searchView.findViewById(id);
        if (text != null) {
            text.clearFocus();
        }
        // The state value comes from callers: collapsed from a marker tap and anchored from the list.
        bottomSheet.setState(expandedType);
        // Not hideable while a location is shown; collapseSheet makes it hideable again just
        // before hiding it.
        bottomSheet.setHideable(false);
        View headerlayout = bottomSheet.getHeaderLayout();
        if (headerlayout != null) {
            TextView siteName = (TextView) headerlayout.findViewById(R.id.txtHeaderSiteName);
            siteName.setText(hotspot.siteName);
            TextView ssidtext = (TextView) headerlayout.findViewById(R.id.txtHeaderSsid);
            ssidtext.setText(String.format(getResources().getString(R.string.ls_network_ssid), hotspot.ssid));
            TextView addresstext = (TextView) headerlayout.findViewById(R.id.txtHeaderAddress);
            String address = hotspot.siteAddress;
            if (!StringUtils.isNullOrEmpty(address)) {
                // Community hotspots show their address inside the "near" text, formatted with a
                // US locale. An empty address leaves the previous address text in place.
                if (hotspot.siteType.equalsIgnoreCase("community")) {
                    address = String.format(Locale.US, getString(R.string.ls_near_text), hotspot.siteAddress);
                }
                addresstext.setText(address);
            }
            if (getDirectionsView != null) {
                // Get Directions is re-bound to the hotspot on display.
                getDirectionsView.setOnClickListener(new HotspotClickListener(this,hotspot));
            }
            ImageView imgHeaderVenue = (ImageView) findViewById(R.id.imgHeaderVenue);
            imgHeaderVenue.setImageResource(shared.common.util.icons.VenueIcons.getIconResource(hotspot.siteType));
            View mParallax = bottomSheet.getParallax();
            if (mParallax != null) {
                mParallax.setVisibility(View.VISIBLE);
                Toolbar toolbar = (Toolbar) findViewById(R.id.parallax_toolbar);
                if (toolbar != null) {
                    if (Build.VERSION.SDK_INT > 20)
                        ViewCompat.setElevation(toolbar, 5f);
                }
                ImageView backArrow = (ImageView) mParallax.findViewById(R.id.imgParallaxBack);
                if (backArrow != null) {
                    backArrow.setOnClickListener(new BackClickListener(this));
                }
                TextView parallaxLocation = (TextView) mParallax.findViewById(R.id.txtParallaxLocation);
                if (parallaxLocation != null) {
                    parallaxLocation.setText(hotspot.siteName);
                }
                photoProgress = (ProgressBar) mParallax.findViewById(R.id.progressbar_photo);
                photoPager = (ViewPager) mParallax.findViewById(R.id.view_pager);
                // Every sheet opening starts from just the placeholder photo until real photos
                // arrive. The previous location's downloads are cancelled so none of their photos
                // land here.
                for (PhotoTask task : photoTasks) {
                    task.cancel(true);
                }
                alPhotos.clear();
                //create view pager adapter to hold the images
                photoPager.setVisibility(View.VISIBLE);
                photoPager.setAdapter(photoAdapter);
                photoTabs = (TabLayout) mParallax.findViewById(R.id.tab_layout);
                photoTabs.setupWithViewPager(photoPager, true);
                photoTabs.setVisibility(View.GONE);
                // The placeholder photo is added after the pager is reset. PhotoTask recognizes
                // and removes it when the first real photo arrives.
                alPhotos.add(BitmapFactory.decodeResource(getResources(), R.drawable.hotelphoto));
                refreshPhotos();
            }

            View contentView = bottomSheet.getContentLayout();
            if (contentView != null) {
                setupSheetButtons(contentView, hotspot);
            }
            // The search name is mapSearchName and siteAddress joined by a space, for example
            // "Cafe Main St 1". It is sent with the hotspot's coordinates to the nearby search.
            String name = hotspot.mapSearchName + " " + hotspot.siteAddress;
            double latitude = hotspot.latitude;
            double longitude = hotspot.longitude;
            // If a place result from an earlier location is stored, it is replaced with a freshly
            // constructed record and the contact buttons are redrawn from it, so the previous
            // phone and website do not carry over.
            if (MapScreenState.placeResult != null) {
                MapScreenState.placeResult = new HotspotGPRecord();
                updateContactButtons(MapScreenState.placeResult);
            }

            boundSearchTask = new NearbySearchRequest(this, messageHandler, String.valueOf(latitude), String.valueOf(longitude), name);
            boundSearchTask.showProgress = false;
            boundSearchTask.search();

        }
    }

    public final void updateContactButtons(HotspotGPRecord info) {
        View contentView = bottomSheet.getContentLayout();
        if (contentView != null) {
            TextView call = (TextView) contentView.findViewById(R.id.call);
            if (call != null) {
                // Shows the phone number when one is known and the "not available" string
                // otherwise. The website label is chosen the same way, though the link itself is
                // not shown.
                if (!StringUtils.isNullOrEmpty(info.phone)) {
                    call.setText(info.phone);
                } else {
                    call.setText(R.string.ls_phone_not_available);
                }
            }
            TextView website = (TextView) contentView.findViewById(R.id.visitWebsite);
            if (website != null) {
                website.setText(!StringUtils.isNullOrEmpty(info.website) ? R.string.ls_weblink : R.string.ls_weblink_not_available);
            }
        }
    }

    public final void setupSheetButtons(View contentView, Hotspot2 hotspot) {
        TextView call = (TextView) contentView.findViewById(R.id.call);
        TextView report = (TextView) contentView.findViewById(R.id.report);
        TextView website = (TextView) contentView.findViewById(R.id.visitWebsite);
        // Call and website actions are bound without the hotspot and read the stored place result
        // when tapped. Report gets the hotspot it describes.
        call.setOnClickListener(new CallClickListener(this));
        website.setOnClickListener(new OpenLinkListener(this));
        report.setOnClickListener(new ReportProblemListener(this, hotspot));
    }

    public final boolean collapseSheet() {
        // collapsed becomes hidden, anchored becomes collapsed
        if (bottomSheet.getState() == LSInfoBottomSheetBehavior.STATE_COLLAPSED) {
            // The sheet must be hideable before the hidden state is requested.
            // showLocationSheet sets it back to not hideable.
            bottomSheet.setHideable(true);
            bottomSheet.setState(LSInfoBottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        // Returns false for any state other than collapsed or anchored, which lets onBackPressed
        // fall through to the list layer and then to the default action.
        if (bottomSheet.getState() != LSInfoBottomSheetBehavior.STATE_ANCHORED) {
            return false;
        }
        bottomSheet.setState(LSInfoBottomSheetBehavior.STATE_COLLAPSED);
        return true;
    }

    public boolean isConnected() {
        return MapScreenState.isNetworkAvailable(getApplicationContext());
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per bitmap, so the pager shows only the placeholder until real photos
            // arrive.
            return alPhotos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page gets its own ImageView, center-cropped, which is both the page object and
            // its view.
            ImageView photo = new ImageView(getApplicationContext());
            photo.setImageBitmap(alPhotos.get(position));
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(photo, 0);
            return photo;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            container.removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Page objects are ImageViews, never Bitmaps, so this returns POSITION_NONE for every
            // page. notifyDataSetChanged therefore rebuilds every page from alPhotos.
            int position = POSITION_NONE;
            if (object instanceof Bitmap) {
                position = alPhotos.indexOf(object);
                position = position == -1 ? POSITION_NONE : position;
            }
            return position;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Downloads one image URL in the background. onPostExecute runs on the UI thread and appends
     * the image to alPhotos. Mode 0 is the only mode loadPhotos creates.
     */
    public class PhotoTask extends AsyncTask<String, Void, Bitmap> {

        public int mode;

        public PhotoTask(int taskMode) {
            mode = taskMode;
        }

        @Override
        public Bitmap doInBackground(String... urls) {
            String url = urls[0];
            return MapUtils.HttpGetImage(url);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Tasks cancelled by showLocationSheet drop their result so an earlier location's
            // photo never reaches the current pager.
            if (isCancelled()) {
                return;
            }
            if (mode == 0 && result != null) {
                photoDownloaded = photoDownloaded + 1;
            }
            if (mode == 0) {
                synchronized (this) {
                    if (result != null) {
                        // When the list holds exactly one bitmap that matches the placeholder
                        // pixel for pixel, it is cleared, so the first real photo replaces the
                        // placeholder instead of following it.
                        if (alPhotos.size() == 1 && alPhotos.get(0).sameAs(BitmapFactory.decodeResource(getResources(), R.drawable.hotelphoto))) {
                            alPhotos.clear();
                        }
                        alPhotos.add(result);
                        photoProgress.setVisibility(View.GONE);
                        photoTabs.setVisibility(View.VISIBLE);
                        refreshPhotos();
                    }

                    // With photoCount 3, the third successful download cancels the 20 s timer. A
                    // failed download leaves the count short, and the timer then fires
                    // IMAGEDOWNLOAD_TIMEOUT.
                    if (photoDownloaded == photoCount) {
                        if (photoCountDown != null) {
                            photoCountDown.cancel();
                            photoCountDown = null;
                        }
                    }
                }
            }
        }
    }

    public final void refreshPhotos() {
        // Hides the pager, rebuilds the pages and shows it again, so the new set of photos is
        // drawn.
        photoPager.setVisibility(View.GONE);
        photoAdapter.notifyDataSetChanged();
        photoPager.invalidate();
        photoPager.setVisibility(View.VISIBLE);
    }

    public final void loadPhotos(List<String> photoReferences) {
        // Earlier tasks have already been cancelled by showLocationSheet; clearing the list makes
        // it hold only this sheet's downloads.
        photoTasks.clear();
        View mParallax = bottomSheet.getParallax();
        if (mParallax == null) {
            return;
        }
        if (photoReferences == null || photoReferences.size() == 0) {
            // no photo references: keep the default photo
            photoPager.setVisibility(View.VISIBLE);
        } else {

            // At most five photos are fetched; for example, eight references give photoCount 5 and
            // seven give 5, while three give 3.
            photoCount = photoReferences.size() < 5 ? photoReferences.size() : 5;
            photoCountDown = new PhotoDowloadCountDownTimer(20 * 1000, 20 * 1000, 0);
            photoCountDown.start();

            for (int i = 0; i < photoCount; i++) {

                // The PhotoRequest is built with anchorHeight and screenWidth as limits only to
                // supply the height, width and reference for the photo URL.
                PhotoRequest photoRequest = new PhotoRequest(this, messageHandler, String.valueOf(anchorHeight), String.valueOf(screenWidth), photoReferences.get(i));
                String url = HotspotUrls.photoUrl(photoRequest.maxHeight,
                        photoRequest.maxWidth, photoRequest.photoReference);
                PhotoTask task = new PhotoTask(0);
                boolean hasUrl = false;
                photoTasks.add(task);
                if (url != null && url.length() > 0) {
                    try {
                        // The thread-pool executor lets the photos download in parallel. If the
                        // task cannot start, the exception is caught and that photo is skipped.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                url);
                        hasUrl = true;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                if (hasUrl) {
                    // The photo spinner is shown once at least one download has started; the first
                    // arriving photo hides it.
                    photoProgress.setVisibility(View.VISIBLE);
                }

            }
        }

    }

    public static class HotspotSearchCallback implements HotspotResponseListener {
        /**
         * A weak reference, so a search still running does not keep a finished activity in memory;
         * results that arrive after collection are dropped.
         */
        public final WeakReference<MapsActivity> activityRef;

        public HotspotSearchCallback(MapsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(HotspotSearchStatus status, HotspotResponse response, int errorCode) {
            if (activityRef.get() != null) {
                final MapsActivity current = activityRef.get();
                // Success posts a SearchResultTask and failure a FinishCheckTask, and both then
                // post a HideViewTask. Any other status is ignored.
                if (status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS || status == HotspotSearchStatus.HOTSPOT_SEARCH_FAILED) {
                    if (status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS) {
                        current.runOnUiThread(new SearchResultTask(this, response, status, current));
                    } else if (status == HotspotSearchStatus.HOTSPOT_SEARCH_FAILED) {
                        current.runOnUiThread(new FinishCheckTask(this, current));
                    }
                    current.runOnUiThread(new HideViewTask(this, current));
                }
            }
        }
    }

    public static class OfflineSearchCallback implements HotspotResponseListener {
        public final WeakReference<MapsActivity> activityRef;

        public OfflineSearchCallback(MapsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(final HotspotSearchStatus status, final HotspotResponse response, int errorCode) {
            if (activityRef.get() != null) {
                final MapsActivity current = activityRef.get();
                // Every status, including failures, is forwarded so HotspotSearchRunnable can
                // update the list either way.
                current.runOnUiThread(new HotspotSearchRunnable(this, status, response, current));
            }
        }

    }

    public class GpsSearchCallback implements HotspotResponseListener {

        public LocationService locationService;
        public final WeakReference<MapsActivity> activityRef;

        public GpsSearchCallback(MapsActivity activity) {
            // The SDK must be initialized before construction, because the location store is
            // captured here once.
            HotspotSdk.checkInitialized();
            this.locationService = HotspotSdk.hotspotStore;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(HotspotSearchStatus status, HotspotResponse response, int errorCode) {
            if (activityRef.get() != null) {
                final MapsActivity current = activityRef.get();
                // Only offline-search successes of the HOTSPOT response type are loaded; every
                // other response is dropped.
                if (status == HotspotSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                    if (response.getResponseType() == HotspotResponse.ResponseType.HOTSPOT) {
                        current.runOnUiThread(new HotspotsLoadTask(this, response, current));
                    }
                }
            }
        }
    }

    public static class BoundsSearchCallback implements HotspotResponseListener {
        /**
         * Region set by onCameraIdle just before the bound search starts. While it is null the
         * filtered list is empty, but it is still posted.
         */
        public LatLngBounds bounds;
        public final WeakReference<MapsActivity> activityRef;

        public BoundsSearchCallback(MapsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onHotspotResponse(HotspotSearchStatus status, HotspotResponse response, int errorCode) {
            if (activityRef.get() != null) {
                final MapsActivity current = activityRef.get();
                if (status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS && response != null) {

                    if (status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS) {
                        try {
                            if (response.getResponseType() == HotspotResponse.ResponseType.HOTSPOT) {
                                // Duplicates, as judged by Hotspot2 equality, are removed and
                                // first-seen order is kept.
                                LinkedHashSet<Hotspot2> uniqueLocations = new LinkedHashSet<>(response.getHotspots());
                                List<Hotspot2> hotspots = new ArrayList<>();
                                if (bounds != null) {
                                    for (Hotspot2 location : uniqueLocations) {
                                        if (bounds.contains(new LatLng(location.latitude, location.longitude))) {
                                            hotspots.add(location);
                                        }
                                    }
                                }
                                current.runOnUiThread(new ListUpdateTask(this, current, hotspots));
                            }
                        } catch (NullPointerException e) {
                            // a malformed response is ignored
                        }

                    }
                }
            }
        }
    }

    /**
     * Keeps the activity weakly, together with the query it was created for.
     */
    public static class QueryCallback implements OfflineDownloadCallback {
        public final WeakReference<MapsActivity> activityRef;
        public final String query;

        public QueryCallback(MapsActivity activity, String query) {
            activityRef = new WeakReference<>(activity);
            this.query = query;
        }
    }

    public static class LocationChangeListener implements location.provider.LocationChangeListener {

        public final WeakReference<MapsActivity> activityRef;
        /**
         * Passed on to LocationUpdateTask with the fix, so the task can tell live-map fixes from
         * offline ones.
         */
        public final Mode mode;

        public LocationChangeListener(MapsActivity activity, Mode locationmode) {
            activityRef = new WeakReference<>(activity);
            mode = locationmode;
        }

        @Override
        public void onLocationChanged(final Location location) {
            if (activityRef.get() != null) {
                final MapsActivity current = activityRef.get();
                // Fixes can arrive on any thread; the update is always applied on the UI thread.
                current.runOnUiThread(new LocationUpdateTask(this, current, location));
            }

        }

        public enum Mode {
            LOCATION, OFFLINE_LOCATION;
        }
    }

    /**
     * Runs on handlerThread so the blocking geocoder stays off the UI thread. It stops handling
     * messages once the activity is finishing or has been collected.
     */
    public static class GeocodeHandler extends Handler {
        public int retryCount = 0;
        public final WeakReference<MapsActivity> activityRef;

        public GeocodeHandler(Looper looper, MapsActivity activity) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MapsActivity current = activityRef.get();
            if (current != null && !current.isFinishing()) {
                // Message 10 asks the store to show the location-enable prompt again and
                // reschedules itself every 3 s until the prompt appears.
                if (msg.what == 10) {
                    HotspotSdk.checkInitialized();
                    boolean locationEnable = HotspotSdk.hotspotStore.requestLocationEnable(current);
                    if (locationEnable) {
                        current.locationRequested = true;
                    } else {
                        sendEmptyMessageDelayed(10, 3000);
                    }

                }
                if (msg.what == 11 || msg.what == 12) {
                    current.updateOnUiThread(current, View.VISIBLE, false);
                    LatLng geoLoc = null;
                    // Message 11 resets the count and message 12 increments it. A lookup that
                    // keeps failing runs once, then retries every 10 s, and gives up when the
                    // eighth retry arrives with a count of 8.
                    if (msg.what == 11) {
                        retryCount = 0;
                    } else {
                        retryCount++;
                    }
                    // Giving up restores gestures, hides the map progress and shows the retry
                    // toast.
                    if (retryCount > 7) {
                        current.updateOnUiThread(current,
                                View.GONE, true);
                        Toast.makeText(current.getApplicationContext(),
                                current.getString(R.string.ls_geocoding_retry_message),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    String locationName = "";
                    if (msg.obj != null && msg.obj instanceof String) {
                        locationName = (String) msg.obj;
                    }
                    // An empty or non-string name ends the message without a lookup.
                    if (locationName.equals("")) {
                        return;
                    }
                    List<Address> addressList = null;
                    Geocoder geocoder = new Geocoder(current.getBaseContext());
                    try {
                        // Only the best match is asked for. An IOException schedules a retry in 10
                        // s that carries the same name.
                        addressList = geocoder.getFromLocationName(locationName, 1);
                    } catch (IOException e) {
                        Message geoMsg = new Message();
                        geoMsg.what = 12;
                        geoMsg.obj = locationName;
                        sendMessageDelayed(geoMsg, 10000);
                        return;
                    }
                    // Handle case where no address was found.
                    if (addressList == null || addressList.size() <= 0) {
                        current.updateOnUiThread(current,
                                View.GONE, true);
                        Toast.makeText(current.getApplicationContext(),
                                current.getString(R.string.ls_geocoding_retry_message),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Address address = addressList.get(0);
                        geoLoc = new LatLng(address.getLatitude(), address.getLongitude());
                        // The camera moves on the UI thread, and MoveCameraTask gets the name that
                        // was searched.
                        current.runOnUiThread(new MoveCameraTask(this, current, geoLoc, locationName));
                    }
                }
            }

        }
    }

    // Static access used by the map's helper classes in app.location.
    public static GoogleMap getMap(MapsActivity activity) { return activity.map; }
    public static ProgressBar getProgressBar(MapsActivity activity) { return activity.progressBar; }
    public static HotspotListFragment getSlidingFragment(MapsActivity activity) { return activity.slidingFragment; }
    public static RenleLin getRenleLin(MapsActivity activity) { return activity.renleLin; }
    public static SearchView getSearchView(MapsActivity activity) { return activity.searchView; }
    public static LSInfoBottomSheetBehavior getBottomSheet(MapsActivity activity) { return activity.bottomSheet; }
    public static Location getCurrentLocation(MapsActivity activity) { return activity.currentLocation; }
    public static void setCurrentLocation(MapsActivity activity, Location location) { activity.currentLocation = location; }
    public static Marker getSelectedMarker(MapsActivity activity) { return activity.selectedMarker; }
    public static void setSelectedMarker(MapsActivity activity, Marker marker) { activity.selectedMarker = marker; }
    public static void setSelectedId(MapsActivity activity, String id) { activity.selectedId = id; }
    public static List<Hotspot2> getHotspots(MapsActivity activity) { return activity.hotspots; }
    public static void setHotspots(MapsActivity activity, List<Hotspot2> hotspots) { activity.hotspots = hotspots; }
    public static int getPinCount(MapsActivity activity) { return activity.pinCount; }
    public static void setPinCount(MapsActivity activity, int pinCount) { activity.pinCount = pinCount; }
    public static Handler getHandler(MapsActivity activity) { return activity.messageHandler; }
    public static GpsSearchCallback getLocationListener(MapsActivity activity) { return activity.gpsCallback; }
    public static List<PhotoTask> getPhotoTasks(MapsActivity activity) { return activity.photoTasks; }
    public static List<Bitmap> getPhotoBitmaps(MapsActivity activity) { return activity.alPhotos; }
    public static ViewPager getPhotoPager(MapsActivity activity) { return activity.photoPager; }
    public static ProgressBar getPhotoProgress(MapsActivity activity) { return activity.photoProgress; }
    public static boolean isActivityDestroyed(MapsActivity activity) { return activity.destroyed; }
    /**
     * Checks the type as well as the tag, because the save-name dialog is added with the same tag.
     */
    public static boolean isFeedbackDialogShown(MapsActivity activity) { return activity.getFragmentManager().findFragmentByTag("MapsActivity") instanceof ErrorDialogFragment; }
    public static double zoomForLatitude(MapsActivity activity, double latitude) { return activity.zoomForLatitude(latitude); }
    public static void addLocationMarker(MapsActivity activity, Hotspot2 location) { activity.addLocationMarker(location); }
    /**
     * The two handleInfo overloads are chosen by argument type: a cluster draws a cluster marker
     * and a place record refreshes the contact buttons.
     */
    public static void handleInfo(MapsActivity activity, HotspotCluster cluster) { activity.onClusterResult(cluster); }
    public static void handleInfo(MapsActivity activity, HotspotGPRecord info) { activity.updateContactButtons(info); }
    public static void loadPhotos(MapsActivity activity, List<String> photoReferences) { activity.loadPhotos(photoReferences); }
    public static void startDetailQuery(MapsActivity activity, String placeId) { activity.startDetailQuery(placeId); }
    public static void openNavigation(MapsActivity activity, Hotspot2 location) { activity.openNavigation(location); }
    public static void openSavedLocations(MapsActivity activity) { activity.openSavedLocations(); }
    public static void showFeedbackDialog(MapsActivity activity) { activity.showFeedbackDialog(); }
    public static void showOfflineMessage(MapsActivity activity) { activity.showOfflineMessage(); }
    public static void searchOfflineDb(MapsActivity activity, String query) { activity.searchOfflineDb(query); }
    public static void sendGeocodeMessage(MapsActivity activity, String where) { activity.sendGeocodeMessage(where); }
    public static void updateOnUiThread(MapsActivity activity, MapsActivity current, int mapProgressVisibility, boolean enableGestures) { activity.updateOnUiThread(current, mapProgressVisibility, enableGestures); }
}
