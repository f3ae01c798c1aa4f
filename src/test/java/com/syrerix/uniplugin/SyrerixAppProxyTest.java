/*
 * Runs the start hook with the test application and joins a fresh AV module to a UniHost on a new
 * page. It then checks that the module's speaker switch drives the system AudioManager, and that
 * the media URL it hands out is a FIFO under the app's cache directory.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

@RunWith(RobolectricTestRunner.class)
public class SyrerixAppProxyTest {

    /**
     * Each call runs the hook again and builds a new page, host and module.
     */
    private SyrerixAVModule startedModule() {
        new SyrerixAppProxy().onCreate(RuntimeEnvironment.getApplication());
        UniHost host = new UniHost(Robolectric.buildActivity(Activity.class).setup().get());
        SyrerixAVModule module = new SyrerixAVModule();
        module.mUniSDKInstance = host;
        return module;
    }

    @Test
    public void afterTheHookTheSpeakerFollowsTheModule() {
        SyrerixAVModule module = startedModule();
        UniHost host = (UniHost) module.mUniSDKInstance;
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // The music volume starts at 0 so that the rise to its maximum can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Switching on must turn the speakerphone on, raise the music stream to its maximum and
        // leave the mode at MODE_NORMAL.
        module.speakerPhoneOn(true, host.callback);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Switching off turns the speakerphone off and sets MODE_IN_COMMUNICATION.
        module.speakerPhoneOn(false, host.callback);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Index 1 is the second call's result, and its code must be 0.
        assertEquals(0, ((JSONObject) host.results.get(1)).getIntValue("code"));
    }

    @Test
    public void mediaUrlIsAFifo() throws Exception {
        String url = startedModule().checkMediaFileExist("cli", "user", 0).getString("url");
        // isOther() is true only for a path that is not a regular file, a directory or a link;
        // here that path is the FIFO.
        assertTrue(Files.readAttributes(Paths.get(url), BasicFileAttributes.class).isOther());
        assertTrue(url.startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
    }
}
