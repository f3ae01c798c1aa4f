/* Stand-in for the uni-app runtime (the host app that loads this plug-in): only the members the plug-in calls. */
package io.dcloud.feature.uniapp.ui.action;

/** The attributes and styles that a page gives a component. */
public class AbsComponentData {
}
