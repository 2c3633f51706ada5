package com.melsatra.extradata;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void loadsResources() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Camera SDK", c.getString(com.melsatra.insta360.sdk.R.string.app_name));
        assertEquals(16, android.graphics.BitmapFactory.decodeResource(c.getResources(), com.melsatra.insta360.sdk.R.raw.black).getWidth());
    }
}
