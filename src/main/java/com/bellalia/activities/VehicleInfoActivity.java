/*
 * Offers every transport type in a spinner, shows only the vehicle fields the picked type needs,
 * and on save posts the type code and those fields to editProfile. The spinner is filled in the
 * enum's own order, so a spinner position is also an index into TransportType.values(); the
 * listener, selectedType and the initial selection all rely on that. The fields are filled from
 * the FleetInfo only on a fresh start, so after recreation the views' own saved state stands. On
 * success the FleetInfo is updated and handed back as the result.
 */
package com.bellalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.bellalia.appdata.Dependencies;
import com.bellalia.model.FleetInfo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonParams;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.structure.BaseActivity;
import com.bellalia.utility.Transition;
import com.bellalia.utility.Utils;

/**
 * The agent's vehicle, opened from settings with the FleetInfo (request 526): the transport type
 * (Constants.TransportType) and, as the type needs, its model, colour and licence plate. Save
 * sends them through editProfile and returns the FleetInfo with them under
 * FleetInfo.class.getName().
 */
public class VehicleInfoActivity extends BaseActivity implements View.OnClickListener {

    private FleetInfo fleetInfo;
    private Spinner spTransportType;
    private EditText etModel, etColor, etLicense;

    @Override
    protected void init(int layoutResourceId) {
        super.init(R.layout.activity_vehicle_info);
        spTransportType = (Spinner) findViewById(R.id.spTransportType);
        etModel = (EditText) findViewById(R.id.etModel);
        etColor = (EditText) findViewById(R.id.etColor);
        etLicense = (EditText) findViewById(R.id.etLicense);
        Utils.setOnClickListener(this, findViewById(R.id.rlBack), findViewById(R.id.rlSave));
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        fleetInfo = getIntent().getParcelableExtra(FleetInfo.class.getName());
        // Labels are built in enum order, so names[i] is the label of types[i].
        Constants.TransportType[] types = Constants.TransportType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = getString(types[i].textResourceId);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTransportType.setAdapter(adapter);
        spTransportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showFieldsOf(Constants.TransportType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (savedInstanceState == null) {
            // transport_type is held as a string, so it is parsed with a fallback of 0 before the
            // matching type is looked up.
            Constants.TransportType type = Constants.TransportType.getTransportTypeByCode(
                    Utils.toInt(fleetInfo.getTransport_type(), 0));
            // The ordinal is the spinner position, because the entries follow the enum order.
            spTransportType.setSelection(type.ordinal());
            etModel.setText(Utils.assign(fleetInfo.getTransport_desc()));
            etColor.setText(Utils.assign(fleetInfo.getColor()));
            etLicense.setText(Utils.assign(fleetInfo.getLicense()));
        }
        // Applied here as well as in the listener, so the fields match the selected type at once
        // instead of waiting for the listener.
        showFieldsOf(selectedType());
    }

    private Constants.TransportType selectedType() {
        return Constants.TransportType.values()[spTransportType.getSelectedItemPosition()];
    }

    /**
     * On foot there is nothing to describe; a bicycle has only a colour; the others have all three.
     */
    private void showFieldsOf(Constants.TransportType type) {
        // For example, BICYCLE hides model and licence but keeps colour; SELECT and FOOT hide all
        // three; any other type shows all three.
        boolean none = type == Constants.TransportType.SELECT || type == Constants.TransportType.FOOT;
        boolean bicycle = type == Constants.TransportType.BICYCLE;
        Utils.setVisibility(none || bicycle ? View.GONE : View.VISIBLE, etModel, etLicense);
        etColor.setVisibility(none ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.rlSave:
                save();
                break;
        }
    }

    /**
     * Sends the picked type and the details it shows (the hidden ones as "") and returns them.
     */
    private void save() {
        final Constants.TransportType type = selectedType();
        // SELECT is not a real type, so nothing is sent until another one is picked.
        if (type == Constants.TransportType.SELECT) {
            Utils.snackBar(this, getString(R.string.select_transport_type_text), 0);
            return;
        }
        // Visibility decides what is sent, so text left in a field that a change of type has
        // hidden goes out as "" rather than its old value.
        final String desc = etModel.getVisibility() == View.VISIBLE ? Utils.get(etModel).trim() : "";
        final String color = etColor.getVisibility() == View.VISIBLE ? Utils.get(etColor).trim() : "";
        final String license = etLicense.getVisibility() == View.VISIBLE ? Utils.get(etLicense).trim() : "";
        CommonParams params = new CommonParams.Builder().
                add("access_token", Dependencies.getAccessToken(this)).
                add("timezone", Dependencies.getTimeZoneInMinutes()).
                add("device_type", 134).
                add("device_token", Dependencies.getDeviceToken(this)).
                add("transport_type", type.code).
                add("transport_desc", desc).
                add("color", color).
                add("license", license).build();
        RestClient.getApiInterface(this).editProfile(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                // The FleetInfo is changed only after the server accepts, and the code is stored
                // as a string, matching how transport_type is read in render.
                fleetInfo.setVehicle(String.valueOf(type.code), desc, color, license);
                AppManager.getInstance().logFirebaseEvent("vehicle_info_saved");
                setResult(RESULT_OK, new Intent().putExtra(FleetInfo.class.getName(), fleetInfo));
                Transition.exit(VehicleInfoActivity.this);
            }

            // On failure the screen stays open with the inputs intact, so Save can be tried again.
            @Override
            public void failure(APIError error) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving this way sets no result, so the caller receives RESULT_CANCELED and no updated
        // FleetInfo.
        Transition.exit(this);
    }
}
