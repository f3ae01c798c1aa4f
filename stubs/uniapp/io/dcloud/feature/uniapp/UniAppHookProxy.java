/* Stand-in for the uni-app runtime (the host app that loads this plug-in): only the members the plug-in calls. */
package io.dcloud.feature.uniapp;

import android.app.Application;

/** A plug-in's start-up hook, named in its package.json and run by the host when the app starts. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
