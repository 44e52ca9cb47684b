/*
 * Formats dialled numbers for display by adding hyphens, and rewrites numbers for dialling by
 * adding or removing a local prefix taken from Preferences. formatPhoneNumber picks hyphen
 * positions from leading digits, from the stored prefix or from code lists in resources, then
 * calls insertHyphens, which can also truncate. formatWithLocalPrefix runs applyPrefix, a chain of
 * pattern checks on a cleaned copy of the number where the first match decides the result.
 * stripPrefixRecursive removes repeated leading copies of the prefix.
 */
package app.phone;

import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.fendador.cablemobile.dial3.HomeApplication;
import com.fendador.cablemobile.dial3.R;

import java.util.regex.Pattern;

public abstract class PhoneNumberFormatter {
    /**
     * When truncation is requested, numbers longer than this are shown as an ellipsis plus their
     * last 11 characters.
     */
    private static int TRUNCATE_LENGTH = 13;

    public static String formatPhoneNumber(String number, boolean truncate) {

        if (TextUtils.isEmpty(number))
            return "";

        // Numbers shorter than three characters and numbers starting with 1 are returned without
        // hyphens.
        if (number.length() < 3 || number.startsWith("1"))
            return number;

        if (number.length() > 2 && number.startsWith("0")) {
            String thirdDigit = number.substring(2, 3);
            // A zero as the third character puts hyphens after three characters and again four
            // later, so "0101234567" becomes "010-1234-567".
            if (thirdDigit.startsWith("0")) {
                return insertHyphens(3, 4, number, truncate);
            } else {
                // When the number starts with a non-empty stored prefix, the one hyphen goes
                // before the first 0 found from index 4 on. "0312305678" becomes "03123-05678",
                // and a number with no such 0 is returned as is.
                if (number.length() > 3 && !Preferences.getPrefix().isEmpty() && number.startsWith(Preferences.getPrefix())) {
                    if (number.substring(4, number.length()).contains("0")) {

                        int zero = number.substring(4, number.length()).indexOf("0");
                        int idx = 4 + zero; // offset where 0 is found

                        return insertHyphens(0, idx, number, truncate).replaceFirst("-", "");
                    } else {
                        return number;
                    }
                }
            }

        }

        // Looks at entries 4 down to 0 of the typed array; each entry names a string array of
        // codes. The first code the number starts with puts a hyphen after the code and another
        // one (6 minus the code length) characters later, so a two-character code gets its second
        // hyphen 4 characters further on.
        TypedArray longestCodes = HomeApplication.getInstance().getResources().obtainTypedArray(R.array.lengthCountryCodes);

        for (int i = 4;i >= 0; i--) {

            int stringArrayResourceId = longestCodes.getResourceId(i, 0);
            String[] countryCodes = HomeApplication.getInstance().getResources().getStringArray(stringArrayResourceId);

            for (String code: countryCodes) {

                if (number.length() >= code.length() && number.startsWith(code)) {
                    int digits = 6 - code.length();
                    // The typed array is recycled before this early return and again after the
                    // loop, so each path releases it exactly once.
                    longestCodes.recycle();
                    return insertHyphens(code.length(), digits, number, truncate);
                }
            }
        }

        longestCodes.recycle(); // necessary

        // The second hyphen would fall at the very end of the number, so only one is added:
        // "#12345678" becomes "#1234-5678".
        if (number.length() > 5 && number.startsWith("#")) {
            int idx = number.length() - 5; // value after 5 digits are consumed
            return insertHyphens(5, idx, number, truncate);
        }

        // With a skip of 0 and a consume count equal to the length, insertHyphens adds only a
        // leading hyphen, which replaceFirst removes, so the number comes back unchanged unless it
        // is truncated.
        return insertHyphens(0, number.length(), number, truncate).replaceFirst("-", "");
    }

