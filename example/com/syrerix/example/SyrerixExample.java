/*
 * Plays the uni-app host under Robolectric for one real-time run. It reads package.json from the
 * working directory, runs the start hook class it names with the test application, and opens a
 * bare Activity as the page. Each plugin entry becomes a module or a component bound to one shared
 * UniSDKInstance. The module registered as "Syrerix-AVModule" then starts the stream and playback
 * with options taken from system properties. The main looper is pumped until the time runs out,
 * and then both are stopped.
 */
package com.syrerix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.uniplugin.SyrerixAVModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the uni-app host's part, under Robolectric, and no more: runs the start hook that
 * package.json names, opens a page, makes the modules and the component it names, then starts the
 * live stream and playback against a relay server; the page prints every event.
 * System properties: server, port, cliId, cliToken, devId, devToken, seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class SyrerixExample {

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so the run must start where package.json
        // sits. A missing file or a missing "_dp_nativeplugin"/"android" key fails here, before
        // anything starts.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).newInstance())
                .onCreate(RuntimeEnvironment.getApplication());

        // setup() takes the page through create, start and resume, so components can be set as its
        // content.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(page);
        Map<String, Object> plugins = new HashMap<>();
        for (Object item : android.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) item;
            Class<?> type = Class.forName(plugin.getString("class"));
            // Any type other than "module" is built as a component.
            if ("module".equals(plugin.getString("type"))) {
                UniModule module = (UniModule) type.newInstance();
                // Each module is bound to the instance by writing the field directly.
                module.mUniSDKInstance = instance;
                plugins.put(plugin.getString("name"), module);
            } else {
                // Components are built with a null parent container and null component data.
                UniComponent<?> component = (UniComponent<?>) type
                        .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                        .newInstance(instance, null, null);
                // Each component replaces the page's content, so if there are several, the last
                // one listed is the one shown.
                page.setContentView((View) component.getHostView());
                plugins.put(plugin.getString("name"), component);
            }
        }

        // Each option falls back to a default when its property is absent. Integer.getInteger also
        // falls back, to 9000 or 10, when the value is not a parseable integer.
        JSONObject options = new JSONObject();
        options.put("serverIp", System.getProperty("server", "127.0.0.1"));
        options.put("serverPort", Integer.getInteger("port", 9000));
        options.put("cliId", System.getProperty("cliId", "cli1"));
        options.put("cliToken", System.getProperty("cliToken", "cliToken1"));
        options.put("devId", System.getProperty("devId", "dev1"));
        options.put("devToken", System.getProperty("devToken", "token1"));
        options.put("mode", 3);

        // If the name is missing this is null and the next line throws. If the name belongs to a
        // component, the cast throws.
        SyrerixAVModule av = (SyrerixAVModule) plugins.get("Syrerix-AVModule");
        av.startStream(options);
        av.startPlayback(options);
        // With the default seconds=10, the loop ends 10000 ms after this point.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            // idle() runs the tasks posted to the main thread, which delivers the events to the
            // page. The sleep leaves the network threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Both stops take only the device id, and playback is stopped before the stream.
        av.stopPlayback(options.getString("devId"));
        av.stopStream(options.getString("devId"));
        // A last idle delivers whatever the two stops posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
