/* Stand-in for the uni-app runtime (the host app that loads this plug-in): only the members the plug-in calls. */
package io.dcloud.feature.uniapp.ui.component;

/** A component that holds other components. */
public class AbsVContainer {
}
