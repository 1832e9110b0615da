/*
 * Runs a single taxi-style task on one screen, from pickup through the ride to completion. The
 * task comes from the launching intent or from saved state, and render() redraws the screen from
 * it. When isEditable is false it shows the pickup view: the customer address and a pickup marker.
 * When isEditable is true it shows the in-ride view: destination, chronometer, metered distance
 * and fare. The two sliders start status changes along resolveAction, an optional confirmation, an
 * optional reason dialog, sendLocationAndChangeTaskStatus and then changeTaskStatus, which posts
 * or caches the status before updateTask records it and chooses the next screen. The methods share
 * currentTask, totalDistance, lastLatLng and mMap, which stays null until onMapReady.
 */
package com.bellalia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bellalia.HomeActivity;
import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Codes;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.database.RealmOperations;
import com.bellalia.dialog.ConfirmationDialog;
import com.bellalia.dialog.TaskNotificationDialog;
import com.bellalia.location.LocationUtils;
import com.bellalia.metering.PathUploadReceiver;
import com.bellalia.metering.utils.MapUtils;
import com.bellalia.model.AppNotification;
import com.bellalia.model.AppOptionalField;
import com.bellalia.model.CustomField;
import com.bellalia.model.Extras;
import com.bellalia.model.FareStructure;
import com.bellalia.model.FleetInfo;
import com.bellalia.model.Task;
import com.bellalia.model.TaskHistory;
import com.bellalia.plugin.InvertSlider;
import com.bellalia.plugin.PausableChronometer;
import com.bellalia.plugin.Slider;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.NetworkUtils;
import com.bellalia.utility.Prefs;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

import java.text.DecimalFormat;
import java.util.Date;

