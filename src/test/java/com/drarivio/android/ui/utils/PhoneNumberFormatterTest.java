package com.drarivio.android.ui.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.drarivio.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFormatterTest {
    private static Context withFormat(final String format) {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.drarivio_phone_number_format ? format : base.getString(id);
            }
        };
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void dottedFormatGroupsTenOrSevenDigitsAndLeavesOthersAlone() {
        Context dotted = withFormat("xxx.xxx.xxxx");
        assertEquals("555.123.4567", PhoneNumberFormatter.format("(555) 123-4567", dotted));
        assertEquals("123.4567", PhoneNumberFormatter.format("123-4567", dotted));
        assertEquals("+1 555 123 4567", PhoneNumberFormatter.format("+1 555 123 4567", dotted));
    }

    @Test
    public void otherFormatsUseUsFormatting() {
        assertEquals("(555) 123-4567", PhoneNumberFormatter.format("5551234567", withFormat("")));
    }
}
