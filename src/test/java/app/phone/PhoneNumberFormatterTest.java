/*
 * Checks the grouping, prefixing and stripping in PhoneNumberFormatter, with the station prefix
 * 0037 stored in setUp. format and local call the two entry points with the truncate flag false.
 * The model-specific test sets Build.MODEL by reflection and restores it in finally, so later
 * tests see the real value.
 */
package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.fendador.cablemobile.dial3.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFormatterTest {
    @Before
    public void setUp() {
        TestHost.start();
        Preferences.putString("prefix", "0037");
    }

    private static String format(String number) {
        return PhoneNumberFormatter.formatPhoneNumber(number, false);
    }

    private static String local(String number) {
        return PhoneNumberFormatter.formatWithLocalPrefix(number, false);
    }

    @Test
    public void formatPhoneNumberGroupsByRule() {
        assertEquals("", format(""));
        assertEquals("03", format("03"));
        assertEquals("117", format("117"));
        assertEquals("090-1234-5678", format("09012345678"));
        // A number starting with the stored prefix is split right after that prefix.
        assertEquals("0037-0312345678", format("00370312345678"));
        // With true, the prefix is replaced by a leading ellipsis character instead of being split
        // off.
        assertEquals("\u202670312345678", PhoneNumberFormatter.formatPhoneNumber("00370312345678", true));
        // Too short after the prefix to group, so it is left as is.
        assertEquals("00371234", format("00371234"));
        // Area codes of different lengths split differently: 04992, 0422 and 03 each give their
        // own grouping.
        assertEquals("04992-1-2345", format("0499212345"));
        assertEquals("0422-12-3456", format("0422123456"));
        assertEquals("03-1234-5678", format("0312345678"));
        assertEquals("#1234-5678", format("#12345678"));
        // A 0570 number is left ungrouped.
        assertEquals("0570012345", format("0570012345"));
    }

    @Test
    public void formatPhoneNumberWithoutStationPrefixStillGroupsAreaCodes() {
        Preferences.putString("prefix", "");
        // An empty station prefix still groups area codes.
        assertEquals("03-1234-5678", format("0312345678"));
    }

    @Test
    public void formatWithLocalPrefixAddsPrefixOnlyWhereRulesAllow() {
        assertEquals("#8000", local("#8000"));
        // A number that already carries 184 plus the prefix is kept unchanged.
        assertEquals("18400370312345678", local("18400370312345678"));
        // 184 followed by a bare number gets 0037 inserted after the 184.
        assertEquals("18400370312345678", local("1840312345678"));
        // Numbers starting with 010, 0570 or 050, free-dial 0120, another 00 prefix, short codes
        // and numbers containing * are all left without the prefix.
        assertEquals("0101212555010", local("0101212555010"));
        assertEquals("0570012345", local("0570012345"));
        assertEquals("1417", local("1417"));
        assertEquals("05012345678", local("05012345678"));
        // The dashes are removed before 0037 is added.
        assertEquals("003709012345678", local("090-1234-5678"));
        assertEquals("0120123456", local("0120123456"));
        assertEquals("00330312345678", local("00330312345678"));
        assertEquals("03117", local("03117"));
        assertEquals("0312*5678", local("0312*5678"));
        assertEquals("117", local("117"));
        assertEquals("00370312345678", local("0312345678"));
        // Turning automate_prefix off stops prefixing for the same number that got the prefix just
        // above.
        Preferences.putBoolean("automate_prefix", false);
        assertEquals("0312345678", local("0312345678"));
    }

    @Test
    public void galaxyBookPrefixesZeroEightOnlyWhenTruncating() {
        String model = Build.MODEL;
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-W767");
        try {
            // On this model, a 080 number gets the prefix only when truncate is true.
            assertEquals("003708012345678", PhoneNumberFormatter.formatWithLocalPrefix("08012345678", true));
            assertEquals("08012345678", local("08012345678"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        }
    }

    @Test
    public void stripCountryPrefixCleansAndStripsEveryLeadingPrefix() {
        assertEquals("0312345678", PhoneNumberFormatter.stripCountryPrefix("0037-0312-345678"));
        // Repeated leading prefixes are all removed, along with the dashes.
        assertEquals("0312345678", PhoneNumberFormatter.stripCountryPrefix("003700370312345678"));
        // The spaces and the non-leading plus are removed, but the leading +81 stays, since it is
        // not the stored prefix.
        assertEquals("+8131234", PhoneNumberFormatter.stripCountryPrefix("+81 3+1234"));
        assertFalse(Preferences.getBoolean("no_prefix"));
        // With an empty prefix the no_prefix preference flips to true, which the call above had
        // left false.
        assertEquals("031234", PhoneNumberFormatter.stripPrefixRecursive("", "03-1234"));
        assertTrue(Preferences.getBoolean("no_prefix"));
    }

    @Test
    public void replaceInternationalPrefixReplacesOnlyLeadingPlus81() {
        // Only a leading +81 becomes 0; other country codes and an embedded +81 stay untouched.
        assertEquals("0312345678", PhoneNumberFormatter.replaceInternationalPrefix("+81312345678"));
        assertEquals("+1312345678", PhoneNumberFormatter.replaceInternationalPrefix("+1312345678"));
        assertEquals("0+81", PhoneNumberFormatter.replaceInternationalPrefix("0+81"));
    }
}
