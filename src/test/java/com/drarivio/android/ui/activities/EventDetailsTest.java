package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {
    @Test
    public void closesWithoutItsEvent() {
        assertTrue(Robolectric.buildActivity(EventDetails.class).setup().get().isFinishing());
    }
}
