/*
 * Collects the delivery part of a new task inside AddTaskActivity: a contact number with a dial
 * code, name, email, an address picked on the GetAddress screen, a "deliver before" time, an
 * optional template and images. The activity drives it through the AddNewTaskListener calls and
 * then reads each value through the getters. Each image lives in two parallel lists, local paths
 * and uploaded URLs, kept index for index by addImage, removeImage and the upload callbacks. The
 * deadline is chosen as a date first, then a time, and only the text field holds the combined
 * result that getDeliveryTime parses back.
 */
package com.bellalia.fragment.addNewTask;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.bellalia.R;
import com.bellalia.activities.addNewTask.AddTaskActivity;
import com.bellalia.activities.addNewTask.GetAddress;
import com.bellalia.adapter.AddTaskImagesAdapter;
import com.bellalia.appdata.UIManager;
import com.bellalia.dialog.AlertDialog;
import com.bellalia.fragment.picker.DatePickerFragment;
import com.bellalia.fragment.picker.TimePickerFragment;
import com.bellalia.listener.AddNewTaskListener;
import com.bellalia.model.UniversalPojo;
import com.bellalia.retrofit2.APIError;
import com.bellalia.retrofit2.CommonResponse;
import com.bellalia.retrofit2.MultipartParams;
import com.bellalia.retrofit2.ResponseResolver;
import com.bellalia.retrofit2.RestClient;
import com.bellalia.utility.DateUtils;
import com.bellalia.utility.Font;
import com.bellalia.utility.Log;
import com.bellalia.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AddDeliveryDetailsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, AddNewTaskListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = AddDeliveryDetailsFragment.class.getSimpleName();
    /**
     * Set in init from getActivity(), so the fragment is only used inside an AddTaskActivity; the
     * cast fails anywhere else.
     */
    private AddTaskActivity activity;
    private TextInputLayout tilPickupTime;
    private AddTaskImagesAdapter addTaskImagesAdapter;
    /**
     * Local image paths shown by the adapter; index i matches index i of addedImageUrl.
     */
    private ArrayList<String> addImageItems;
    /**
     * Upload URLs by image index; a null entry is an upload still waiting for its answer.
     */
    private ArrayList<String> addedImageUrl;
    private boolean isImageUploading;
    private TextInputLayout tilEndTime;
    private EditText etContact, etCountryCode, etEmail, etName, etPickupDateTime, etAddress, etTemplate;
    private Spinner spnCode;
    private Spinner spnFilter;
    private String[] templatesArray;
    private RelativeLayout relTemplateParent;
    private LatLng latlng;
    private TextInputLayout tilAddress;
    /**
     * Chosen deadline parts. Month is zero-based as in Calendar. Minute starts at -1 but init sets
     * every part before any picker opens.
     */
    private int year = 0, month = 0, day = 0, hour = 0, minute = -1;

    public AddDeliveryDetailsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_task, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        init(parentView);
        // Saved templates, uploaded URLs and their images' paths are restored after init, the paths
        // into the list that init's adapter shows. setSpinner then rebuilds the adapter from the
        // restored array; none was saved when the templates had not come yet or were empty.
        if (savedInstanceState != null) {
            templatesArray = savedInstanceState.getStringArray("templates_array");
            addedImageUrl = new ArrayList<>(savedInstanceState.getStringArrayList("image_url_array"));
            addImageItems.addAll(savedInstanceState.getStringArrayList("image_path_array"));
            // An upload still running answers the screen that was left, so its image goes too.
            for (int i = addedImageUrl.size() - 1; i >= 0; i--) {
                if (addedImageUrl.get(i) == null) {
                    addedImageUrl.remove(i);
                    addImageItems.remove(i);
                }
            }
            if (templatesArray != null) {
                setSpinner();
            }
        }
    }

    /**
     * Binds the views, fills the deadline with a default time and builds the country spinner. Its
     * preset position comes from the device's network country.
     */
    private void init(View parentView) {
        activity = (AddTaskActivity) getActivity();

        etCountryCode = (EditText) parentView.findViewById(R.id.et_country_code);
        etCountryCode.setOnClickListener(this);

        etContact = (EditText) parentView.findViewById(R.id.et_contact);
        etEmail = (EditText) parentView.findViewById(R.id.et_email);
        etName = (EditText) parentView.findViewById(R.id.et_name);

        etPickupDateTime = (EditText) parentView.findViewById(R.id.et_pickup_date_time);
        etPickupDateTime.setOnClickListener(this);

        // Default delivery time is 45 minutes from now
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 45);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        setDateTimeText();

        etAddress = (EditText) parentView.findViewById(R.id.et_address);

        tilAddress = (TextInputLayout) parentView.findViewById(R.id.tilAddress);
        tilAddress.setHint(getString(R.string.delivery_address));

        etAddress.setOnClickListener(this);

        tilEndTime = (TextInputLayout) parentView.findViewById(R.id.tilEndTime);
        spnFilter = (Spinner) parentView.findViewById(R.id.spnFilter);
        spnFilter.setOnItemSelectedListener(this);

        relTemplateParent = (RelativeLayout) parentView.findViewById(R.id.relTemplateParent);
        parentView.findViewById(R.id.relTemplate).setOnClickListener(this);
        etTemplate = (EditText) parentView.findViewById(R.id.et_template);

        RecyclerView rvImages = (RecyclerView) parentView.findViewById(R.id.rvImages);
        rvImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvImages.setAdapter(getAdapter());

        tilPickupTime = (TextInputLayout) parentView.findViewById(R.id.tilPickupTime);
        tilPickupTime.setHint(getString(R.string.deliver_before));

        tilEndTime.setVisibility(View.GONE);

        Font.bind(activity, 0, etContact, etEmail, etName, etPickupDateTime,
                etAddress, etTemplate, etCountryCode);

        // Index 29 is the preset when no entry's code matches the network ISO code.
        int pos = 29;

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        String[] cntryCodes = getResources().getStringArray(R.array.arr_country_codes);
        final String[] codes = new String[cntryCodes.length];

        // Each array entry holds a dial code and a country code separated by a comma. An entry
        // such as "44,GB" gives the spinner the display name of Locale("", "GB") and, when chosen,
        // the text "+44".
        for (int i = 0; i < cntryCodes.length; i++) {
            final String code = cntryCodes[i].split(",")[1];
            codes[i] = new Locale("", code).getDisplayCountry();
            // equalsIgnoreCase lets the network ISO code match whatever case the array uses.
            if (code.equalsIgnoreCase(countryCodeValue)) {
                pos = i;
            }
            Log.e(TAG, "code: " + code + ", name: " + codes[i]);
        }

        spnCode = (Spinner) parentView.findViewById(R.id.spnCode);

        spnCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same resource array that built codes, so the dial code
                // belongs to the country shown.
                String dialCode = getResources().getStringArray(R.array.arr_country_codes)[position].split(",")[0];
                etCountryCode.setText("+" + dialCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnCode.setAdapter(new ArrayAdapter<String>(activity, R.layout.layout_country_code_drop_down_item, codes) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner uses the same inflated row as the drop-down list, so both
                // show the country name.
                return getDropDownView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                LayoutInflater layoutInflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = layoutInflater.inflate(R.layout.layout_country_code_drop_down_item, parent, false);
                ((TextView) view).setText(codes[position]);
                return view;
            }
        });

        // Selecting the preset position triggers the listener above, which fills etCountryCode
        // with that country's dial code.
        spnCode.setSelection(pos);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before every branch, because each one opens a picker, a spinner
        // list or another screen.
        Utils.hideSoftKeyboard(activity, etPickupDateTime);
        switch (v.getId()) {
            case R.id.relTemplate:
                spnFilter.performClick();
                break;
            case R.id.et_address:
                // Request code 520 is the one onActivityResult matches to read the chosen address
                // and its coordinates.
                startActivityForResult(new Intent(getActivity(), GetAddress.class)
                        .putExtra("address_type", "delivery"), 520);
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.et_pickup_date_time:
                openDatePicker();
                break;
            case R.id.et_country_code:
                spnCode.performClick();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the "select template" placeholder added by initializeTemplates, so its
        // text lands in etTemplate too; getTemplate ignores it by checking the position.
        etTemplate.setText(templatesArray[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void initializeTemplates(String[] templatesArray) {
        if (templatesArray != null && templatesArray.length > 0) {
            // The array is one longer so the placeholder can sit at index 0. Two templates become
            // three entries, with template i at index i + 1.
            this.templatesArray = new String[templatesArray.length + 1];
            this.templatesArray[0] = activity.getString(R.string.select_template);
            for (int i = 0; i < templatesArray.length; i++) {
                try {
                    this.templatesArray[i + 1] = templatesArray[i];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setSpinner();
            spnFilter.setSelection(0);
        } else {
            relTemplateParent.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the adapter from templatesArray as it stands; onViewCreated calls it only when a
     * saved array exists.
     */
    public void setSpinner() {
        spnFilter.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, templatesArray));
    }

    @Override
    public void addImage(String path) {
        // The upload starts before the path is appended. Its URL slot stays null until the upload
        // answers; a failed upload removes this item wherever it then is.
        getImageUrl(path);
        addImageItems.add(path);
        addedImageUrl.add(null);
        addTaskImagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void removeImage(int position) {
        try {
            Log.i(TAG, "position: " + position);
            Log.i(TAG, "count: " + addImageItems.size());
            addImageItems.remove(position);
            addTaskImagesAdapter.notifyDataSetChanged();
            Log.i(TAG, "count: " + addImageItems.size());
            addedImageUrl.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean checkValidation() {
        // Keeps only digits and dots, so "(020) 7946-0000" is checked as "02079460000". An empty
        // result skips the phone check.
        String phone = Utils.get(etContact).replaceAll("[^\\d.]", "");
        if (!phone.isEmpty()) {
            boolean isValidPhoneNumber = false;
            // An exception from the phone check leaves the flag false, so the number counts as
            // invalid.
            try {
                isValidPhoneNumber = Utils.isValidPhoneNumber(phone);
            } catch (Exception e) {
                Log.e(TAG, "Validating Phone Number: " + e);
            }
            if (!isValidPhoneNumber) {
                Utils.setErrorOn(etContact, activity.getString(R.string.invalid_phone_number));
                etContact.requestFocus();
                return false;
            }
        }
        // An empty email passes; a non-empty one must pass Utils.isEmailValid.
        if (!etEmail.getText().toString().isEmpty() && !Utils.isEmailValid(etEmail.getText().toString())) {
            etEmail.setError(getString(R.string.invalid_email));
            etEmail.requestFocus();
            return false;
        } else if (etAddress.getText().toString().isEmpty()) {
            // The address is required. Closing the alert re-clicks the field, which opens the
            // GetAddress screen through onClick.
            new AlertDialog.Builder(activity)
                    .message(getString(R.string.select_delivery_address))
                    .button(R.string.ok_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            etAddress.performClick();
                        }
                    })
                    .build()
                    .show();
            return false;
        } else if (isImageUploading) {
            Utils.snackBar(activity, getString(R.string.please_wait_while_uploading_images_text), etPickupDateTime, 2);
            return false;
        }
        return true;
    }

    @Override
    public void focusEditText() {
        etContact.requestFocus();
    }

    /**
     * Creates both lists only when the paths list is missing, so they always come into being
     * together. The adapter gets the paths list itself, so add, remove and notifyDataSetChanged
     * work on what it shows. If the lists already exist, a new view's adapter shows the images
     * added earlier.
     */
    private AddTaskImagesAdapter getAdapter() {

        if (addImageItems == null) {
            addImageItems = new ArrayList<>();
            addedImageUrl = new ArrayList<>();
        }

        return addTaskImagesAdapter = new AddTaskImagesAdapter(activity, addImageItems);
    }

    //open datePicker
    public void openDatePicker() {
        // The minimum date is the current instant, so the picker offers no earlier day.
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(this);
        datePickerFragment.setMinDate(System.currentTimeMillis());

        // Presets the picker to the stored date when all its parts are set; month may be 0, so it
        // is only checked for >= 0.
        if (year > 0 && month >= 0 && day > 0) {
            datePickerFragment.setDay(day);
            datePickerFragment.setMonth(month);
            datePickerFragment.setYear(year);
        }
        datePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    //open timePicker
    public void showTimePicker() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);

        // Presets the picker to the stored time; init has already replaced the -1 minute, so this
        // normally holds.
        if (hour >= 0 && minute >= 0) {
            timePickerFragment.setHour(hour);
            timePickerFragment.setMinute(minute);
        }
        timePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    //Override method of DatePickerDialog
    @Override
    public void onDateSet(DatePicker view, final int selectedYear, final int selectedMonth, final int selectedDay) {
        if (isValidDate(selectedYear, selectedMonth, selectedDay)) {
            setDateVariables(selectedYear, selectedMonth, selectedDay);

            //After selecting date Start TimePicker
            if (view.isShown()) {
                showTimePicker();
            }
        } else {
            // An invalid date shows an alert whose closing reopens the date picker, so the user
            // stays in the date step.
            new AlertDialog.Builder(activity)
                    .message(R.string.invalid_selected_date)
                    .button(R.string.ok_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            openDatePicker();
                        }
                    })
                    .build()
                    .show();
        }
    }

    //Override method of TimePickerDialog
    @Override
    public void onTimeSet(TimePicker timePicker, final int selectedHour, final int selectedMinute) {
        // The time is checked against the date just stored by onDateSet, and only a valid time
        // writes the combined value to the field.
        if (isValidTime(selectedHour, selectedMinute)) {
            setTimeVariables(selectedHour, selectedMinute);
            setDateTimeText();
        } else {
            // A time earlier than now shows the alert and, on closing, reopens only the time
            // picker; the stored date stays.
            new AlertDialog.Builder(activity)
                    .message(R.string.invalid_selected_date)
                    .button(R.string.ok_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle backpack) {
                            showTimePicker();
                        }
                    })
                    .build()
                    .show();
        }

    }

    /**
     * Rejects days before today, comparing year, then month, then day. This runs only on API
     * levels 21 and 22; on any other level the method returns true.
     */
    public boolean isValidDate(int selectedYear, int selectedMonth, int selectedDay) {
        boolean isValidDate = true;
        if (UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1) {
            final Calendar current = Calendar.getInstance();
            if (selectedYear < current.get(Calendar.YEAR)) {
                isValidDate = false;
            } else if (selectedYear == current.get(Calendar.YEAR)) {
                if (selectedMonth < current.get(Calendar.MONTH)) {
                    isValidDate = false;
                } else if (selectedMonth == current.get(Calendar.MONTH)) {
                    if (selectedDay < current.get(Calendar.DAY_OF_MONTH)) {
                        isValidDate = false;
                    }
                }
            }
        }
        return isValidDate;
    }

    /**
     * Rejects a time only when the stored date is today. At 14:30 today, 14:29 fails and 14:30
     * passes; any time on a later day passes.
     */
    public boolean isValidTime(int selectedHour, int selectedMinute) {
        boolean isValidTime = true;
        final Calendar current = Calendar.getInstance();
        if (year == current.get(Calendar.YEAR)
                && month == current.get(Calendar.MONTH)
                && day == current.get(Calendar.DAY_OF_MONTH)) {
            if (selectedHour < current.get(Calendar.HOUR_OF_DAY)) {
                isValidTime = false;
            } else if (selectedHour == current.get(Calendar.HOUR_OF_DAY)) {
                if (selectedMinute < current.get(Calendar.MINUTE)) {
                    isValidTime = false;
                }
            }
        }
        return isValidTime;
    }

    public void setDateVariables(int selectedYear, int selectedMonth, int selectedDay) {
        this.year = selectedYear;
        this.month = selectedMonth;
        this.day = selectedDay;
    }

    public void setTimeVariables(int selectedHour, int selectedMinute) {
        this.hour = selectedHour;
        this.minute = selectedMinute;
    }

    /**
     * Builds "d/M/yyyy" and "H m" strings and reformats them for display. Month 0 is written as 1,
     * and hour 9 minute 5 reads "9 5" before it becomes "09:05 AM".
     */
    public void setDateTimeText() {
        final String time = hour + " " + minute;
        final String date = day + "/" + (month + 1) + "/" + year;
        etPickupDateTime.setText(DateUtils.getInstance().parseDateAs(date + " " + time, "dd/MM/yyyy HH mm", "dd MMM, yyyy, hh:mm aa"));
    }

    /**
     * Uploads the image at the given path and stores the returned image url.
     *
     * @param path Image Path
     */
    public void getImageUrl(final String path) {
        // This flag is set before the request and, on success or failure, cleared once no added
        // image waits for its URL. While it is true, checkValidation refuses to continue.
        isImageUploading = true;
        MultipartParams imageParams = new MultipartParams.Builder()
                .addFile("ref_image", new File(path))
                .build();
        // The upload runs asynchronously; its callbacks find the image by path, since its index
        // may have moved after removals.
        RestClient.getApiInterface(activity).getImageUrl(imageParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                // The URL fills the slot of its own image, unless that image was removed.
                int position = addImageItems.indexOf(path);
                if (position >= 0) {
                    addedImageUrl.set(position, universalPojo.getImageUrl());
                }
                // Cleared only when no slot is still null, so one finished upload does not hide
                // another still running.
                isImageUploading = addedImageUrl.contains(null);
            }

            @Override
            public void failure(APIError error) {
                // A failed upload removes its image from both lists, so the user sees it disappear
                // and no null URL stays behind.
                int position = addImageItems.indexOf(path);
                if (position >= 0) {
                    removeImage(position);
                }
                isImageUploading = addedImageUrl.contains(null);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        // Only a RESULT_OK result is read; a cancelled address screen leaves the field and latlng
        // as they were.
        if (resultCode == AddTaskActivity.RESULT_OK)
            switch (requestCode) {
                case 520:
                    Bundle bundle = data.getExtras();
                    etAddress.setText(bundle.getString("selected_address"));
                    // The coordinates come back beside the address text and are read later by
                    // getLatitude and getLongitude.
                    latlng = bundle.getParcelable("selected_latlng");
                    break;
            }
    }

    /**
     * Prefixes the dial code only when a number was typed. With "+44" chosen, "7700" becomes
     * "+447700", and an empty number stays empty.
     */
    public String getContact() {
        String contact = Utils.get(etContact);
        if (!contact.isEmpty()) {
            contact = Utils.get(etCountryCode) + contact;
        }
        return contact;
    }

    public String getEmail() {
        return etEmail.getText().toString();
    }

    public String getName() {
        return etName.getText().toString();
    }

    /**
     * Parses the displayed text back from "dd MMM, yyyy, hh:mm aa" into "yyyy-MM-dd HH:mm:ss", so
     * it depends on setDateTimeText's display format.
     */
    public String getDeliveryTime() {
        return DateUtils.getInstance().parseDateAs(etPickupDateTime.getText().toString().trim(), "dd MMM, yyyy, hh:mm aa", "yyyy-MM-dd HH:mm:ss");
    }

    public String getTemplate() {
        // Placeholder position 0 means no template was chosen and gives an empty string.
        return spnFilter.getSelectedItemPosition() == 0 ? "" : etTemplate.getText().toString();
    }

    public String getAddress() {
        return etAddress.getText().toString();
    }

    public String getLatitude() {
        // Empty until an address result has set latlng.
        return latlng != null ? "" + latlng.latitude : "";
    }

    public String getLongitude() {
        return latlng != null ? "" + latlng.longitude : "";
    }

    /**
     * Returns the live URL list, not a copy, so changes to it reach this fragment.
     */
    public ArrayList getImagesUrl() {
        return addedImageUrl != null ? addedImageUrl : new ArrayList();
    }

    @Override
    public boolean isRequired() {
        return !Utils.get(etContact).isEmpty() || !Utils.get(etName).isEmpty() || !Utils.get(etEmail).isEmpty()
                || !Utils.get(etAddress).isEmpty() || !Utils.get(etPickupDateTime).isEmpty() || !Utils.get(etAddress).isEmpty() ;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onViewCreated. A null templates array is stored as null, so
        // restoring skips setSpinner.
        outState.putStringArray("templates_array", templatesArray);
        outState.putStringArrayList("image_url_array", addedImageUrl);
        outState.putStringArrayList("image_path_array", addImageItems);
        super.onSaveInstanceState(outState);
    }
}
