/*
 * Formats a phone number for display. When the format string resource equals "xxx.xxx.xxxx" it
 * uses dot grouping. Otherwise it applies US formatting through the platform on Lollipop and
 * newer, or through libphonenumber's NATIONAL style on older versions.
 */
package com.drarivio.android.ui.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.drarivio.android.ui.R;

public class PhoneNumberFormatter {

    public static String format(String number, Context context) {
        if (context.getString(R.string.drarivio_phone_number_format).equals("xxx.xxx.xxxx")) {
            return dotFormat(number);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.formatNumber(number, "US");
        } else {
            try {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                return phoneNumberUtil.format(phoneNumberUtil.parse(number, "US"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e) {
                // Input that cannot be parsed is shown unchanged.
                return number;
            }
        }
    }

    private static String dotFormat(String number) {
        // Strips everything but digits, e.g. "(555) 123-4567" becomes "5551234567" and then
        // "555.123.4567". Seven digits give "123.4567"; any other count returns the input
        // untouched.
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 10) {
            return digits.substring(0, 3) + "." + digits.substring(3, 6) + "." + digits.substring(6, 10);
        }
        if (digits.length() == 7) {
            return digits.substring(0, 3) + "." + digits.substring(3, 7);
        }
        return number;
    }

}
