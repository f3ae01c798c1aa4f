package com.syrerix.uniplugin;

import android.app.Activity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The uni-app host's part in tests: a page on an Activity that keeps its events and callback results. */
public class UniHost extends UniSDKInstance {
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    public final List<Object> results = new CopyOnWriteArrayList<>();
    public final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add(data);
        }
    };

    public UniHost(Activity activity) {
        super(activity);
    }

    @Override
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Map<String, Object> event = new HashMap<>(params);
        event.put("event", eventName);
        events.add(event);
    }
}
