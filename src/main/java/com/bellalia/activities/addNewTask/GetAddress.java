/*
 * Lets the agent enter an address and a latitude and longitude for a new task, then hands them
 * back to the calling screen. The framework calls init first to inflate the layout and attach
 * click handling, then render to set the title and prefill the point. Save runs returnAddress,
 * which checks the point, fills an empty address and sets the result. Back sets a cancelled result
 * with no data.
 */
package com.bellalia.activities.addNewTask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.location.LocationUtils;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;
import com.google.android.gms.maps.model.LatLng;

/**
 * Picks the address of a new task's pickup or delivery (extra "address_type": "pickup",
 * "delivery" or "address"). The agent types the address and the point; the point starts at the
 * device's last position. Returns RESULT_OK with "selected_address" (String) and
 * "selected_latlng" (LatLng).
 */
public class GetAddress extends BaseActivity implements View.OnClickListener {

    private EditText etAddress, etLatitude, etLongitude;

    @Override
    protected void init(int layoutResourceId) {
        // The layout is fixed here, and the layoutResourceId argument is not used.
        super.init(R.layout.activity_get_address);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etLatitude = (EditText) findViewById(R.id.etLatitude);
        etLongitude = (EditText) findViewById(R.id.etLongitude);
        Utils.setOnClickListener(this, findViewById(R.id.rlBack), findViewById(R.id.rlSave));
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        // Any value other than "pickup" or "delivery", including a missing extra, gets the plain
        // address title.
        String type = Utils.assign(getIntent().getStringExtra("address_type"));
        ((TextView) findViewById(R.id.tvTitle)).setText("pickup".equals(type) ? R.string.pickup_address
                : "delivery".equals(type) ? R.string.delivery_address : R.string.address);
        // Prefill only on first creation, so after a rotation the restored fields keep what the
        // agent typed.
        if (savedInstanceState == null) {
            LatLng latLng = LocationUtils.getLastLatLng(this);
            etLatitude.setText(String.valueOf(latLng.latitude));
            etLongitude.setText(String.valueOf(latLng.longitude));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.rlSave:
                returnAddress();
                break;
        }
    }

    /**
     * Checks the point, fills an empty address from it, and returns both.
     */
    private void returnAddress() {
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(Utils.get(etLatitude).trim());
            longitude = Double.parseDouble(Utils.get(etLongitude).trim());
        } catch (NumberFormatException e) {
            // NaN fails every comparison, so text that cannot be parsed is rejected by the range
            // check below, the same as an out-of-range value.
            latitude = longitude = Double.NaN;
        }
        // The negated form also rejects NaN. For example, latitude 91 fails, while -90 and 180
        // pass. The error appears on the latitude field even when only the longitude is wrong.
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
            Utils.setErrorOn(etLatitude, getString(R.string.invalid_location_text));
            return;
        }
        LatLng latLng = new LatLng(latitude, longitude);
        String address = Utils.get(etAddress).trim();
        // A blank address is filled by looking up the typed point through LocationUtils.
        if (address.isEmpty()) {
            address = LocationUtils.getAddressFromLatLng(this, latLng);
        }
        Intent data = new Intent();
        data.putExtra("selected_address", address);
        data.putExtra("selected_latlng", latLng);
        // The result must be set before the screen exits for the caller to receive it.
        setResult(RESULT_OK, data);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        // Backing out returns no extras, so the caller keeps its previous address.
        setResult(RESULT_CANCELED);
        Transition.exit(this);
    }
}