    /**
     * Returns the number unchanged if it is not longer than digitsToSkip. Truncation is checked
     * before any hyphen is placed. Otherwise a hyphen goes after digitsToSkip characters, and a
     * second one follows digitsToConsume characters later only when characters remain past that
     * point.
     */
    private static String insertHyphens(Integer digitsToSkip, Integer digitsToConsume, String number, Boolean truncate) {
        int offset = 0;

        if (number.length() > digitsToSkip) {
            offset = digitsToSkip;
        } else {
            return number;
        }

        if (number.length() > TRUNCATE_LENGTH && truncate) {
            // A 15-character number with truncate set becomes an ellipsis followed by its last 11
            // characters, with no hyphens.
            return "\u2026" + number.substring(number.length() - 11, number.length());
        }

        String skippedString = number.substring(0, offset) + "-";
        if (number.length() > digitsToSkip + digitsToConsume) {
            return skippedString
                    + number.substring(offset, digitsToSkip + digitsToConsume)
                    + "-"
                    + number.substring(digitsToSkip + digitsToConsume, number.length());
        }

        return skippedString + number.substring(offset, number.length());
    }

    /**
     * Null or empty input is rejected before matching; otherwise the whole string must match the
     * platform PHONE pattern.
     */
    public static boolean isValidPhone(String input) {
        return !TextUtils.isEmpty(input) && android.util.Patterns.PHONE.matcher(input).matches();
    }

    /**
     * Returns the input unchanged when automatic prefixing is off. Otherwise the checks below run
     * in order on a copy that keeps only digits, *, # and a leading +. The first check that
     * matches decides the result. Most return the original input with its formatting; the
     * seven-digit patterns and a leading 0 return a prefixed number.
     */
    private static String applyPrefix(String prefix, String input, boolean truncate) {

        if (!Preferences.isAutomatePrefix())
            return input;

        String number = Pattern.compile("[^0-9\\*#\\+]").matcher(input).replaceAll("");
        number = stripInnerPlus(number);

        if (number.startsWith("#"))
            return input;

        // Numbers starting 1840 or 1860 get the prefix spliced in after the first three input
        // characters, unless it is already there: input "18401234" with prefix "99" becomes
        // "1849901234".
        if (number.matches("^1\\d{2}.*") && number.matches("^(1840|1860).*")) {
            if (input.startsWith(Preferences.getPrefix(), 3)) {
                return input;
            }
            String appendLocalPrefix = input.substring(0, 3);
            appendLocalPrefix += prefix;
            appendLocalPrefix += input.substring(3, input.length());
            return appendLocalPrefix;
        }

        // "0101234" matches here and is kept as is, while "0501234" goes on to the next checks.
        boolean isDirect = number.matches("^0[123460]0.*");
        if (isDirect) {
            return input;
        }

        boolean isPersonal = number.matches("^0\\d{2}0.*");
        if (isPersonal) {
            for (String code : HomeApplication.getInstance().getResources().getStringArray(R.array.personalPatterns)) {
                // Taking the first code.length() characters and testing contains amounts to a
                // startsWith test on the cleaned number.
                if (number.length() >= code.length() && number.substring(0, code.length()).contains(code)) {
                    return input;
                }
            }
        }

        // matches must cover the whole string, so this branch applies only to exactly four
        // characters: "1412" enters it, "14123" does not.
        if (number.matches("^1[4]\\d{2}")) {
            for (String code : HomeApplication.getInstance().getResources().getStringArray(R.array.harmColibriPatterns)) {
                if (number.length() >= code.length() && number.substring(0, code.length()).contains(code)) {
                    return input;
                }
            }
        }

        // The speed-dial codes are compared against the number with every plus removed, and only
        // for numbers longer than three characters.
        if (number.length() > 3) {
            for (String code : HomeApplication.getInstance().getResources().getStringArray(R.array.directSpeedPatterns)) {
                if (stripPlus(number).length() >= code.length() && stripPlus(number).substring(0, code.length()).contains(code)) {
                    return input;
                }
            }
        }


        // This list rewrites the number: the result is the prefix plus the cleaned digits with any
        // plus removed, and the input's original separators are dropped.
        for (String code : HomeApplication.getInstance().getResources().getStringArray(R.array.sevenDigitPatterns)) {
            if (stripPlus(number).length() >= code.length() && stripPlus(number).substring(0, code.length()).contains(code)) {
                return prefix + stripPlus(number);
            }
        }

        for (String code : HomeApplication.getInstance().getResources().getStringArray(R.array.freeDialPatterns)) {
            if (number.length() >= code.length() && number.substring(0, code.length()).contains(code)) {
                return input;
            }
        }

        // A double zero followed by at least two more digits, such as "0012...", is left
        // unchanged.
        if (number.matches("^00\\d{2}.*")) {
            return input;
        }

        // Numbers ending in 117 are kept only when they are 5 to 8 characters long; longer ones go
        // on to the later checks.
        boolean isISDN = number.matches(".*117");

        if (isISDN && number.length() >= 5) {
            if (number.length() <= 8) {

                return input;
            }
        }

        String galaxyBook = HomeApplication.getInstance().getString(R.string.pc_model_S);

        // On the device model named by the resource string, input starting with 08 gets the prefix
        // only when truncate is true; otherwise it comes back unchanged.
        if (android.os.Build.MODEL.equals(galaxyBook) && input.startsWith("08")) {
            if (truncate) {

                return prefix + input;
            }

            return input;
        }

        if (number.contains("*")) {
            return input;
        }

        // Any number still left that starts with 0 gets the prefix in front of the original input;
        // everything else is returned unchanged.
        if (number.startsWith("0")) {
            return prefix + input;
        }

        return input;
    }

