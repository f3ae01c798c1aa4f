package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyrerixPermissionModuleTest {

    private Activity activity;
    private UniHost host;
    private SyrerixPermissionModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(activity);
        module = new SyrerixPermissionModule();
        module.mUniSDKInstance = host;
    }

    @Test
    public void checkReportsEachPermissionById() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        module.checkPermissions(Arrays.asList(0, 2), host.callback);

        JSONObject ret = (JSONObject) host.results.get(0);
        assertEquals(0, ret.getIntValue("code"));
        JSONArray states = ret.getJSONArray("states");
        assertEquals(0, states.getJSONObject(0).getIntValue("id"));
        assertFalse(states.getJSONObject(0).getBooleanValue("flag"));
        assertEquals(2, states.getJSONObject(1).getIntValue("id"));
        assertTrue(states.getJSONObject(1).getBooleanValue("flag"));
    }

    @Test
    public void requestAsksTheSystemAndReportsItsAnswerOnce() {
        module.requestPermissions(Arrays.asList(0, 2), host.callback);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(888, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));

        module.onRequestPermissionsResult(888, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        module.onRequestPermissionsResult(888, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(1, host.results.size());
        JSONArray states = ((JSONObject) host.results.get(0)).getJSONArray("states");
        assertFalse(states.getJSONObject(0).getBooleanValue("flag"));
        assertTrue(states.getJSONObject(0).containsKey("denyFlag"));
        assertTrue(states.getJSONObject(1).getBooleanValue("flag"));
    }

    @Test
    public void requestOfOnlyAppIdsAnswersWithoutTheSystem() {
        module.requestPermissions(Arrays.asList(3, 4), host.callback);

        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, ((JSONObject) host.results.get(0)).getJSONArray("states").size());
    }

    @Test
    public void singleRequestUsesTheIdAsRequestCode() {
        module.requestPermission(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void notificationStateAndItsSettingsPage() {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(module.checkNotificationPermission());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(module.checkNotificationPermission());

        module.gotoNotificationSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
