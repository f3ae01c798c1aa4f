package com.syrerix.widget;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyrerixLiveStreamViewTest {

    @Test
    public void aViewFromALayoutHasItsVideoSurface() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SyrerixLiveStreamView view = new SyrerixLiveStreamView(page, Robolectric.buildAttributeSet().build());
        assertTrue(view.getChildAt(0) instanceof SurfaceView);
    }
}
