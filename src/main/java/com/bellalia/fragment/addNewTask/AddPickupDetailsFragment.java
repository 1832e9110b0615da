/*
 * Collects one task's pickup or visit details: contact number with a dial code, name, email, a
 * start and optional end date-time, an address with coordinates, an optional template and images
 * that upload as soon as they are added. Clicks on the date fields run a chain: isStartDate picks
 * the target, openDatePicker leads to onDateSet, that opens showTimePicker, and onTimeSet stores
 * the time and writes the formatted text. Images live in two index-aligned lists, local paths and
 * returned URLs, where a null URL marks an upload still running. The host activity supplies the
 * layout type, which sets hints, end-time visibility and the address mode, and it calls the
 * AddNewTaskListener methods and the getters to validate and read the form. Templates, paths and
 * URLs are saved in onSaveInstanceState and restored in onViewCreated.
 */
package com.bellalia.fragment.addNewTask;

import android.app.Activity;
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
import com.bellalia.location.LocationUtils;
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

/**
 * Acts as its own listener for clicks, the template spinner and both pickers, so every callback
 * writes into the fields and date state held here.
 */
public class AddPickupDetailsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AddNewTaskListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Doubles as the fragment-manager tag for both picker dialogs.
     */
    private static final String TAG = AddPickupDetailsFragment.class.getSimpleName();
    private EditText etContact, etName, etEmail, etEndDateTime, etPickupDateTime,
            etAddress;
    private EditText etTemplate;
    private EditText etCountryCode;
    private RelativeLayout relTemplateParent;
    private TextInputLayout tilEndTime, tilPickupTime, tilAddress;
    private AddTaskActivity activity;
    /**
     * Chooses whether the shared picker callbacks and setDateTimeText read and write the start set
     * of date fields or the end set; onClick sets it before each picker opens.
     */
    private boolean isStartDate;
    /**
     * A minute of -1 marks an unset time for showTimePicker, which needs both hour and minute to
     * be at least 0 before it presets the picker. A year or day of 0 marks an unset date for
     * openDatePicker.
     */
    private int year = 0, month = 0, day = 0, hour = 0, minute = -1, endYear = 0,
            endMonth = 0, endDay = 0, endHour = 0, endMinute = -1;
    private Spinner spnFilter, spnCode;
    /**
     * Index 0 holds the select-template prompt and each later index matches the same spnFilter
     * position; it stays null until non-empty templates arrive.
     */
    private String[] templatesArray;
    private AddTaskImagesAdapter addTaskImagesAdapter;
    /**
     * Local file paths of added images, kept index-aligned with addedImageUrl; the adapter shows
     * this list directly, so it is changed in place and never replaced.
     */
    private ArrayList<String> addImageItems;
    /**
     * Upload URL for each path at the same index, or null while that upload has not answered.
     */
    private ArrayList<String> addedImageUrl;
    private boolean isImageUploading;
    /**
     * Starts as the last known location and is replaced by the address screen's result; it may be
     * null, and the coordinate getters then return "".
     */
    private LatLng latlng;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_task, container, false);
    }

    @Override
    public void onViewCreated(View parentView, @Nullable Bundle savedInstanceState) {
        // init runs first so that the restored arrays below replace the empty URL list and the
        // templates it set up, and fill the image list that its adapter shows, in step with the URLs.
        init(parentView);
        if (savedInstanceState != null) {
            templatesArray = savedInstanceState.getStringArray("templates_array");
            addedImageUrl = new ArrayList<>(savedInstanceState.getStringArrayList("image_url_array"));
            addImageItems.addAll(savedInstanceState.getStringArrayList("image_path_array"));
            // An upload still running answers the screen that was left, so its image goes too.
            for (int i = addedImageUrl.size() - 1; i >= 0; i--) {
                // Walking from the end means a removal never shifts an index the loop has yet to
                // visit.
                if (addedImageUrl.get(i) == null) {
                    addedImageUrl.remove(i);
                    addImageItems.remove(i);
                }
            }
            // Rebuilds the template spinner from the restored array; none was saved when the
            // templates had not come yet or were empty.
            if (templatesArray != null) {
                setSpinner();
            }
        }
    }

    /**
     * Binds the views, fills in default dates and the location-based address, sets up the image
     * strip and builds the country-code spinner from the device's network country.
     */
    private void init(View parentView) {

        activity = (AddTaskActivity) getActivity();
        etContact = (EditText) parentView.findViewById(R.id.et_contact);
        etCountryCode = (EditText) parentView.findViewById(R.id.et_country_code);
        etCountryCode.setOnClickListener(this);
        etEmail = (EditText) parentView.findViewById(R.id.et_email);
        etName = (EditText) parentView.findViewById(R.id.et_name);
        etPickupDateTime = (EditText) parentView.findViewById(R.id.et_pickup_date_time);
        etPickupDateTime.setOnClickListener(this);
        tilPickupTime = (TextInputLayout) parentView.findViewById(R.id.tilPickupTime);
        etEndDateTime = (EditText) parentView.findViewById(R.id.et_end_time);
        etEndDateTime.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        // The default start is 15 minutes ahead of now; for example 10:50 gives 11:05.
        calendar.add(Calendar.MINUTE, 15);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        // setDateTimeText reads isStartDate, so it is set first to render the start field.
        isStartDate = true;
        setDateTimeText();

        // Only layout types 1 and 2 get a default end, 30 minutes after the start, which is 45
        // after now; for example 10:50 gives a start of 11:05 and an end of 11:35. isStartDate
        // stays false afterwards, and that is harmless because onClick sets it again before each
        // picker.
        if (activity.getFleetInfo().getLayoutType() == 1
                || activity.getFleetInfo().getLayoutType() == 2) {
            calendar.add(Calendar.MINUTE, 30);
            endYear = calendar.get(Calendar.YEAR);
            endMonth = calendar.get(Calendar.MONTH);
            endDay = calendar.get(Calendar.DAY_OF_MONTH);
            endHour = calendar.get(Calendar.HOUR_OF_DAY);
            endMinute = calendar.get(Calendar.MINUTE);
            isStartDate = false;
            setDateTimeText();
        }

        etAddress = (EditText) parentView.findViewById(R.id.et_address);
        tilAddress = (TextInputLayout) parentView.findViewById(R.id.tilAddress);
        etAddress.setOnClickListener(this);
        latlng = LocationUtils.getLastLatLng(activity);
        // The address text is derived from the same coordinates that latlng keeps, so the two
        // agree until the address screen replaces both.
        etAddress.setText(LocationUtils.getAddressFromLatLng(activity, latlng));
        tilEndTime = (TextInputLayout) parentView.findViewById(R.id.tilEndTime);
        spnFilter = (Spinner) parentView.findViewById(R.id.spnFilter);
        spnFilter.setOnItemSelectedListener(this);
        relTemplateParent = (RelativeLayout) parentView.findViewById(R.id.relTemplateParent);
        parentView.findViewById(R.id.relTemplate).setOnClickListener(this);
        etTemplate = (EditText) parentView.findViewById(R.id.et_template);
        // Set default font on the edit texts
        Font.bind(activity, 0,
                etContact, etEmail, etName, etPickupDateTime, etEndDateTime,
                        etAddress, etTemplate, etCountryCode);

        RecyclerView rvImages = (RecyclerView) parentView.findViewById(R.id.rvImages);
        rvImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // getAdapter creates the two image lists only on its first call; later calls wrap the
        // existing lists in a new adapter.
        rvImages.setAdapter(getAdapter());
        setLayout();

        // Fallback spinner index used when no entry matches the network country.
        int targetPosition = 29;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO region reported by the mobile network; the match below ignores case, and if
        // nothing matches, the fallback index stays.
        String actualCountryLocale = tm.getNetworkCountryIso();
        String[] countryCodeLocale = getResources().getStringArray(R.array.arr_country_codes);
        String code;
        final String[] arrCountryCodes = new String[countryCodeLocale.length];
        for (int i = 0; i < countryCodeLocale.length; i++) {
            // Each array entry has the form dial,region: index 0 is the dial code used in the
            // selection listener and index 1 is the region code used for matching and the display
            // name.
            code = countryCodeLocale[i].split(",")[1];
            // The country name is shown in the device's own language, built from the region code
            // alone.
            arrCountryCodes[i] = new Locale("", code).getDisplayCountry();
            // If several entries share the region, the last one wins.
            if (code.equalsIgnoreCase(actualCountryLocale)) {
                targetPosition = i;
            }
            Log.e(TAG, "code: " + code + ", name: " + arrCountryCodes[i]);
        }
        spnCode = (Spinner) parentView.findViewById(R.id.spnCode);
        // The listener is attached before the adapter and selection, so the initial selection also
        // fires it and fills etCountryCode with a plus sign and the dial code that getContact
        // prefixes.
        spnCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String dialCode = getResources().getStringArray(R.array.arr_country_codes)[i].split(",")[0];
                etCountryCode.setText("+" + dialCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The closed spinner and its dropdown both use one item layout, because getView just
        // returns the dropdown view.
        spnCode.setAdapter(new ArrayAdapter<String>(activity,
                R.layout.layout_country_code_drop_down_item, arrCountryCodes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getDropDownView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_country_code_drop_down_item, parent, false);
                TextView textView = (TextView) view;
                textView.setText(arrCountryCodes[position]);
                return view;
            }
        });
        // Selects the matched country, or the fallback index, which in turn fills the dial-code
        // field through the listener above.
        spnCode.setSelection(targetPosition);
    }

    /**
     * Layout types 0 and 3 label the address and time fields for a pickup, and 4 labels them for a
     * delivery; these types also hide the end time. Any other type uses generic start labels and
     * leaves the end time visible.
     */
    public void setLayout() {
        switch (activity.getFleetInfo().getLayoutType()) {
            case 0:
            case 3:
                tilAddress.setHint(getString(R.string.pickup_address));
                tilPickupTime.setHint(getString(R.string.pickup_before));
                tilEndTime.setVisibility(View.GONE);
                break;
            case 4:
                tilAddress.setHint(getString(R.string.delivery_address));
                tilPickupTime.setHint(getString(R.string.deliver_before));
                tilEndTime.setVisibility(View.GONE);
                break;
            default:
                tilAddress.setHint(getString(R.string.address));
                tilPickupTime.setHint(getString(R.string.start_time));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Every clickable field of this screen routes here; the soft keyboard is hidden on each
        // click because the fields open pickers or other screens instead of taking typing.
        switch (view.getId()) {
            case R.id.et_country_code:
                Utils.hideSoftKeyboard(activity, etPickupDateTime);
                // The country spinner is opened from the dial-code field, and its selection then
                // writes back into that field.
                spnCode.performClick();
                break;
            case R.id.et_pickup_date_time:
                // The target date set has to be chosen before the picker opens, since onDateSet
                // and onTimeSet only read isStartDate.
                isStartDate = true;
                openDatePicker();
                Utils.hideSoftKeyboard(activity, etPickupDateTime);
                break;
            case R.id.et_end_time:
                isStartDate = false;
                Utils.hideSoftKeyboard(activity, etPickupDateTime);
                openDatePicker();
                break;
            case R.id.et_address:
                Utils.hideSoftKeyboard(activity, etPickupDateTime);
                // The address_type extra follows the same layout-type split as setLayout; request
                // code 520 is the one onActivityResult reads the result for.
                switch (activity.getFleetInfo().getLayoutType()) {
                    case 0:
                    case 3:
                        startActivityForResult(new Intent(getActivity(), GetAddress.class)
                                .putExtra("address_type", "pickup"), 520);
                        break;
                    case 4:
                        startActivityForResult(new Intent(getActivity(), GetAddress.class)
                                .putExtra("address_type", "delivery"), 520);
                        break;
                    default:
                        startActivityForResult(new Intent(getActivity(), GetAddress.class)
                                .putExtra("address_type", "address"), 520);
                        break;
                }
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.relTemplate:
                spnFilter.performClick();
                Utils.hideSoftKeyboard(activity, etPickupDateTime);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i maps straight into templatesArray, so position 0 puts the prompt text itself
        // into etTemplate; getTemplate treats that position as no template.
        etTemplate.setText(templatesArray[i]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void initializeTemplates(String[] templates) {
        // Null or empty input hides the template row and leaves templatesArray untouched, so it
        // stays null and is saved that way.
        if (templates != null && templates.length > 0) {
            // One slot more than the templates, for the prompt; for example templates A and B give
            // the prompt, A and B, a length of 3.
            templatesArray = new String[templates.length + 1];
            templatesArray[0] = activity.getString(R.string.select_template);
            for (int i = 0; i < templates.length; i++) {
                try {
                    templatesArray[i + 1] = templates[i];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setSpinner();
            // Starts on the prompt, which also fills etTemplate through onItemSelected.
            spnFilter.setSelection(0);
        } else {
            relTemplateParent.setVisibility(View.GONE);
        }
    }

    public void setSpinner() {
        spnFilter.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1,
                templatesArray));
    }

    @Override
    public void addImage(String absolutePath) {
        // The upload starts before the local path is added. Its URL slot stays null until the
        // upload answers; a failure removes this item wherever it then is.
        getImageUrl(absolutePath);
        this.addImageItems.add(absolutePath);
        // Keeps addedImageUrl the same length as addImageItems so an index means the same image in
        // both.
        this.addedImageUrl.add(null);
        this.addTaskImagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void removeImage(int position) {
        try {
            Log.i(TAG, "position: " + position);
            Log.i(TAG, "count: " + addImageItems.size());
            this.addImageItems.remove(position);
            this.addTaskImagesAdapter.notifyDataSetChanged();
            Log.i(TAG, "count: " + addImageItems.size());
            addedImageUrl.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean checkValidation() {
        // Keeps only digits and dots before checking, so "(555) 010-2030" is checked as
        // "5550102030".
        String contact = Utils.get(etContact).replaceAll("[^\\d.]", "");
        if (!contact.isEmpty()) {
            boolean isValidNumber;
            try {
                // An exception from the phone check counts as an invalid number instead of failing
                // the whole check.
                isValidNumber = Utils.isValidPhoneNumber(contact);
            } catch (Exception e) {
                isValidNumber = false;
                Log.e(TAG, "Validating Phone Number: " + e);
            }
            if (!isValidNumber) {
                Utils.setErrorOn(etContact, activity.getString(R.string.invalid_phone_number));
                etContact.requestFocus();
                return false;
            }
        }
        if (!(etEmail.getText().toString().isEmpty()) && !Utils.isEmailValid(etEmail.getText().toString())) {
            etEmail.setError(getString(R.string.invalid_email));
            etEmail.requestFocus();
            return false;
        } else if (isImageUploading) {
            Utils.snackBar(activity, getString(R.string.please_wait_while_uploading_images_text),
                    etPickupDateTime, 2);
            return false;
        }
        return true;
    }

    @Override
    public void focusEditText(){
        etContact.requestFocus();
    }

    @Override
    public boolean isRequired() {
        if (!Utils.get(etContact).isEmpty()
                || !Utils.get(etName).isEmpty()
                || !Utils.get(etEmail).isEmpty()
                || !Utils.get(etAddress).isEmpty()
                || !Utils.get(etPickupDateTime).isEmpty()
                || !Utils.get(etAddress).isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    private AddTaskImagesAdapter getAdapter() {
        if (this.addImageItems == null) {
            this.addImageItems = new ArrayList<>();
            this.addedImageUrl = new ArrayList<>();
        }
        this.addTaskImagesAdapter = new AddTaskImagesAdapter(activity, this.addImageItems);
        return this.addTaskImagesAdapter;
    }

    public void openDatePicker() {
        // Opens the date picker for whichever set isStartDate selects, preset to that set's stored
        // date when there is one.
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(this);
        // Past days cannot be picked. The stored date is passed in only when it is set (month 0
        // is January).
        datePickerFragment.setMinDate(System.currentTimeMillis());
        if (isStartDate) {
            if (year > 0 && month >= 0 && day > 0) {
                datePickerFragment.setDay(day);
                datePickerFragment.setMonth(month);
                datePickerFragment.setYear(year);
            }
        } else {
            if (endYear > 0 && endMonth >= 0 && endDay > 0) {
                datePickerFragment.setDay(endDay);
                datePickerFragment.setMonth(endMonth);
                datePickerFragment.setYear(endYear);
            }
        }

        datePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    public void showTimePicker() {
        // A stored hour of 0 is midnight and still valid, so only the -1 minute sentinel counts as
        // unset.
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);
        if (isStartDate) {
            if (hour >= 0 && minute >= 0) {
                timePickerFragment.setHour(hour);
                timePickerFragment.setMinute(minute);
            }
        } else {
            if (endHour >= 0 && endMinute >= 0) {
                timePickerFragment.setHour(endHour);
                timePickerFragment.setMinute(endMinute);

            }
        }
        timePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
        if (isValidDate(selectedYear, selectedMonth, selectedDay)) {
            setDateVariables(selectedYear, selectedMonth, selectedDay);
            // The time picker follows only while the date picker's view is still on screen.
            if (datePicker.isShown()) {
                showTimePicker();
            }
        } else {
            // A rejected date shows an alert whose button reopens the date picker, so the user
            // picks again.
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

    @Override
    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
        Calendar calendar = Calendar.getInstance();

        Log.i("Year", "==" + year + "===" + calendar.get(Calendar.YEAR));
        Log.i("month", "==" + month + "===" + calendar.get(Calendar.MONTH));
        Log.i("day", "==" + day + "===" + calendar.get(Calendar.DAY_OF_MONTH));
        Log.i("hour", "==" + selectedHour + "===" + calendar.get(Calendar.HOUR));
        Log.i("minute", "==" + selectedMinute + "===" + calendar.get(Calendar.MINUTE));

        // The date from onDateSet is already stored, so a valid time completes the value and
        // setDateTimeText renders date and time together.
        if (isValidTime(selectedHour, selectedMinute)) {
            setTimeVariables(selectedHour, selectedMinute);
            setDateTimeText();
        } else {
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
     * Rejects days before today only on API levels 21 and 22. On any other level it returns true,
     * and only the picker's minimum date limits the choice; for example, day 9 of the current
     * month fails there when today is the 10th.
     */
    public boolean isValidDate(int selectedYear, int selectedMonth, int selectedDay) {
        boolean valid = true;

        if (UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1) {
            Calendar calendar = Calendar.getInstance();
            if (selectedYear < calendar.get(Calendar.YEAR)) {
                valid = false;
            } else if (selectedYear == calendar.get(Calendar.YEAR)) {
                if (selectedMonth < calendar.get(Calendar.MONTH)) {
                    valid = false;
                } else if (selectedMonth == calendar.get(Calendar.MONTH)) {
                    if (selectedDay < calendar.get(Calendar.DAY_OF_MONTH)) {
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Checks only the start time, and only when the stored start date is today; the end time is
     * always accepted. For example, at 14:30 the times 14:29 and 13:59 are rejected, while 14:30
     * passes.
     */
    public boolean isValidTime(int selectedHour, int selectedMinute) {
        boolean valid = true;

        Calendar calendar = Calendar.getInstance();

        if (isStartDate) {
            if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH) && day == calendar.get(Calendar.DAY_OF_MONTH)) {
                if (selectedHour < calendar.get(Calendar.HOUR_OF_DAY)) {
                    valid = false;
                } else if (selectedHour == calendar.get(Calendar.HOUR_OF_DAY)) {
                    if (selectedMinute < calendar.get(Calendar.MINUTE)) {
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    public void setDateVariables(int selectedYear, int selectedMonth, int selectedDay) {
        if (isStartDate) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
        } else {
            endYear = selectedYear;
            endMonth = selectedMonth;
            endDay = selectedDay;
        }
    }

    public void setTimeVariables(int selectedHour, int selectedMinute) {
        if (isStartDate) {
            hour = selectedHour;
            minute = selectedMinute;
        } else {
            endHour = selectedHour;
            endMinute = selectedMinute;
        }
    }

    /**
     * Builds a day/month/year hour minute string from the selected set and reformats it for
     * display. For example, day 5, month 2 (zero-based, so March), 14 and 7 give "5/3/<year> 14
     * 7", which shows as "05 Mar, <year>, 02:07 PM".
     */
    public void setDateTimeText() {
        if (isStartDate) {

            if (isValidStartDate()) {
                String time = hour + " " + minute;
                String date = day + "/" + (month + 1) + "/" + (year);
                etPickupDateTime.setText(DateUtils.getInstance()
                        .parseDateAs(date + " " + time, "dd/MM/yyyy HH mm", "dd MMM, yyyy, hh:mm aa"));
            } else {
                new AlertDialog.Builder(activity)
                        .message(R.string.invalid_start_date)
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
        } else {

            if (isValidStartDate()) {
                String time = endHour + " " + endMinute;
                String date = endDay + "/" + (endMonth + 1) + "/" + (endYear);
                etEndDateTime.setText(DateUtils.getInstance()
                        .parseDateAs(date + " " + time, "dd/MM/yyyy HH mm", "dd MMM, yyyy, hh:mm aa"));
            } else {
                new AlertDialog.Builder(activity)
                        .message(R.string.invalid_end_date)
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
    }

    private boolean isValidStartDate() {
        return true;
    }

    public void getImageUrl(final String path) {
        // A single flag covers all uploads. checkValidation reads it, and it stays set while any
        // added image still waits for its URL.
        isImageUploading = true;
        MultipartParams params = new MultipartParams.Builder()
                .addFile("ref_image", new File(path))
                .build();

        RestClient.getApiInterface(activity).getImageUrl(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The response body is mapped to UniversalPojo to read the uploaded
                        // image's URL.
                        UniversalPojo uni = commonResponse.toResponseModel(UniversalPojo.class);
                        // The URL fills the slot of its own image, unless that image was removed.
                        int position = addImageItems.indexOf(path);
                        if (position >= 0) {
                            addedImageUrl.set(position, uni.getImageUrl());
                        }
                        // The flag is recomputed after every answer. For example, with two uploads
                        // pending, the first success leaves [url, null], so it stays true; the
                        // second answer clears it.
                        isImageUploading = addedImageUrl.contains(null);
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failed upload drops its own local image, if it is still there.
                        int position = addImageItems.indexOf(path);
                        if (position >= 0) {
                            // removeImage drops the path and its null URL slot together and
                            // refreshes the strip.
                            removeImage(position);
                        }
                        isImageUploading = addedImageUrl.contains(null);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        // Only a successful address-screen result with code 520 is read; cancels and other codes
        // leave the address and latlng as they were.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle;
            switch (requestCode) {
                case 520:
                    bundle = data.getExtras();
                    etAddress.setText(bundle.getString("selected_address"));
                    // The address text and coordinates are replaced together, so getLatitude and
                    // getLongitude match the shown address.
                    latlng = bundle.getParcelable("selected_latlng");
                    break;
            }
        }
    }

    public String getContact() {
        // Returns the number as typed, prefixed with the dial-code field's text; an empty number
        // stays empty with no prefix.
        String mobileNumber = Utils.get(etContact);
        if (!mobileNumber.isEmpty())
            mobileNumber = Utils.get(etCountryCode) + mobileNumber;
        return mobileNumber;
    }

    public String getEmail() {
        return etEmail.getText().toString();
    }

    public String getName() {
        return etName.getText().toString();
    }

    public String getStartTime() {
        // Reverses the display format from setDateTimeText into the yyyy-MM-dd HH:mm:ss form, so
        // "05 Mar, <year>, 02:07 PM" becomes "<year>-03-05 14:07:00".
        return DateUtils.getInstance().parseDateAs(etPickupDateTime.getText().toString().trim(),
                "dd MMM, yyyy, hh:mm aa", "yyyy-MM-dd HH:mm:ss");
    }

    public String getEndTime() {
        return DateUtils.getInstance().parseDateAs(etEndDateTime.getText().toString().trim(),
                "dd MMM, yyyy, hh:mm aa", "yyyy-MM-dd HH:mm:ss");
    }

    public String getTemplate() {
        // Position 0 is the prompt, so no template gives an empty string.
        return spnFilter.getSelectedItemPosition() == 0 ? ""
                : etTemplate.getText().toString();
    }

    public String getAddress() {
        return etAddress.getText().toString();
    }

    public String getLatitude() {
        // Coordinates are returned as text through string concatenation, or "" when no location
        // was found.
        return latlng != null ? latlng.latitude + "" : "";
    }

    public String getLongitude() {
        return latlng != null ? latlng.longitude + "" : "";
    }

    public ArrayList getImagesUrl() {
        // Returns the live list itself, with a null for any upload still pending; checkValidation
        // refuses while one is pending.
        return addedImageUrl != null ? addedImageUrl : new ArrayList<String>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("templates_array", templatesArray);
        outState.putStringArrayList("image_url_array", addedImageUrl);
        outState.putStringArrayList("image_path_array", addImageItems);
        super.onSaveInstanceState(outState);
    }
}
