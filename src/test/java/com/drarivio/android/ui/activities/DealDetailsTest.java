package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealDetailsTest {
    @Test
    public void closesWithoutItsDeal() {
        assertTrue(Robolectric.buildActivity(DealDetails.class).setup().get().isFinishing());
    }
}
