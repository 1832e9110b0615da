package com.bellalia.plugin;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats the phone number typed into an EditText as the user types, in the way of the given
 * country (libphonenumber's AsYouTypeFormatter): for US, "2015550123" reads "(201) 555-0123". The
 * cursor stays after the same digit. It attaches itself to the EditText; detach it with
 * removeTextChangedListener.
 */
public class PhoneNumberFormatter implements TextWatcher {

    private final EditText editText;
    private final AsYouTypeFormatter formatter;
    private boolean selfChange;

    /**
     * Formats for the country of the device's locale.
     */
    public PhoneNumberFormatter(EditText editText) {
        this(editText, Locale.getDefault().getCountry());
    }

    /**
     * @param countryISOCode two-letter region code, in either case
     */
    public PhoneNumberFormatter(EditText editText, String countryISOCode) {
        this.editText = editText;
        this.formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryISOCode.toUpperCase(Locale.US));
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange)
            return;

        String formatted = format(s);
        if (!formatted.equals(s.toString())) {
            int digitsBeforeCursor = countDigits(s, Math.max(0, editText.getSelectionEnd()));
            selfChange = true;
            s.replace(0, s.length(), formatted);
            int cursor = 0;
            for (int digits = 0; cursor < formatted.length() && digits < digitsBeforeCursor; cursor++)
                if (Character.isDigit(formatted.charAt(cursor)))
                    digits++;
            editText.setSelection(cursor);
            selfChange = false;
        }
    }

    private static int countDigits(CharSequence s, int end) {
        int digits = 0;
        for (int i = 0; i < end && i < s.length(); i++)
            if (Character.isDigit(s.charAt(i)))
                digits++;
        return digits;
    }

    /**
     * Feeds the digits (and a leading '+') to the formatter from the start.
     */
    private String format(CharSequence s) {
        formatter.clear();
        String formatted = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || (c == '+' && formatted.isEmpty()))
                formatted = formatter.inputDigit(c);
        }
        return formatted;
    }
}