    public static String formatWithLocalPrefix(String number, boolean truncate) {
        return applyPrefix(Preferences.getPrefix(), number, truncate);
    }

    /**
     * Null or empty input gives an empty string; otherwise every plus sign is removed.
     */
    private static String stripPlus(String input) {
        if (TextUtils.isEmpty(input) || input.length() <= 0) {
            return "";
        }

        return Pattern.compile("\\+").matcher(input).replaceAll("");
    }

    /**
     * Keeps a plus in the first position but removes any later one, so "+81+3" becomes "+813".
     * Null, empty and one-character input come back unchanged.
     */
    private static String stripInnerPlus(String input) {
        if (TextUtils.isEmpty(input) || input.length() <= 1) {
            return input;
        }

        String beginning = input.substring(0, 1);
        String end = input.substring(1);
        return beginning + Pattern.compile("\\+").matcher(end).replaceAll("");
    }

    public static String stripCountryPrefix(String number) {
        return stripPrefixRecursive(Preferences.getPrefix(), number);
    }

    /**
     * Cleans the number the same way applyPrefix does, strips the prefix from the front, and
     * recurses while another copy follows. With prefix "99", "99-99-123" becomes "9999123", then
     * "99123", then "123". Every call also writes the no_prefix flag, which is true only when no
     * prefix is set.
     */
    public static String stripPrefixRecursive(String prefix, String number) {
        number = Pattern.compile("[^0-9\\*#\\+]").matcher(number).replaceAll("");
        number = stripInnerPlus(number);

        if (!prefix.equals("")) {
            Preferences.putBoolean("no_prefix", false);
            number = Pattern.compile("^" + Pattern.quote(prefix)).matcher(number).replaceFirst("");

            if (number.startsWith(prefix)) {

                return stripPrefixRecursive(prefix, number);
            }
        } else {
            Preferences.putBoolean("no_prefix", true);
        }

        return number;
    }

    /**
     * Only a leading +81 is replaced, by a single 0: "+81312345678" becomes "0312345678", and
     * other country codes are left alone.
     */
    public static String replaceInternationalPrefix(String number) {
        return Pattern.compile("^\\+81").matcher(number).replaceFirst("0");
    }
}
