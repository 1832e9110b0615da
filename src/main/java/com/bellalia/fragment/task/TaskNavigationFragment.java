/*
 * Shows the current task on a map with a route drawn from the stored device position, shows the
 * task's job address, and offers a button that hands turn-by-turn navigation to an external app.
 * onViewCreated calls init, which requests the map asynchronously, styles the views, wires the
 * button and reads the task from the hosting TaskActivity. onMapReady and the button listener both
 * read that task field. When the fragment is shown again after being hidden, it restores the
 * activity subtitle.
 */
package com.bellalia.fragment.task;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bellalia.R;
import com.bellalia.TaskActivity;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Keys;
import com.bellalia.location.LocationUtils;
import com.bellalia.model.Task;
import com.bellalia.plugin.GoogleMapPath;
import com.bellalia.structure.BaseFragmentX;
import com.bellalia.utility.Font;
import com.bellalia.utility.Utils;

public class TaskNavigationFragment extends BaseFragmentX implements OnMapReadyCallback {
    private TaskActivity activity;
    private Task task;

//--------- INIT FRAGMENT ---------------------------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout depends on Utils.isExternalStorageAvailable(): when it returns false, the
        // fallback layout is inflated instead of the standard one.
        return inflater.inflate(Utils.isExternalStorageAvailable() ? R.layout.fragment_task_navigation :
                R.layout.fragment_task_navigation_fallback, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);
    }

    private void init(View parentView) {
        // The cast requires the host to be a TaskActivity; any other host throws
        // ClassCastException here.
        activity = (TaskActivity) getActivity();

        // If no SupportMapFragment with this id exists, the null result makes getMapAsync throw;
        // the catch lets the address and button setup still run.
        try {
            SupportMapFragment frgGoogleMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.frgGoogleMap);
            frgGoogleMap.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvTaskAddress = (TextView) parentView.findViewById(R.id.tvTaskAddress);
        tvTaskAddress.setTypeface(Font.getRegular(activity));

        Button btnStartNavigation = (Button) parentView.findViewById(R.id.btnStartNavigation);
        btnStartNavigation.setTypeface(Font.getRegular(activity));
        btnStartNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle records which app was launched, so the analytics event below can tell
                // Waze starts from Google Maps starts.
                Bundle params = new Bundle();
                switch (AppManager.getInstance().getNavigationApp(activity)) {
                    // 1 selects Waze, anything else Google Maps
                    case 1:
                        Utils.openWazeApp(activity, task.getLatLng(), "d");
                        params.putString("navigation_app", "Waze" );
                        break;
                    default:
                        Utils.openGoogleMapsApp(activity, task.getLatLng(), "d");
                        params.putString("navigation_app", "Google Map" );
                        break;
                }
                //Firebase analytics
                AppManager.getInstance().logFirebaseEvent("task_detail_map_navigation_start", params);
            }
        });

        // The listener above reads task only when clicked, so assigning it after the listener is
        // created is enough for the button.
        task = activity.getCurrentTask();

        tvTaskAddress.setText(task.getJobAddress());
    }

//--------- SET UP GOOGLE MAP ---------------------------------


    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (googleMap != null) {
            // The location layer is enabled only when the permission check reports both location
            // permissions granted; the SecurityException catch covers a permission lost in
            // between.
            if (checkLocationPermissions()) {
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            // The traffic layer follows the user's TRAFFIC_ON_MAP setting each time the map
            // becomes ready.
            googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(activity, Keys.Setting.TRAFFIC_ON_MAP));
            // The route starts from the static coordinates held in LocationUtils, not from a fresh
            // location fix.
            LatLng currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            //draw path from the current location to the task
            GoogleMapPath googleMapPath = new GoogleMapPath(activity, googleMap, activity.getResources().getColor(R.color.app_button_normal_color), 15f);
            // The route is drawn in the app button colour with a width of 15.
            googleMapPath.draw(currentLatLng, task.getLatLng());

            //task icon marker
            googleMap.addMarker(new MarkerOptions()
                    .position(task.getLatLng())
                    .anchor(0.5f, 0.78f)
                    .icon(BitmapDescriptorFactory.fromResource(task.getMarkerIcon())));
        }
    }

    private boolean checkLocationPermissions() {
        String [] permissionsRequired = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        // Request code 1 and the explanatory string are passed along so the user can be asked for
        // coarse and fine location together.
        return AppManager.getInstance().askUserToGrantPermission(activity, permissionsRequired, getString(R.string.please_grant_permission_location_text), 1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            activity.setSubTitle(R.string.navigation);
        }
    }

}
