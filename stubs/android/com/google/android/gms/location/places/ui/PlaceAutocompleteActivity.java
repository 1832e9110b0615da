/*
 * Stand-in for the legacy Places picker screen (Play services Places, which no registry serves and
 * which has been turned off). A plain form, built in code: the address, its latitude and its
 * longitude, typed by hand as there is no search service here. "Done" returns RESULT_OK with the
 * place; an empty address or coordinates that are not numbers return PlaceAutocomplete.RESULT_ERROR
 * with a Status saying so; back returns RESULT_CANCELED. The app's manifest must declare it.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocompleteActivity extends Activity {

    private EditText etAddress, etLatitude, etLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        etAddress = field("Address", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        etLatitude = field("Latitude", number);
        etLongitude = field("Longitude", number);

        Button btnDone = new Button(this);
        btnDone.setText(android.R.string.ok);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPlace();
            }
        });

        root.addView(etAddress);
        root.addView(etLatitude);
        root.addView(etLongitude);
        root.addView(btnDone);
        setContentView(root);
    }

    private EditText field(String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        return editText;
    }

    private void finishWithPlace() {
        String address = etAddress.getText().toString().trim();
        Intent result = new Intent();
        try {
            if (address.isEmpty())
                throw new IllegalArgumentException("Please enter an address");
            LatLng latLng = new LatLng(Double.parseDouble(etLatitude.getText().toString().trim()),
                    Double.parseDouble(etLongitude.getText().toString().trim()));
            result.putExtra(PlaceAutocomplete.EXTRA_ADDRESS, address);
            result.putExtra(PlaceAutocomplete.EXTRA_LAT_LNG, latLng);
            setResult(RESULT_OK, result);
        } catch (NumberFormatException e) {
            error(result, "Latitude and longitude must be numbers");
        } catch (IllegalArgumentException e) {
            error(result, e.getMessage());
        }
        finish();
    }

    private void error(Intent result, String message) {
        result.putExtra(PlaceAutocomplete.EXTRA_STATUS_MESSAGE, message);
        setResult(PlaceAutocomplete.RESULT_ERROR, result);
    }
}
