package com.drarivio.android.ui.fragments;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpAboutCheckTest {
    @Test
    public void about() {
        Activity a = Robolectric.buildActivity(DrarivioFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                        .putExtra("EXTRA_FRAGMENT_CLASS_NAME", AboutFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ABOUT: " + ((TextView) a.findViewById(android.R.id.title)).getText() + " / " + ((TextView) a.findViewById(android.R.id.text1)).getText());
    }
}
