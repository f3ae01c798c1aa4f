/*
 * Runs the live stream end to end against the relay fixture under Robolectric. startLive opens the
 * stream and waits for progress code 100; the tests then check the results. They cover device
 * audio on an AudioTrack, frames and the fps label, the microphone reaching the server, muting,
 * pitch change, mode and quality commands, stop and restart, an unknown device, and whole frames
 * on the forward path. Microphone input comes from a ToneSource set on ShadowAudioRecord, and the
 * main looper is pumped through RelayFixture.waitFor.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.widget.SyrerixLiveStreamView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class SyrerixLiveStreamTest {
    /**
     * The event name under which the module reports its progress and error codes.
     */
    private static final String LIVE = "liveConnectEvent";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RelayFixture relay;

    /**
     * Clears the static microphone source and closes the fixture after each test.
     */
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        relay.close();
    }

    /**
     * Every live test starts here: fixture, startStream, then wait until progress code 100
     * arrives.
     */
    private void startLive(boolean ignoreDirectProbe) throws Exception {
        relay = new RelayFixture(folder.getRoot(), ignoreDirectProbe);
        relay.av.startStream(relay.options);
        RelayFixture.waitFor("progress 100", () -> relay.values(LIVE, "code").contains(100));
    }

    @Test
    public void liveStreamPlaysDeviceAudioShowsFramesWithTheirDebugLabelAndCarriesTheMicrophone() throws Exception {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        // The microphone hears a steady 600 Hz tone.
        ShadowAudioRecord.setSource(new ToneSource(600));
        // The application is marked debuggable before the stream starts; the label text below is
        // checked under that flag.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            startLive(false);
            // Built with a null parent and null data, its host view becomes the page's content.
            SyrerixVideoComponent component = new SyrerixVideoComponent(relay.host, null, null);
            SyrerixLiveStreamView view = component.getHostView();
            relay.page.setContentView(view);
            SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
            // Each callback registered on the fake holder is called with surfaceCreated by hand.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }

            TextView label = (TextView) view.getChildAt(1);
            // fps and bps must be positive integers without a leading zero; list_size can be any
            // count.
            RelayFixture.waitFor("fps label", () -> label.getText().toString().matches("fps:[1-9]\\d* bps:[1-9]\\d* list_size:\\d+"));
            RelayFixture.waitFor("device audio played", () -> played.get() > 0);
            // More than 1000 bytes of microphone audio must have reached the server.
            RelayFixture.waitFor("microphone at the device", () -> relay.server.getReceivedAudioBytes() > 1000);
            // the device answered both probed addresses: one start all the same
            assertEquals(Arrays.asList(10, 30, 50, 100), relay.values(LIVE, "code"));
            // The server must have logged exactly one line containing "code":301.
            assertEquals(1, relay.server.getReceived().stream().filter(line -> line.contains("\"code\":301")).count());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void deviceAudioInPacketsShorterThanAFrameIsPlayed() throws Exception {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            relay = new RelayFixture(folder.getRoot(), false);
            // The server sends its audio in 80-byte packets, shorter than a frame, and they must
            // still be played.
            relay.server.audioFrameBytes = 80;
            relay.av.startStream(relay.options);
            RelayFixture.waitFor("device audio played", () -> played.get() > 0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void silentStopsTheMicrophoneAndCancelResumesIt() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource(600));
        startLive(false);
        RelayFixture.waitFor("microphone at the device", () -> relay.server.getReceivedAudioBytes() > 0);

        // Muting is followed by a one-second wait so audio queued before the switch can drain.
        relay.av.userBeginSilent(relay.host.callback);
        // what was recorded before the switch is still queued for up to about half a second
        Thread.sleep(1000);
        long muted = relay.server.getReceivedAudioBytes();
        Thread.sleep(1000);
        // No new bytes may arrive during the second second.
        assertEquals(muted, relay.server.getReceivedAudioBytes());

        relay.av.userCancelSilent(relay.host.callback);
        // After cancelling, any new bytes beyond the muted count show the microphone is back.
        RelayFixture.waitFor("microphone again", () -> relay.server.getReceivedAudioBytes() > muted);
        // Index 1 is the cancel call's result, after the silent call at 0.
        assertEquals(0, ((JSONObject) relay.host.results.get(1)).getIntValue("code"));
    }

    @Test
    public void voiceChangerLowersThePitchThatIsSent() throws Exception {
        // A 1000 Hz tone gives about 2000 zero crossings per second.
        ShadowAudioRecord.setSource(new ToneSource(1000));
        startLive(false);
        // 16000 bytes is one second at 8 kHz with 16-bit samples.
        RelayFixture.waitFor("plain microphone", () -> relay.server.getReceivedAudioBytes() > 16000);
        relay.av.switchPitchSemiTones(true);
        long switched = relay.server.getReceivedAudioBytes();
        // Waits for 24000 more bytes, which is 1.5 s of audio after the switch.
        RelayFixture.waitFor("changed microphone", () -> relay.server.getReceivedAudioBytes() > switched + 24000);

        byte[] wav = Files.readAllBytes(relay.server.getReceivedWav().toPath());
        // After the 44-byte header, this skips the first 1600 bytes (0.1 s) and ends at one
        // second.
        byte[] plain = Arrays.copyOfRange(wav, 44 + 1600, 44 + 16000);
        double before = RelayFixture.crossingsPerSecond(plain, 0);
        // Starts 8000 bytes (0.5 s) past the switch point, so the changed audio is measured only
        // once it has settled.
        double after = RelayFixture.crossingsPerSecond(wav, (int) (44 + switched + 8000));
        assertEquals(2000, before, 150);
        // The pitch must drop by more than 20%. For example, a 2000 before must give an after
        // below 1600, which is under 800 Hz.
        assertTrue("pitch " + after / 2 + " Hz", after < before * 0.8);
    }

    @Test
    public void modeAndQualityCommandsReachTheDevice() throws Exception {
        startLive(false);
        // Each of the six calls below adds one result, which gives the count checked at the end.
        relay.av.sendStartAudioStream(RelayFixture.DEV_ID, relay.host.callback);
        RelayFixture.waitFor("mode 1", () -> relay.deviceGot("device: mode 1 -> audio on, video off"));
        relay.av.sendStopAVStream(RelayFixture.DEV_ID, relay.host.callback);
        RelayFixture.waitFor("mode 0", () -> relay.deviceGot("device: mode 0 -> audio off, video off"));
        relay.av.sendStartAVStream(RelayFixture.DEV_ID, relay.host.callback);
        relay.av.requestAdjustUp(RelayFixture.DEV_ID, relay.host.callback);
        // The trailing space keeps "adjust=1" from matching a longer number such as "adjust=10".
        RelayFixture.waitFor("step up", () -> relay.deviceGot("quality step adjust=1 "));
        relay.av.requestAdjustDown(RelayFixture.DEV_ID, relay.host.callback);
        RelayFixture.waitFor("step down", () -> relay.deviceGot("quality step adjust=-1 "));
        relay.av.requestDeviceDefault(RelayFixture.DEV_ID, relay.host.callback);
        RelayFixture.waitFor("default", () -> relay.deviceGot("quality step adjust=0 "));
        assertEquals(6, relay.host.results.size());
    }

    @Test
    public void stopStreamTellsTheServerAndClosesTheLink() throws Exception {
        startLive(false);
        // Stopping must send an offline notice with status 0 and then close the client's link.
        relay.av.stopStream(RelayFixture.DEV_ID);
        RelayFixture.waitFor("offline notice", () -> relay.deviceGot("\"status\":0"));
        RelayFixture.waitFor("link closed", () -> relay.deviceGot("closed uid=cli1"));
    }

    @Test
    public void aSecondStartAfterStopShowsFramesAgain() throws Exception {
        // Frames arrive as message objects on a separate thread, so the list must take concurrent
        // adds and reads.
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        HandlerThread thread = new HandlerThread("frames");
        thread.start();
        ShadowAudioRecord.setSource(new ToneSource(600));
        startLive(false);
        // The handler is set only after this fixture's fresh manager has been built by startLive.
        SyrerixDeviceManager.instance().setLiveJpgFrameHandler(new Handler(thread.getLooper(), msg -> frames.add((byte[]) msg.obj)));
        RelayFixture.waitFor("microphone at the device", () -> relay.server.getReceivedAudioBytes() > 0);
        RelayFixture.waitFor("frames of the first start", () -> frames.size() >= 3);
        relay.av.stopStream(RelayFixture.DEV_ID);
        frames.clear();

        relay.av.startStream(relay.options);
        // The first start's codes fill indices 0–3, so a 100 after index 4 can only come from the
        // second start.
        RelayFixture.waitFor("second progress 100", () -> relay.values(LIVE, "code").lastIndexOf(100) > 4);
        RelayFixture.waitFor("frames of the second start", () -> frames.size() >= 3);
        thread.quit();
    }

    @Test
    public void unknownDeviceIsReportedWithTheServersStatusAndStopLetsTheRightOneStart() throws Exception {
        relay = new RelayFixture(folder.getRoot(), false);
        // The server does not know this device id.
        relay.options.put("devId", "nobody");
        relay.av.startStream(relay.options);
        // 400 must be reported, and progress must never reach 100.
        RelayFixture.waitFor("error", () -> relay.values(LIVE, "code").contains(400));
        assertFalse(relay.values(LIVE, "code").contains(100));
        // Stopping with the same unknown id must still close the link.
        relay.av.stopStream("nobody");
        RelayFixture.waitFor("link closed", () -> relay.deviceGot("closed uid=cli1"));

        relay.options.put("devId", RelayFixture.DEV_ID);
        relay.av.startStream(relay.options);
        RelayFixture.waitFor("progress 100", () -> relay.values(LIVE, "code").contains(100));
        // The second start reaches 100 without code 101 appearing.
        assertFalse(relay.values(LIVE, "code").contains(101));
    }

    @Test
    public void forwardPathCarriesWholeJpegFramesWithoutError() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        HandlerThread thread = new HandlerThread("frames");
        thread.start();
        // true makes the server ignore the direct probe and log "direct probe ignored", which is
        // checked below.
        relay = new RelayFixture(folder.getRoot(), true);
        SyrerixDeviceManager.instance().setLiveJpgFrameHandler(new Handler(thread.getLooper(), msg -> frames.add((byte[]) msg.obj)));
        relay.av.startStream(relay.options);
        RelayFixture.waitFor("progress 100", () -> relay.values(LIVE, "code").contains(100));
        RelayFixture.waitFor("frames", () -> frames.size() >= 3);
        // Five more seconds of streaming leave time for any error code to show up before the
        // checks.
        Thread.sleep(5000);
        thread.quit();

        assertTrue(relay.deviceGot("direct probe ignored"));
        assertFalse(relay.values(LIVE, "code").contains(-1));
        // The second frame must equal one of the three JPEG files byte for byte, which shows it
        // arrived whole.
        byte[] frame = frames.get(1);
        boolean whole = false;
        for (int i = 0; i < 3; i++) {
            whole |= Arrays.equals(Files.readAllBytes(new File(folder.getRoot(), "frame" + i + ".jpg").toPath()), frame);
        }
        assertTrue("frame of " + frame.length + " bytes matches a file", whole);
    }

    /** A microphone that hears a steady tone. */
    private static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        private final int hz;
        /**
         * The sample index continues across reads, so the tone has no phase jump between buffers.
         */
        private long sample;

        ToneSource(int hz) {
            this.hz = hz;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // i + 1 < size leaves a trailing odd byte unwritten. Each sample is stored low byte
            // first.
            for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                short s = (short) (12000 * Math.sin(2 * Math.PI * hz * sample++ / 8000.0));
                audioData[offsetInBytes + i] = (byte) s;
                audioData[offsetInBytes + i + 1] = (byte) (s >> 8);
            }
            // The full requested size is reported as read.
            return sizeInBytes;
        }
    }
}
