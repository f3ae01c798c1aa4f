package com.syrerix.uniplugin;

import android.app.Application;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.audio.SyrerixAudioManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * The plug-in's start, named in package.json: uni-app runs it when the app starts.
 */
public class SyrerixAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        SyrerixDeviceManager.instance().Init(application);
        SyrerixAudioManager.instance().Init(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
