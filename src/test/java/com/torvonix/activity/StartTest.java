package com.torvonix.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.torvonix.ultra_voice_changer_text.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenOpens() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(act.findViewById(R.id.record));
    }
}
