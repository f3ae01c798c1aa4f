/*
 * Drives SyrerixPlayerActivity under Robolectric three ways. Opened without extras, it shows an
 * empty date and a drawn date button that opens a DatePickerDialog. The AV module's gotoNativePage
 * starts it for a result, with the options turned into a SyrerixRequestBean under "params".
 * Started with real params against the relay fixture, it shows a ProgressDialog, then the earliest
 * SD-card date, and after destroy the server sees an offline notice.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.sdk.R;
import com.syrerix.uniplugin.RelayFixture;
import com.syrerix.uniplugin.SyrerixAVModule;
import com.syrerix.uniplugin.UniHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyrerixPlayerActivityTest {

    /**
     * Gives each test a fresh folder, which the relay fixture fills with its media.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWithItsLayoutAndTheDateButtonOpensAPicker() {
        SyrerixPlayerActivity activity = Robolectric.buildActivity(SyrerixPlayerActivity.class).setup().get();
        TextView date = activity.findViewById(R.id.tv_date);
        // Without a "params" extra, no date is filled in.
        assertEquals("", date.getText().toString());
        Bitmap art = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.btn_sel_date)).getDrawable()).getBitmap();
        // Counts the bright-red pixels (red above 0xC0) in the button's bitmap.
        int word = 0;
        for (int x = 0; x < art.getWidth(); x++) {
            for (int y = 0; y < art.getHeight(); y++) {
                word += Color.red(art.getPixel(x, y)) > 0xC0 ? 1 : 0;
            }
        }
        // The drawn strokes must be visible but not fill the shape. For a 48×48 bitmap, that means
        // between 21 and 767 red pixels.
        assertTrue("the word's strokes on the shape: " + word, word > 20 && word < art.getWidth() * art.getHeight() / 3);

        // A click must open a showing DatePickerDialog.
        activity.findViewById(R.id.btn_sel_date).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gotoNativePageOpensThisScreenWithTheOptions() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SyrerixAVModule av = new SyrerixAVModule();
        // The module sends its results and events through a UniHost wrapped around the plain page.
        av.mUniSDKInstance = new UniHost(page);
        JSONObject options = new JSONObject();
        options.put("devId", "dev1");
        options.put("serverPort", 9000);

        av.gotoNativePage(options);

        // Reads the activity started for a result; it must carry the module's REQUEST_CODE.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SyrerixAVModule.REQUEST_CODE, started.requestCode);
        assertEquals(SyrerixPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only devId and serverPort were set, so only those two are checked on the bean.
        SyrerixRequestBean params = (SyrerixRequestBean) started.intent.getSerializableExtra("params");
        assertEquals("dev1", params.devId);
        assertEquals(9000, params.serverPort);
    }

    @Test
    public void connectsFromItsParamsAndShowsTheFirstSdCardDate() throws Exception {
        // With false, the server answers direct probes. try-with-resources closes the fixture,
        // which stops the stream and playback and then closes the server.
        try (RelayFixture relay = new RelayFixture(folder.getRoot(), false)) {
            Intent intent = new Intent(relay.page, SyrerixPlayerActivity.class);
            // toJavaObject maps the JSON keys onto the bean's public fields with the same names.
            intent.putExtra("params", relay.options.toJavaObject(SyrerixRequestBean.class));
            ActivityController<SyrerixPlayerActivity> controller =
                    Robolectric.buildActivity(SyrerixPlayerActivity.class, intent).setup();
            // Taken right after setup(), this is the dialog shown while connecting.
            Dialog connecting = ShadowDialog.getLatestDialog();
            assertTrue(connecting instanceof ProgressDialog);

            TextView date = controller.get().findViewById(R.id.tv_date);
            // 20261217 is the earliest date among the fixture's recording names, ahead of
            // 20261218. waitFor keeps running the main looper so the reply can reach the view.
            RelayFixture.waitFor("first date", () -> "20261217".equals(date.getText().toString()));
            // Once the date is shown, the connecting dialog must have been dismissed.
            assertFalse(connecting.isShowing());

            // destroy() takes the activity through onDestroy. Only after that does the server
            // record a line with "status":0.
            controller.destroy();
            RelayFixture.waitFor("offline notice", () -> relay.deviceGot("\"status\":0"));
        }
    }
}
