/* Stand-in for the uni-app runtime (the host app that loads this plug-in): only the members the plug-in calls. */
package io.dcloud.feature.uniapp.common;

/** A module that the host destroys with its page. */
public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
