/* Stand-in for the uni-app runtime (the host app that loads this plug-in): only the members the plug-in calls. */
package io.dcloud.feature.uniapp.bridge;

/** Hands a result back to the JavaScript caller. */
public interface UniJSCallback {
    void invoke(Object data);

    /** Like invoke, but the callback stays usable for later results. */
    void invokeAndKeepAlive(Object data);
}
