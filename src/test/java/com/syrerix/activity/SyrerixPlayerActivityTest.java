package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.TextView;

import com.syrerix.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyrerixPlayerActivityTest {

    @Test
    public void opensWithItsLayoutAndTheDateButtonOpensAPicker() {
        SyrerixPlayerActivity activity = Robolectric.buildActivity(SyrerixPlayerActivity.class).setup().get();
        TextView date = activity.findViewById(R.id.tv_date);
        assertEquals("", date.getText().toString());

        activity.findViewById(R.id.btn_sel_date).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
