/*
 * Builds the dial strings that turn call forwarding on or off, choosing them by forwarding type
 * and by carrier. The carrier is a JSON object whose "iso" and "network" fields drive isSprint and
 * isVerizon. When the caller passes no carrier, both code builders reload it from the
 * "carrier_details" preference. Activation parses the target number with libphonenumber against
 * the network country, reduces it to digits and puts a type- and carrier-specific prefix before
 * it. The "custom" type reads both its activation prefix and its deactivation code from
 * preferences.
 */
package com.galmevan.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import org.json.JSONObject;

public class CallForwarding {
    /**
     * Matches only when "iso" is "us" in any letter case and the network name starts with
     * "Verizon", with case counting there. optString gives "" for missing keys, so an incomplete
     * carrier object yields false rather than throwing.
     */
    public static boolean isVerizon(JSONObject carrier) {
        if (carrier == null) return false;
        String iso = carrier.optString("iso");
        String name = carrier.optString("network");
        return iso.equalsIgnoreCase("us") && name.startsWith("Verizon");
    }

    /**
     * Same test as isVerizon with "Sprint". Every branch below checks Sprint before Verizon.
     */
    public static boolean isSprint(JSONObject carrier) {
        if (carrier == null) return false;
        String iso = carrier.optString("iso");
        String name = carrier.optString("network");
        return iso.equalsIgnoreCase("us") && name.startsWith("Sprint");
    }

    /**
     * Returns null when type matches none of the four gsm types or custom, so callers must handle a null
     * code. A null carrier falls back to the saved "carrier_details" preference, and a failed load
     * leaves it null, which selects the GSM codes.
     */
    public static String getDeactivateCallForwardingCode(Context context, String type, JSONObject carrier) {
        // A loading or parsing exception is swallowed, so carrier stays null and every type falls
        // through to its GSM code.
        if (carrier == null) {
            try {
                carrier = JSONUtils.toJSON(Preferences.getSharedPreference(context, "carrier_details"));
            } catch (Exception ignored) {
            }
        }
        String code = null;
        // These are separate ifs rather than else-ifs, but the type strings are distinct, so at
        // most one assigns code. For example, "gsm_missed" with a Sprint carrier gives "*730", and
        // with any non-US carrier gives "##61#".
        if ("gsm".equals(type)) {
            if (isSprint(carrier)) {
                code = "*38";
            } else if (isVerizon(carrier)) {
                code = "*73";
            } else {
                code = "##004#";
            }
        }
        if ("gsm_missed".equals(type)) {
            if (isSprint(carrier)) {
                code = "*730";
            } else if (isVerizon(carrier)) {
                code = "*73";
            } else {
                code = "##61#";
            }
        }
        if ("gsm_unconditional".equals(type)) {
            if (isSprint(carrier)) {
                code = "*720";
            } else if (isVerizon(carrier)) {
                code = "*73";
            } else {
                code = "##21#";
            }
        }
        if ("gsm_unreachable".equals(type)) {
            if (isSprint(carrier)) {
                code = "*38";
            } else if (isVerizon(carrier)) {
                code = "*73";
            } else {
                code = "##62#";
            }
        }
        // A user-set code, with "#62#" when no preference is stored; the carrier is ignored.
        if ("custom".equals(type)) {
            code = Preferences.getSharedPreference(context, "call_forwarding_deactivation", "#62#");
        }
        return code;
    }

    public static String getActivateCallForwardingCode(Context context, String number, String type, JSONObject carrier) {
        // Same preference fallback as deactivation; a failure leaves carrier null, which selects
        // the "*...*" prefixes below.
        if (carrier == null) {
            try {
                carrier = JSONUtils.toJSON(Preferences.getSharedPreference(context, "carrier_details"));
            } catch (Exception ignored) {
            }
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming decides, together with the type, how the number is formatted below.
        boolean roaming = manager.isNetworkRoaming();
        PhoneNumber phone;
        try {
            // The number is parsed relative to the network country, so a national number resolves
            // to a country code. A parse failure becomes IllegalArgumentException, which callers
            // must catch.
            phone = phoneUtil.parse(number, Utils.getNetworkCountry(context));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid number", e);
        }

        // The NATIONAL form survives only when not roaming and the type is none of the five named
        // below, i.e. only on the default-prefix path.
        String formattedNumber = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

        // For roaming or any named type, the number becomes "00" plus its international form, so
        // "+44 ..." turns into "0044..." once non-digits are stripped. When not roaming and the
        // country code is 1, the "00" is dropped, so "+1 ..." becomes "1...".
        if (roaming || "gsm".equals(type) || "gsm_missed".equals(type) || "gsm_unreachable".equals(type) || "custom".equals(type) || "gsm_unconditional".equals(type)) {
            formattedNumber = "00" + phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            int countryCode = phone.getCountryCode();
            if (!roaming && countryCode == 1) {
                formattedNumber = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        }
        // Removes '+', spaces, dashes and parentheses, so only digits reach the dial string.
        formattedNumber = formattedNumber.replaceAll("[^\\d]", "");
        manager.getPhoneType();
        String prefix = "*71";
        if ("gsm".equals(type)) {
            if (isSprint(carrier)) {
                prefix = "*28";
            } else if (isVerizon(carrier)) {
                prefix = "*68";
            } else {
                prefix = "*004*";
            }
        } else if ("gsm_unconditional".equals(type)) {
            // Sprint and Verizon share one prefix for this type.
            if (isSprint(carrier) || isVerizon(carrier)) {
                prefix = "*72";
            } else {
                prefix = "*21*";
            }
        } else if ("gsm_missed".equals(type)) {
            if (isSprint(carrier) || isVerizon(carrier)) {
                prefix = "*73";
            } else {
                prefix = "*61*";
            }
        } else if ("gsm_unreachable".equals(type)) {
            if (isSprint(carrier)) {
                prefix = "*28";
            } else if (isVerizon(carrier)) {
                prefix = "*71";
            } else {
                prefix = "*62*";
            }
        } else if ("custom".equals(type)) {
            // User-set prefix, with "*62*" when no preference is stored; its trailing '*' decides
            // below whether '#' is added.
            prefix = Preferences.getSharedPreference(context, "call_forwarding_activation", "*62*");
        } else {
            // Any other type, including null, gets the Sprint or Verizon prefix or "*004*".
            if (isSprint(carrier)) {
                prefix = "*28";
            } else if (isVerizon(carrier)) {
                prefix = "*71";
            } else {
                prefix = "*004*";
            }
        }
        String code = prefix + formattedNumber;
        // GSM-style codes are terminated with '#'
        if (prefix.endsWith("*")) {
            code += "#";
            // The comma follows the '#' unless the "add_comma" preference is set to false.
            // Example: a non-US carrier, type "gsm_missed" and digits "0044..." give
            // "*61*0044...#,". Prefixes without a trailing '*' get neither character.
            if (Preferences.getBooleanSharedPreference(context, "add_comma", true)) {
                code += ",";
            }
        }
        return code;
    }
}
