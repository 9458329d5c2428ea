package com.renvevex.lime.misc;

import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Objects;

import timber.log.Timber;

public class PhoneUtils {

    /**
     * Formats the number in international style. If parsing fails, it falls back to the platform
     * formatter, using the region taken from the '+' prefix.
     */
    public static String getPrettyPhoneNumber(String number) {
        String formatted = "";
        try {
            // First try to use the PhoneNumberUtil
            Phonenumber.PhoneNumber parsedNum = PhoneNumberUtil.getInstance()
                    .parse(number, null);
            formatted = PhoneNumberUtil.getInstance()
                    .format(parsedNum, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            // Impossible to parse
            Timber.e(e, "Error parsing phone number");
            formatted = PhoneNumberUtils.formatNumber(number, getCountryCode(number));
            if (formatted == null) {
                formatted = number;
            }
        }
        return formatted;
    }

    /**
     * Returns a region code for a '+'-prefixed number, or null. Inputs shorter than two
     * characters, inputs without a leading '+', and prefixes with no match all give null.
     */
    public static String getCountryCode(String phoneNumber) {
        // Default result.
        String countryCode = null;
        String c;

        // Phone number must have at least two characters.
        if (phoneNumber.length() >= 2) {
            if (phoneNumber.charAt(0) != '+') {
                // Phone number must start with international prefix '+'.
                return countryCode;
            } else {
                StringBuilder resultBuilder = new StringBuilder();
                // Grow the prefix digit by digit, keeping the last one that maps to a region.
                for (int i = 1; i < phoneNumber.length(); i++) {
                    c = phoneNumber.charAt(i) + "";
                    if (!Character.isDigit(c.charAt(0))) {
                        // Not a digit, so return found country code.
                        return countryCode;
                    } else {
                        // Try to get country code.
                        resultBuilder.append(c);
                        String tmp = getCountryCodeTmp(resultBuilder.toString());
                        if (tmp != null) {
                            countryCode = tmp;
                        }
                    }
                }
            }
        }
        return countryCode;
    }

    private static String getCountryCodeTmp(String countryCodeTmp) {
        // Result.
        String countryCode = null;

        // Convert string to number.
        int countryCodeTmpInt;
        try {
            // Digit runs too long for an int fail to parse. They count as no match and do not end
            // the scan.
            countryCodeTmpInt = Integer.parseInt(countryCodeTmp);
        } catch (Exception ex) {
            return null;
        }

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        // Get the region code for the country code number.
        String regionCode = phoneNumberUtil.getRegionCodeForCountryCode(countryCodeTmpInt);

        // Skip unknown and non-geographic regions.
        if (!Objects.equals(regionCode, "ZZ") && !Objects.equals(regionCode, "001")) {
            countryCode = regionCode;
        }
        return countryCode;
    }
}
