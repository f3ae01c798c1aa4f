/*
 * Provides a uni-app native component whose host view is a SyrerixLiveStreamView, created when the
 * framework asks for the host view.
 */
package com.syrerix.uniplugin;

import android.content.Context;

import com.syrerix.SyrerixLog;
import com.syrerix.widget.SyrerixLiveStreamView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class SyrerixVideoComponent extends UniComponent<SyrerixLiveStreamView> {
    private static final String TAG = "SyrerixUI";
    private SyrerixLiveStreamView liveStreamView;

    public SyrerixVideoComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);

        SyrerixLog.d(TAG, "v-component constructor");
    }

    @Override
    protected SyrerixLiveStreamView initComponentHostView(Context context) {
        SyrerixLog.d(TAG, "v-component initComponentHostView");
        // The view is stored in liveStreamView and also returned, and the returned view becomes
        // the component's host view.
        liveStreamView = new SyrerixLiveStreamView(context);
        return liveStreamView;
    }

}
