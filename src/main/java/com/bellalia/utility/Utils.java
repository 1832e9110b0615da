package com.bellalia.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bellalia.R;
import com.bellalia.appdata.AppManager;
import com.bellalia.appdata.Constants;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class Utils {

    /*
     * Strings
     */

    /**
     * @return the value, "" for null
     */
    public static String assign(String value) {
        return value == null ? "" : value;
    }

    /**
     * @return the value, or the fallback when the value is null or empty (never null)
     */
    public static String assign(String value, String fallback) {
        return value == null || value.isEmpty() ? assign(fallback) : value;
    }

    /**
     * @return the value, or the fallback when the value is null or equals the invalid one (never
     * null)
     */
    public static String assign(String value, String invalid, String fallback) {
        return value == null || value.equals(invalid) ? assign(fallback) : value;
    }

    public static int toInt(String value) {
        return toInt(value, 0);
    }

    /**
     * @return the number in the text, or the default when it holds none
     */
    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(assign(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the number in the text, 0 when it holds none
     */
    public static long toLong(String value) {
        try {
            return Long.parseLong(assign(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the text with each word's first letter in upper case: "john doe" gives "John Doe"
     */
    public static String capitaliseWords(String text) {
        StringBuilder builder = new StringBuilder(assign(text));
        for (int i = 0; i < builder.length(); i++) {
            if (i == 0 || Character.isWhitespace(builder.charAt(i - 1))) {
                builder.setCharAt(i, Character.toUpperCase(builder.charAt(i)));
            }
        }
        return builder.toString();
    }

    /**
     * @return {before, after} the first separator, or {text} when it has none
     */
    public static String[] splitViaFirstCharacter(String text, char separator) {
        int index = text.indexOf(separator);
        return index < 0 ? new String[]{text} : new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    /**
     * @return the seconds as a countdown, "mm:ss", or "h:mm:ss" from an hour on
     */
    public static String getTimeAsCounter(long seconds) {
        long hours = seconds / 3600, minutes = (seconds % 3600) / 60, secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(assign(html), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(assign(html));
    }

    /*
     * Checks
     */

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isUrlValid(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    public static boolean isNumeric(String value) {
        try {
            Double.parseDouble(assign(value).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A number is valid when libphonenumber finds it valid as an international number (with its
     * country code, the '+' being optional) or as a number of the device's country.
     */
    public static boolean isValidPhoneNumber(String phone) {
        String number = assign(phone).trim();
        if (number.isEmpty()) {
            return false;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String international = number.startsWith("+") ? number : "+" + number;
        return isValidPhoneNumber(phoneUtil, international, null)
                || isValidPhoneNumber(phoneUtil, number, Locale.getDefault().getCountry());
    }

    private static boolean isValidPhoneNumber(PhoneNumberUtil phoneUtil, String number, String region) {
        try {
            return phoneUtil.isValidNumber(phoneUtil.parse(number, region));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Fields
     */

    /**
     * @return the text as typed (not trimmed)
     */
    public static String get(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * @return true, with the error message on the field, when the field is blank
     */
    public static boolean isEmpty(EditText editText, String errorMessage) {
        if (get(editText).trim().isEmpty()) {
            setErrorOn(editText, errorMessage);
            return true;
        }
        return false;
    }

    /**
     * @return true, with "Required" on the first blank field, when any field is blank
     */
    public static boolean areEmpty(EditText... editTexts) {
        for (EditText editText : editTexts) {
            if (isEmpty(editText, editText.getContext().getString(R.string.required))) {
                return true;
            }
        }
        return false;
    }

    public static void setErrorOn(EditText editText, String errorMessage) {
        editText.setError(errorMessage);
        editText.requestFocus();
    }

    /**
     * Puts the cursor after the text.
     */
    public static void adjustCursor(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Puts the cursor after the text whenever a field gets the focus.
     */
    public static void bindFocusChangeListener(EditText... editTexts) {
        for (final EditText editText : editTexts) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        adjustCursor(editText);
                    }
                }
            });
        }
    }

    /*
     * Views
     */

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Shows the text, or hides the view when the text is empty.
     */
    public static void setText(String text, TextView textView) {
        textView.setText(text);
        textView.setVisibility(assign(text).isEmpty() ? View.GONE : View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    public static int convertDpToPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a message at the foot of the screen: type 0 an error, 1 a success, anything else
     * information.
     */
    public static void snackBar(Activity activity, String message, int type) {
        snackBar(activity, message, activity.findViewById(android.R.id.content), type);
    }

    public static void snackBar(Activity activity, String message, View anchor, int type) {
        if (anchor == null) {
            anchor = activity.findViewById(android.R.id.content);
        }
        Snackbar snackbar = Snackbar.make(anchor, assign(message), Snackbar.LENGTH_LONG);
        if (type == 0) {
            snackbar.getView().setBackgroundColor(Color.parseColor("#D32F2F"));
        } else if (type == 1) {
            snackbar.getView().setBackgroundColor(Color.parseColor("#388E3C"));
        }
        snackbar.show();
    }

    /*
     * Keyboard
     */

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideSoftKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @SuppressWarnings("deprecation")
    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /*
     * Other apps
     */

    /**
     * Opens the intent, or tells the user that no app can.
     */
    private static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 0);
        }
    }

    public static void openCallDialer(Activity activity, String phone) {
        open(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + assign(phone))));
    }

    public static void openMessagingApplication(Activity activity, String phone) {
        open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + assign(phone))));
    }

    public static void openEmailApp(Activity activity, String subject, String[] recipients, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        open(activity, intent);
    }

    /**
     * Opens the address in the browser; one without a scheme is taken as http.
     */
    public static void redirectUserToUrl(Activity activity, String url) {
        String address = assign(url).trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    /**
     * Starts navigation to the place in the app chosen in the settings.
     */
    public static void openNavigationApp(Activity activity, LatLng latLng) {
        if (AppManager.getInstance().getNavigationApp(activity) == Constants.NavigationApps.WAZE.code) {
            openWazeApp(activity, latLng, "d");
        } else {
            openGoogleMapsApp(activity, latLng, "d");
        }
    }

    /**
     * Starts Google Maps navigation to the place (mode d: driving, w: walking, b: bicycling), or its
     * directions page on the web when the app is missing.
     */
    public static void openGoogleMapsApp(Activity activity, LatLng latLng, String mode) {
        String place = latLng.latitude + "," + latLng.longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + place + "&mode=" + mode));
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            redirectUserToUrl(activity, "https://www.google.com/maps/dir/?api=1&destination=" + place);
        }
    }

    /**
     * Starts Waze navigation to the place (Waze only drives), or its web page when the app is
     * missing.
     */
    public static void openWazeApp(Activity activity, LatLng latLng, String mode) {
        String query = "?ll=" + latLng.latitude + "," + latLng.longitude + "&navigate=yes";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://" + query));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            redirectUserToUrl(activity, "https://waze.com/ul" + query);
        }
    }

    /**
     * Opens the place search; the place comes back to onActivityResult with requestCode.
     */
    public static void searchPlace(Activity activity, int mode, int requestCode) {
        activity.startActivityForResult(new PlaceAutocomplete.IntentBuilder(mode).build(activity), requestCode);
    }
}
