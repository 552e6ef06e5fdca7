/*
 * Checks PhoneNumberFormatter.format's dotted grouping. "(555) 123-4567" has ten digits and
 * becomes 555.123.4567, and seven digits become 123.4567. The eleven-digit +1 number comes back
 * unchanged.
 */
package com.drarivio.android.ui.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFormatterTest {
    @Test
    public void theAppsDottedFormatGroupsTenOrSevenDigitsAndLeavesOthersAlone() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("555.123.4567", PhoneNumberFormatter.format("(555) 123-4567", app));
        assertEquals("123.4567", PhoneNumberFormatter.format("123-4567", app));
        assertEquals("+1 555 123 4567", PhoneNumberFormatter.format("+1 555 123 4567", app));
    }
}
