/* Stand-in for the uni-app runtime (the host app that loads this plug-in): only the members the plug-in calls. */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/** One uni-app page: its Android context and its global events. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Delivers an event to the page's JavaScript listeners; here it is printed. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println("event " + eventName + " " + params);
    }
}
