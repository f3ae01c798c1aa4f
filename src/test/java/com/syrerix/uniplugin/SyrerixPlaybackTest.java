package com.syrerix.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.callbacks.SdcardMediaListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyrerixPlaybackTest {
    private static final String PLAYBACK = "playbackConnectEvent";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RelayFixture relay;

    @After
    public void tearDown() {
        relay.close();
    }

    private void startPlayback() throws Exception {
        relay = new RelayFixture(folder.getRoot(), false);
        relay.av.startPlayback(relay.options);
        RelayFixture.waitFor("sd-card dates", () -> !relay.values(PLAYBACK, "date").isEmpty());
    }

    @Test
    public void playbackReportsProgressThenTheSdCardDatesAndStops() throws Exception {
        startPlayback();
        // the device answers both probed addresses: one start and one SD-card link all the same
        Thread.sleep(1000);
        assertEquals(Arrays.asList(10, 30, 50, 100), relay.values(PLAYBACK, "progress").subList(0, 4));
        assertEquals(Arrays.asList("20261217"), relay.values(PLAYBACK, "date"));
        assertEquals(Arrays.asList("20261217", "20261218"), relay.values(PLAYBACK, "data").get(0));
        assertEquals(1, relay.server.getReceived().stream().filter(line -> line.contains("\"code\":110")).count());

        relay.av.stopPlayback(RelayFixture.DEV_ID);
        RelayFixture.waitFor("offline notice", () -> relay.deviceGot("\"status\":0"));
        RelayFixture.waitFor("both links closed",
                () -> relay.server.getReceived().stream().filter(line -> line.contains(" closed")).count() == 2);
    }

    @Test
    public void aDatesRecordingsComeFromTheCatalogue() throws Exception {
        startPlayback();
        relay.av.requestDateMediaFileList(RelayFixture.DEV_ID, "20261217");
        RelayFixture.waitFor("catalogue", () -> !relay.events("playbackSdcardConfigEvent").isEmpty());
        Map<String, Object> event = relay.events("playbackSdcardConfigEvent").get(0);
        assertEquals(Arrays.asList("202612170905", "202612170907"), event.get("data"));
        assertEquals(20261217, event.get("date"));
        assertTrue(relay.deviceGot("\"cliId\":\"" + RelayFixture.DEV_ID + "\",\"code\":402,\"date\":20261217,\"forwardId\":\""));
    }

    @Test
    public void anSdCardWithoutRecordingsReportsNoDates() throws Exception {
        relay = new RelayFixture(folder.getRoot(), false);
        for (File avi : folder.getRoot().listFiles((dir, name) -> name.endsWith(".avi"))) {
            assertTrue(avi.delete());
        }
        relay.av.startPlayback(relay.options);
        RelayFixture.waitFor("empty date list", () -> relay.values(PLAYBACK, "data").contains(Collections.emptyList()));
        assertTrue(relay.values(PLAYBACK, "date").isEmpty());
        assertTrue(relay.values(PLAYBACK, "errCode").isEmpty());
    }

    @Test
    public void recordingStreamsIntoTheFifo() throws Exception {
        startPlayback();
        CompletableFuture<String> finished = new CompletableFuture<>();
        SyrerixDeviceManager.instance().setSdcardMediaListener(new SdcardMediaListener() {
            @Override
            public void onError(int code) {
                finished.completeExceptionally(new AssertionError("error " + code));
            }

            @Override
            public void onAviReceiveFinish(int result, String aviFile) {
                finished.complete(result + " " + aviFile);
            }
        });
        String url = relay.av.checkMediaFileExist(RelayFixture.DEV_ID, "user", 0).getString("url");
        CompletableFuture<byte[]> read = readAll(url);

        relay.av.requestMediaFile(RelayFixture.DEV_ID, RelayFixture.FIRST_RECORDING, 0, relay.host.callback);

        byte[] expected = Files.readAllBytes(new File(folder.getRoot(), RelayFixture.FIRST_RECORDING + ".avi").toPath());
        assertArrayEquals(expected, read.get(20, TimeUnit.SECONDS));
        assertEquals(expected.length + " " + url, finished.get(20, TimeUnit.SECONDS));
        assertEquals(0, ((JSONObject) relay.host.results.get(0)).getIntValue("code"));
    }

    @Test
    public void aMinuteWithoutRecordingEndsItsReaderAndTheNextRecordingStillEnds() throws Exception {
        startPlayback();
        String url = relay.av.checkMediaFileExist(RelayFixture.DEV_ID, "user", 0).getString("url");
        CompletableFuture<byte[]> missing = readAll(url);
        relay.av.requestMediaFile(RelayFixture.DEV_ID, "202612171200", 0, relay.host.callback);
        assertEquals(0, missing.get(20, TimeUnit.SECONDS).length);

        CompletableFuture<byte[]> next = readAll(url);
        relay.av.requestMediaFile(RelayFixture.DEV_ID, RelayFixture.FIRST_RECORDING, 0, relay.host.callback);
        byte[] expected = Files.readAllBytes(new File(folder.getRoot(), RelayFixture.FIRST_RECORDING + ".avi").toPath());
        assertArrayEquals(expected, next.get(20, TimeUnit.SECONDS));
    }

    private static CompletableFuture<byte[]> readAll(String fifo) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = new BufferedInputStream(new FileInputStream(fifo))) {
                return in.readAllBytes();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void unknownDeviceIsReported() throws Exception {
        relay = new RelayFixture(folder.getRoot(), false);
        relay.options.put("devId", "nobody");
        relay.av.startPlayback(relay.options);
        RelayFixture.waitFor("error", () -> relay.values(PLAYBACK, "errCode").contains(400));
        assertEquals("13 fail", relay.values(PLAYBACK, "errMsg").get(0));
    }

    @Test
    public void silentServerTimesOutTheRegister() throws Exception {
        relay = new RelayFixture(folder.getRoot(), false);
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture.runAsync(() -> {
                try (Socket ignored = silent.accept()) {
                    Thread.sleep(8000);
                } catch (Exception ignored) {
                }
            });
            relay.options.put("serverPort", silent.getLocalPort());
            relay.av.startPlayback(relay.options);
            RelayFixture.waitFor("timeout", () -> relay.values(PLAYBACK, "errCode").contains(104));
            List<Object> messages = relay.values(PLAYBACK, "errMsg");
            assertEquals("req register timeout", messages.get(messages.size() - 1));
            assertTrue(relay.values(PLAYBACK, "progress").contains(10));
        }
    }
}