public class TaxiActivity extends FragmentActivity implements OnMapReadyCallback, Slider.Listener,
        InvertSlider.Listener, View.OnClickListener, TaskNotificationDialog.Listener, PausableChronometer.Listener {

    /**
     * Passed to Utils.searchPlace when the destination card is tapped, and matched again in
     * onActivityResult to pick out the place result.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * These ids are final fields set from constants, so onClick can use them directly as switch
     * case labels.
     */
    private final int iMyLocation = R.id.rlMyLocation;
    private final int iContactCall = R.id.rlCall;
    private final int iContactMessage = R.id.rlMessage;
    private final int iNavigation = R.id.fabNavigation;
    private final int iDestination = R.id.cvDestination;
    /**
     * Shows at most one decimal place and drops a trailing zero: 2.46 becomes "2.5" and 3.0
     * becomes "3". It formats both distance and fare.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private LinearLayout llCustomerAddress, llRideData;
    private TextView tvAddress, tvDistance, tvFare, tvDestination, tvLoadingText, tvSliderText, tvInvertSliderText;
    private RelativeLayout rlSliderPositive, rlSliderNegative;
    private PausableChronometer rideTimeChronometer;
    private CardView cvDestination;
    private FloatingActionButton fabNavigation;
    private Task currentTask;
    private GoogleMap mMap;
    private Slider slider;
    private InvertSlider sliderInvert;
    private ProgressBar progressBar;
    /**
     * destinationLatLng is set by render or updateDestination; lastLatLng is the previous accepted
     * location fix, from which each distance increment is measured.
     */
    private LatLng destinationLatLng, lastLatLng;
    /**
     * minPickDistance stays 0 when its custom field is missing or not a number, and then any
     * distance above zero from the pickup blocks the ride start. totalDistance is raw and is
     * converted only for display.
     */
    private double minPickDistance, totalDistance = 0;
    private FareStructure fareStructure;
    private String distanceUnit, currencySymbol;
    /**
     * Stays 0 if the custom field does not parse, which makes every displayed distance and its
     * fare input 0.
     */
    private double distanceConversionFactor;
    private final String TAG = TaxiActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi);
        init(savedInstanceState);
    }

    /**
     * The launching intent must carry a Task under the Task class name. A recreated activity reads
     * the task back from the state written in onSaveInstanceState instead. If neither holds a
     * task, the customer name lookup below fails.
     */
    private void init(Bundle savedInstanceState) {
        if (currentTask == null) {
            Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
            currentTask = bundle.getParcelable(Task.class.getName());
        }
        TextView tvCustomerName = (TextView) findViewById(R.id.tvTitle);
        tvCustomerName.setText(Utils.assign(currentTask.getCustomerName()));

        llCustomerAddress = (LinearLayout) findViewById(R.id.llCustomerAddress);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        cvDestination = (CardView) findViewById(R.id.cvDestination);
        tvDestination = (TextView) findViewById(R.id.tvDestinationAddress);

        llRideData = (LinearLayout) findViewById(R.id.llRideData);
        TextView tvRideTimeLabel = (TextView) findViewById(R.id.tvRideTimeLabel);
        rideTimeChronometer = (PausableChronometer) findViewById(R.id.rideChronometer);
        rideTimeChronometer.setListener(this);
        TextView tvDistanceLabel = (TextView) findViewById(R.id.tvDistanceLabel);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        TextView tvFareLabel = (TextView) findViewById(R.id.tvFareLabel);
        tvFare = (TextView) findViewById(R.id.tvFare);

        tvLoadingText = (TextView) findViewById(R.id.tvLoadingText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rlSliderPositive = (RelativeLayout) findViewById(R.id.rlSliderPositive);
        slider = (Slider) findViewById(R.id.slider);
        slider.setListener(this);
        tvSliderText = (TextView) findViewById(R.id.tvSliderText);
        rlSliderNegative = (RelativeLayout) findViewById(R.id.rlSliderNegative);
        sliderInvert = (InvertSlider) findViewById(R.id.sliderInvert);
        sliderInvert.setListener(this);
        tvInvertSliderText = (TextView) findViewById(R.id.tvInvertSliderText);
        fabNavigation = (FloatingActionButton) findViewById(R.id.fabNavigation);
        // Runs before the map exists, so updateMap does nothing here; the map is drawn later from
        // onMapReady and its loaded callback.
        render();

        // The map arrives asynchronously through onMapReady on this activity.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        Utils.setOnClickListener(this, findViewById(iMyLocation), findViewById(iContactCall),
                findViewById(iContactMessage), fabNavigation, cvDestination);
        Font.bind(this, 0, tvAddress, tvCustomerName, tvDestination, tvInvertSliderText, tvSliderText,
                tvFareLabel, tvFare, tvRideTimeLabel, rideTimeChronometer, tvDistance, tvDistanceLabel);
    }

    /**
     * Redraws the whole screen from currentTask and is called again after each status change,
     * failed request and server refresh. A task with no status, an already completed task, or one
     * whose vertical is not 1 sends the driver back to the home screen.
     */
    private void render() {
        if (currentTask.getTaskStatus() == Constants.TaskStatus.NONE || currentTask.isCompleted()
                || currentTask.getVertical() != 1) {
            performBackAction();
        }
        tvSliderText.setText(currentTask.getNextPositiveStatusTaxiText());
        tvInvertSliderText.setText(currentTask.getNextNegativeStatusTaxiText());

        tvLoadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        tvAddress.setText(Utils.assign(currentTask.getJobAddress()));
        tvAddress.setSelected(true);
        // A missing or non-numeric minPickupDistance field leaves the previous value in place
        // instead of failing the render.
        try {
            minPickDistance = Double.parseDouble(getCustomFieldData("minPickupDistance"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sliders go back to their rest positions on every render, so a completed slide never
        // stays visible after the status update.
        resetSliders();
        // isEditable selects the in-ride layout: metering, destination card and ride data in place
        // of the customer address.
        if (currentTask.isEditable()) {
            updateInRideData();
            // Navigation is hidden first and shown again only when the destination coordinates
            // below parse.
            fabNavigation.setVisibility(View.GONE);
            // An empty result means the destinationAddress field is absent; the card then keeps
            // its previous text.
            if (!getCustomFieldData("destinationAddress").isEmpty()) {
                tvDestination.setText(getCustomFieldData("destinationAddress"));
                tvDestination.setSelected(true);
                try {
                    double lat = Double.parseDouble(getCustomFieldData("destinationLatitude")),
                            longitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));

                    destinationLatLng = new LatLng(lat, longitude);
                    fabNavigation.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    tvDestination.setText("");
                }
            }
        }
        updateMap();
        llCustomerAddress.setVisibility(currentTask.isEditable() ? View.GONE : View.VISIBLE);
        Utils.setVisibility(currentTask.isEditable() ? View.VISIBLE : View.GONE, cvDestination, llRideData);
        Utils.setVisibility(View.VISIBLE, rlSliderPositive, rlSliderNegative);
        // Which negative action is offered depends on the task's status and options, worked out
        // below.
        manageNegativeButtonsVisibility(rlSliderNegative);
    }

    /**
     * Reads unit, currency symbol and conversion factor from the task's custom fields. The fare
     * structure is built from the same fields, or from null when the task has none. It must run
     * before setInRideData, whose fare text needs all of these.
     */
    private void updateInRideData() {
        Log.i("Unit", "==" + getCustomFieldData("distanceUnit"));
        distanceUnit = getCustomFieldData("distanceUnit");
        currencySymbol = getCustomFieldData("currencySymbol");
        try {
            distanceConversionFactor = Double.parseDouble(getCustomFieldData("distanceConversionFactor"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        fareStructure = new FareStructure(currentTask.hasCustomFields() ? currentTask.getFields().getCustom_field() : null);

        setInRideData();

    }

    /**
     * Seeds the chronometer with the ride time recorded on the task and formats it as hh:mm:ss.
     * For example, 3723000 ms gives h = 1, m = (3723000 - 3600000) / 60000 = 2 and s = (3723000 -
     * 3600000 - 120000) / 1000 = 3, so the text is "01:02:03".
     */
    private void setInRideData() {
        long timeR = currentTask.getRideTimeTillArrived();
        // Setting elapsedTime lets the chronometer resume from the task's recorded time instead of
        // zero.
        rideTimeChronometer.elapsedTime = timeR;
        int hR = (int) ((timeR / 3600000));
        int mR = (int) (timeR - (hR * 3600000)) / 60000;
        int sR = (int) (timeR - (hR * 3600000) - (mR * 60000)) / 1000;
        String hhR, mmR, s;
        hhR = hR < 10 ? "0" + hR : hR + "";
        mmR = mR < 10 ? "0" + mR : mR + "";
        s = sR < 10 ? "0" + sR : sR + "";
        rideTimeChronometer.setText(hhR + ":" + mmR + ":" + s);
        // Metering restarts from the distance stored on the task, so each render replaces any
        // locally added distance with the task's value.
        totalDistance = currentTask.getDistance();
        updateDistanceFareTexts();

        // The meter runs only during the ride; at arrival it stands at the ride's time and fare.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.STARTED) {
            rideTimeChronometer.start();
        } else {
            rideTimeChronometer.stop();
        }
    }

    /**
     * Recenters the camera on the driver, adds the distance since the last accepted fix, and
     * rewrites the distance and fare texts. It runs from setInRideData and each time the
     * chronometer calls updateFare, and it is synchronized so two updates cannot add the same
     * increment twice.
     */
    public synchronized void updateDistanceFareTexts() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(LocationUtils.getLastLatLng(this)).zoom(13).build()));
        }

        Location currentLocation = LocationUtils.getLastGoodLocation(this);
        // A fix is counted only when both latitude and longitude differ from 0. A fix with either
        // coordinate at 0 is skipped and leaves lastLatLng as it was.
        if (com.bellalia.metering.utils.Utils.compareDouble(currentLocation.getLatitude(), 0) != 0
                && com.bellalia.metering.utils.Utils.compareDouble(currentLocation.getLongitude(), 0) != 0) {
            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // The first accepted fix only sets the starting point, so no distance is added for it.
            if (lastLatLng != null) {

                totalDistance += MapUtils.distance(lastLatLng, currentLatLng);
            }
            lastLatLng = currentLatLng;
        }

        // The cast binds to elapsedTime before the division, so this is whole minutes, truncated:
        // 150000 ms gives 2.
        double totalTimeInMin = (int) rideTimeChronometer.elapsedTime / 60000;

        // The stored distance is made positive and then scaled. For example, 1234 with a factor of
        // 0.001 gives 1.234, which is shown as "1.2".
        double totalDistanceInUnit = Math.abs(totalDistance) * distanceConversionFactor;

        // The unit is singular only when the formatted value is exactly "1", which includes 0.96
        // rounding to "1". Otherwise an "s" is appended, so 0 and 1.2 both get the plural.
        if (decimalFormat.format(totalDistanceInUnit).equalsIgnoreCase("1")) {
            tvDistance.setText(decimalFormat.format(totalDistanceInUnit) + " " + distanceUnit);
        } else {
            tvDistance.setText(decimalFormat.format(totalDistanceInUnit) + " " + distanceUnit + "s");
        }

        // The fare uses the converted distance and the whole elapsed minutes, and the currency
        // symbol goes in front of the formatted amount.
        tvFare.setText(currencySymbol + decimalFormat.format(fareStructure.calculateFare(totalDistanceInUnit,
                totalTimeInMin)));
    }

    /**
     * Returns the first custom field whose label matches, ignoring case, taking its value from
     * Utils.assign over the field's fleet data and data. It returns "" when the task has no custom
     * fields or no label matches, so callers must handle the empty case, either with isEmpty or
     * with a parse that fails.
     */
    private String getCustomFieldData(String label) {
        String data = "";
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.getLabel().equalsIgnoreCase(label)) {
                    data = Utils.assign(customField.getFleet_data(), customField.getData());
                    return data;
                }
            }
        }
        return data;
    }

    /**
     * Does nothing until the map is ready. clear() also removes any destination marker added by
     * updateDestination. Before the ride, it fits the pickup marker and the driver into view with
     * 100 px padding. During the ride, it shows a tilted close-up on the driver.
     */
    private void updateMap() {
        if (mMap != null && currentTask != null) {
            mMap.clear();
            if (!currentTask.isEditable()) {
                MarkerOptions options = new MarkerOptions()
                        .position(currentTask.getLatLng())
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_intransit));
                mMap.addMarker(options);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(currentTask.getLatLng());
                builder.include(LocationUtils.getLastLatLng(this));
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(LocationUtils.getLastLatLng(this))
                        .zoom(13)
                        .tilt(41.25f)
                        .build()));
            }
        }
    }

    /**
     * Without location permission setMyLocationEnabled throws SecurityException; catching it lets
     * the rest of the map setup still run.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The map's own location button is turned off because rlMyLocation does the same
        // recentering in onClick.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(LocationUtils.getLastLatLng(this))
                .zoom(13)
                .tilt(41.25f)
                .build()));
        // The bounds-based camera in updateMap needs the map to be laid out, so the full redraw
        // waits for the loaded callback.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                updateMap();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same key that init reads on recreation.
        outState.putParcelable(Task.class.getName(), currentTask);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSlide() {
        tvSliderText.setVisibility(View.INVISIBLE);
    }

    /**
     * When the slide reaches the end and the next status is the ride start, the driver must be
     * within minPickDistance of the pickup. Otherwise the sliders reset, a snackbar explains why,
     * and no status change is sent.
     */
    @Override
    public void onSlideCompleted(boolean isMax) {
        if (isMax && currentTask.getNextPositiveStatus() == Constants.TaskStatus.STARTED) {
            if (MapUtils.distance(LocationUtils.getLastLatLng(this), currentTask.getLatLng()) > minPickDistance) {
                resetSliders();
                Utils.snackBar(this, getString(R.string.outside_pickup_radius_error), 2);
                return;
            }
        }
        if (isMax)
            resolveAction(true);
        // A slide released before the end shows the label again; a finished slide keeps it hidden
        // while the action runs.
        tvSliderText.setVisibility(isMax ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onInvertSlide() {
        tvInvertSliderText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onInvertSlideCompleted(boolean isMax) {
        // Same as the positive slider, except the negative slide has no distance check.
        if (isMax)
            resolveAction(false);
        tvInvertSliderText.setVisibility(isMax ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The positive slider rests at 0 and the inverted one at 100. Both labels are made visible
     * again 50 ms later through a Handler on the calling thread.
     */
    public void resetSliders() {
        if (slider != null) {
            slider.setProgress(0);
            sliderInvert.setProgress(100);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.setVisibility(View.VISIBLE, tvSliderText, tvInvertSliderText);
                }
            }, 50);
        }
    }

    /**
     * The task's "confirm" optional field decides whether the driver must confirm in a dialog
     * before the status change goes out.
     */
    private void resolveAction(boolean isPositive) {
        AppOptionalField confirmPopUp = currentTask.getAppOptionalField("confirm");
        if (confirmPopUp != null && confirmPopUp.isShow()) {
            askUserToChangeTaskStatus(isPositive);
        } else {
            performChangeTaskStatusAction(isPositive);
        }
    }

    /**
     * Decline is offered only on assigned tasks. During the ride the negative slider hides when
     * the failed option is set. It is always hidden on completed tasks. In other statuses it hides
     * when the cancel option is set.
     */
    private void manageNegativeButtonsVisibility(View negativeActionView) {
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            negativeActionView.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
        } else if (currentTask.isEditable()) {
            negativeActionView.setVisibility(currentTask.isFailedOption() ? View.GONE : View.VISIBLE);
        } else if (currentTask.isCompleted()) {
            negativeActionView.setVisibility(View.GONE);
        } else {
            negativeActionView.setVisibility(currentTask.isCancelOption() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Confirming continues the status change; declining only puts the sliders back.
     */
    public void askUserToChangeTaskStatus(final boolean isPositive) {
        new ConfirmationDialog.Builder(TaxiActivity.this).listener(new ConfirmationDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                performChangeTaskStatusAction(isPositive);
            }

            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {
                resetSliders();
            }
        }).build().show();
    }

    /**
     * Only negative actions can need a reason. In that case the reason dialog takes over, and the
     * sliders reset at once so a discarded dialog leaves the screen usable.
     */
    public void performChangeTaskStatusAction(boolean isPositive) {
        boolean needReason = false;
        if (!isPositive) {
            needReason = checkTaskForFailure();
        }
        if (needReason) {
            addReasonDialog();
            resetSliders();
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null);
        }
    }


    /**
     * True when the next negative status would be CANCELED or FAILED, the two outcomes that
     * require a typed reason.
     */
    private boolean checkTaskForFailure() {
        int intendedStatus = currentTask.getNextNegativeStatus().value;
        return (intendedStatus == Constants.TaskStatus.CANCELED.value || intendedStatus == Constants.TaskStatus.FAILED.value);
    }


    public void addReasonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_a_reason_text));

        // The root view is passed only so the inflated layout gets proper layout params; false
        // keeps it out of the window until the dialog adds it.
        ViewGroup viewGroup = (ViewGroup) this.getWindow().getDecorView().getRootView();
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.text_inpu_password, viewGroup, false);

        final EditText input = (EditText) viewInflated.findViewById(R.id.input);
        input.setHint(getString(R.string.add_a_reason_text));
        input.setTypeface(Font.getRegular(this));

        builder.setView(viewInflated);
        Utils.showSoftKeyboard(this);

        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here due to the application of listener again
            }
        });

        // Discarding logs the cancelled-reason event with the status name and closes the dialog,
        // and no status change is sent.
        builder.setNegativeButton(R.string.discard_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle params = new Bundle();
                params.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                AppManager.getInstance().logFirebaseEvent("task_failed_reason_cancelled", params);
                Utils.hideSoftKeyboard(TaxiActivity.this, input);
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replacing the listener after show() keeps the dialog open when the reason is empty;
        // getButton returns the button only once the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is trimmed, so input made only of spaces counts as empty.
                String inputText = input.getText().toString().trim();

                if (inputText.isEmpty())
                    input.setError(getString(R.string.please_add_text_to_proceed_text));
                else {
                    Bundle params = new Bundle();
                    params.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                    AppManager.getInstance().logFirebaseEvent("task_failed_reason_submitted", params);
                    sendLocationAndChangeTaskStatus(false, inputText);
                    Utils.hideSoftKeyboard(TaxiActivity.this, input);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * If the last location update is more than 5000 ms old (for example, 7 s ago), the screen
     * shows loading, clears the "hit_in_progress" pref, and hands the flag and reason to
     * PathUploadReceiver.retrievePaths. Otherwise the status change goes out directly without a
     * location error.
     */
    public void sendLocationAndChangeTaskStatus(final boolean isPositive, final String reason) {
        long lastTimeStamp = PathUploadReceiver.getLastLocationUpdated(TaxiActivity.this);
        if (System.currentTimeMillis() - lastTimeStamp > 5000) {
            showLoading();
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositive, reason);
        } else {
            changeTaskStatus(isPositive, reason, false);
        }
    }

    /**
     * With errorInLocationUpdate false, it works out the target status and then either leaves it
     * to the caching logic or posts it to the server. With errorInLocationUpdate true, no status
     * is sent; the screen is re-rendered and a retry dialog runs the whole send again with the
     * same flag and reason.
     */
    public void changeTaskStatus(final boolean isPositive, final String reason, boolean errorInLocationUpdate) {
        if (!errorInLocationUpdate) {
            final int intendedStatus;
            if (isPositive) {
                intendedStatus = currentTask.getNextPositiveStatus().value;
            } else {
                intendedStatus = currentTask.getNextNegativeStatus().value;
            }
            // A true result means the status was already applied offline or the pending queue is
            // syncing, so no request of its own is sent.
            if (!isCachingRequired(intendedStatus, isPositive, reason)) {
                CommonParams commonParams = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("job_status", intendedStatus)
                        .add("job_id", currentTask.getJob_id())
                        .add("reason", reason)
                        .add("lat", LocationUtils.getLATITUDE(this))
                        .add("lng", LocationUtils.getLONGITUDE(this))
                        .build();

                RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap())
                        .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                            @Override
                            public void success(final CommonResponse commonResponse) {
                                // The local task changes only after the server accepts the status,
                                // and then the stored copy is updated to match.
                                updateTask(intendedStatus);
                                RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                            }

                            @Override
                            public void failure(APIError error) {
                                final TaxiActivity activity = TaxiActivity.this;
                                // Rendering first undoes showLoading and resets the sliders, so
                                // the driver can try again.
                                render();
                                switch (Codes.StatusCode.get(error.getStatusCode())) {
                                    case NETWORK_ERROR:
                                        // With caching enabled, a network failure still applies
                                        // the status locally and queues it for the sync, as offline.
                                        if (AppManager.getInstance().isCachingEnable(activity)) {
                                            updateTask(intendedStatus);
                                            RealmOperations.updateRealmDatabase(activity, currentTask);
                                            RealmOperations.insertPendingAction(activity, currentTask.getJob_id(), null + "", intendedStatus, reason);
                                        } else {
                                            Utils.snackBar(TaxiActivity.this, error.getMessage(), findViewById(R.id.rlParent), Snackbar.LENGTH_LONG);
                                        }
                                        break;
                                    default:
                                        // Any other failure only shows the server message; the
                                        // task keeps its previous status.
                                        Utils.snackBar(TaxiActivity.this, error.getMessage(), findViewById(R.id.rlParent), Snackbar.LENGTH_LONG);
                                }
                            }
                        });
            }
        } else {
            render();
            new com.bellalia.dialog.AlertDialog.Builder(this).message(getString(R.string.remote_server_failed_error)).button(R.string.retry_text)
                    .listener(new com.bellalia.dialog.AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            sendLocationAndChangeTaskStatus(isPositive, reason);
                        }
                    }).build().show();
            // Records that the location update failed before the status change could be sent.
            Bundle params = new Bundle();
            params.putString("api", "update_fleet_location");
            AppManager.getInstance().logFirebaseEvent("api_failure", params);
        }
    }

    /**
     * Applies the new status locally and appends a state_changed history entry. For a completed
     * task without a delivery, it shows the invoice when the task succeeded and its extras hold
     * one, and otherwise goes home. Every other case just re-renders.
     */
    public void updateTask(final int intendedStatus) {
        currentTask.setJob_status(intendedStatus + "");
        // The distance metered so far goes on from here after the redraw.
        currentTask.setDistance(totalDistance);
        TaskHistory historyItem = new TaskHistory();
        historyItem.setType("state_changed");
        historyItem.setDescription(getString(currentTask.getTaskStatusDescription())
                + " " + getString(R.string.at_text));
        // The local time is formatted with a literal 'Z' and then converted with convertToUTC
        // before it is stored on the history item.
        String localDate = DateUtils.getInstance().getFormattedDate(new Date(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                utcDateTime = DateUtils.getInstance().convertToUTC(localDate);
        historyItem.setCreation_datetime(utcDateTime);
        currentTask.getTask_history().add(historyItem);
        if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
            boolean isInvoiceAvailable = (currentTask.isSuccessful()
                    && currentTask.getFields().hasExtras()
                    && currentTask.getFields().getExtras().hasInvoice()) ? true : false;
            Log.i("isInvoiceAvailable", "==" + isInvoiceAvailable);
            if (isInvoiceAvailable) {
                showInvoice();
            } else {
                performBackAction();
            }
        } else {
            render();
        }
    }

    /**
     * Applies only when caching is enabled. When the device is offline, the status is applied and
     * saved locally and queued as a pending action. When online with pending actions, those are
     * synced along with this flag and reason. Both cases return true so the caller sends nothing
     * itself; any other case returns false.
     */
    private boolean isCachingRequired(final int intendedStatus, final boolean isPositive, final String reason) {
        if (AppManager.getInstance().isCachingEnable(TaxiActivity.this)) {
            if (!NetworkUtils.isDeviceOnline(TaxiActivity.this)) {
                updateTask(intendedStatus);
                RealmOperations.updateRealmDatabase(TaxiActivity.this, currentTask);
                RealmOperations.insertPendingAction(TaxiActivity.this, currentTask.getJob_id(), null + "", intendedStatus, reason);
                return true;
            } else if (RealmOperations.isPending(TaxiActivity.this)) {
                RealmOperations.syncPendingTask(TaxiActivity.this, isPositive, reason);
                return true;
            }
        }
        return false;
    }

    /**
     * Hides every control while the path upload runs; the next render hides the loading views
     * again.
     */
    public void showLoading() {
        rlSliderPositive.setVisibility(View.GONE);
        rlSliderNegative.setVisibility(View.GONE);
        llRideData.setVisibility(View.GONE);
        tvLoadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves for HomeActivity and passes the stored fleet info along as an extra.
     */
    public void performBackAction() {
        Utils.hideSoftKeyboard(this);
        Bundle extras = new Bundle();
        extras.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        Transition.transit(this, HomeActivity.class, true, extras);
    }

    /**
     * Fetches the task's extras. When they hold invoice HTML, it stores them on the task and opens
     * RideCompletedWebView. Otherwise it clears the invoice and goes home, or re-renders when the
     * task has a delivery. A failed request goes home.
     */
    public void showInvoice() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();

        RestClient.getApiInterface(this).getExtras(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        final Extras extras = commonResponse.toResponseModel(Extras.class);
                        if (extras.getInvoice_html() != null) {
                            currentTask.getFields().setExtras(extras);
                            Bundle bundleWebData = new Bundle();
                            bundleWebData.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
                            Transition.transit(TaxiActivity.this, RideCompletedWebView.class, bundleWebData);
                        } else {
                            currentTask.getFields().getExtras().setInvoice("");
                            if (!currentTask.hasDelivery()) {
                                performBackAction();
                            } else {
                                currentTask.getFields().getExtras().setInvoice("");
                                if (!currentTask.hasDelivery()) {
                                    performBackAction();
                                } else {
                                    render();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        performBackAction();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iContactCall:
                // Masked tasks route the call through the server rather than dialing the
                // customer's number directly.
                if (currentTask.hasMasking()) {
                    AppManager.getInstance().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else {
                    Utils.openCallDialer(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_detail_view_call");
                }
                break;
            case iContactMessage:
                Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                break;
            case iDestination:
                Utils.searchPlace(this, 1, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                break;
            case iMyLocation:
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(LocationUtils.getLastLatLng(this))
                            .zoom(13)
                            .tilt(41.25f)
                            .build()));
                }
                break;
            case iNavigation:
                // Navigation goes to the chosen destination during the ride and to the pickup
                // before it.
                Utils.openNavigationApp(this, currentTask.isEditable() ? destinationLatLng : currentTask.getLatLng());
                break;
        }
    }

    /**
     * The snackbar is shown before the request, and neither the success nor the failure result is
     * used.
     */
    private void callMe() {
        showAlert(getString(R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void showAlert(String message) {
        Utils.snackBar(this, message, findViewById(R.id.rlParent), 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.getInstance().resume(this);
        // Registering here lets onTaskStatusChanged receive task notifications while this screen
        // is in front.
        AppManager.getInstance().registerTaskNotificationListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().onDestroy(this);
    }


    /**
     * Only the place-search result is handled here; a cancelled search shows nothing, and other
     * request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                updateDestination(place.getLatLng(), place.getAddress().toString());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Utils.snackBar(this, status.getStatusMessage(), findViewById(R.id.rlParent), Snackbar.LENGTH_LONG);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the picked place, enables navigation and marks the spot on the map, then starts the
     * chain that saves it to the server. The next updateMap clears this marker.
     */
    private void updateDestination(LatLng latLng, String address) {
        tvDestination.setText(address);
        tvDestination.setSelected(true);
        destinationLatLng = latLng;
        fabNavigation.setVisibility(View.VISIBLE);

        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_completed));
        mMap.addMarker(options);


        updateFleetData("destinationAddress", address, 0);
    }

    /**
     * Each step is sent only after the previous one succeeds, and a failure stops the chain
     * silently. Latitude and longitude are read from destinationLatLng at the moment of each
     * success, so picking a new destination mid-chain changes the values that get sent.
     */
    private void updateFleetData(final String label, final String data, final int index) {

        MultipartParams commonParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", label)
                .add("data", data)
                .add("job_id", currentTask.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).updateCustomFields(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // Address, then latitude, then longitude are sent one after another
                        if (index == 0)
                            updateFleetData("destinationLatitude", destinationLatLng.latitude
                                    + "", 1);
                        else if (index == 1)
                            updateFleetData("destinationLongitude", destinationLatLng.longitude
                                    + "", 2);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    @Override
    public void onTaskStatusChanged(int purpose, Bundle backpack) {
        if (backpack != null) {
            AppNotification appNotification = backpack.getParcelable(AppNotification.class.getName());
            if (appNotification != null) {
                if (appNotification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
                    getTaskFromServer(currentTask.getJob_id());
                }
            }
        }
    }

    /**
     * Replaces currentTask with the first task returned and re-renders. An empty result leaves the
     * screen unchanged, and a failed request goes back home.
     */
    private void getTaskFromServer(final String jobId) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();

        RestClient.getApiInterface(this).viewTaskViaId(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] taskList = commonResponse.toResponseModel(Task[].class);
                        if (taskList.length > 0) {
                            currentTask = taskList[0];
                            render();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        performBackAction();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back is blocked with a message while the ride is in progress.
        if (currentTask.isInProgress()) {
            Utils.snackBar(TaxiActivity.this, getString(R.string.complete_ride_first),
                    findViewById(R.id.rlParent), 2);
        } else {
            performBackAction();
        }
    }

    /**
     * Called by the ride chronometer through its listener, so distance and fare are re-metered as
     * the ride time runs.
     */
    @Override
    public void updateFare() {
        updateDistanceFareTexts();
    }
}
