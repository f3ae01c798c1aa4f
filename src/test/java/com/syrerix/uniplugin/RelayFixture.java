/*
 * Builds the networked tests' world. It writes media into a folder, starts a SyrerixRelayServer on
 * a free loopback port, and rebuilds the plug-in from scratch: it clears the device-manager
 * singleton, runs the start hook, opens a page and joins the AV module to a UniHost. The options
 * are filled to match the server's device id and token. Helpers make test audio, measure pitch,
 * run the main looper until a condition holds, and query the host's events and the server's log.
 * close() stops the module's links before closing the server.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.stubs.SyrerixRelayServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The network tests' world: the relay server stand-in on loopback with media of its own, and the
 * plug-in freshly started (its hook run) on a page, with the AV module joined to it.
 */
public class RelayFixture implements AutoCloseable {
    /**
     * The server is started with these ids, and the options carry the same ones.
     */
    public static final String DEV_ID = "dev1";
    public static final String DEV_TOKEN = "devToken1";
    /**
     * The earliest recording's name; its date part 20261217 is the first date a player shows.
     */
    public static final String FIRST_RECORDING = "202612170905";

    public final File media;
    public final SyrerixRelayServer server;
    public final Activity page;
    public final UniHost host;
    public final SyrerixAVModule av = new SyrerixAVModule();
    public final JSONObject options = new JSONObject();

    public RelayFixture(File media, boolean ignoreDirectProbe) throws Exception {
        this.media = media;
        // Three 160×120 JPEGs with filled rectangles 80, 100 and 120 wide in red, green and blue,
        // so no two files are equal.
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(colors[i]);
            graphics.fillRect(0, 0, 80 + 20 * i, 60);
            ImageIO.write(image, "jpg", new File(media, "frame" + i + ".jpg"));
        }
        // 16000 samples at 8 kHz make two seconds of a 440 Hz tone.
        Files.write(new File(media, "tone.wav").toPath(), wav(tone(440, 16000)));
        // The first recording is 9000 bytes; the other two are 500 bytes each, with their own
        // seeds.
        Files.write(new File(media, FIRST_RECORDING + ".avi").toPath(), recording(9000, 1));
        Files.write(new File(media, "202612170907.avi").toPath(), recording(500, 2));
        Files.write(new File(media, "202612181000.avi").toPath(), recording(500, 3));

        // Port 0 lets the system choose a free port, which server.getPort() reads back for the
        // options below.
        server = new SyrerixRelayServer(0, DEV_ID, DEV_TOKEN, media, ignoreDirectProbe);
        server.start();

        // The singleton is cleared by reflection so the hook builds a fresh manager, and no state
        // from an earlier test in the same process carries over. This depends on the field being
        // named mInstance.
        Field manager = SyrerixDeviceManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        new SyrerixAppProxy().onCreate(RuntimeEnvironment.getApplication());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(page);
        av.mUniSDKInstance = host;

        options.put("serverIp", "127.0.0.1");
        options.put("serverPort", server.getPort());
        options.put("cliId", "cli1");
        options.put("cliToken", "cliToken1");
        options.put("devId", DEV_ID);
        options.put("devToken", DEV_TOKEN);
        options.put("mode", 3);
    }

    /** A sine tone as 8 kHz mono 16-bit little-endian samples. */
    public static byte[] tone(int hz, int samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // Sample i lies at time i/8000 s and has an amplitude of 12000, well inside a short.
            pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return pcm.array();
    }

    /** Sign changes per second in 8 kHz 16-bit little-endian samples: twice the frequency of a tone. */
    public static double crossingsPerSecond(byte[] pcm, int from) {
        // Reads from the byte offset `from` to the end. The first sample only seeds `last`, so
        // fewer than 2 bytes there throws BufferUnderflowException.
        ByteBuffer samples = ByteBuffer.wrap(pcm, from, pcm.length - from).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        int n = 0;
        short last = samples.getShort();
        while (samples.remaining() >= 2) {
            short s = samples.getShort();
            // Zero counts as non-negative, so going from -1 to 0 is a crossing.
            if ((last < 0) != (s < 0)) {
                count++;
            }
            last = s;
            n++;
        }
        // n is the number of compared pairs, and a single sample gives NaN. Example: a 1000 Hz
        // tone crosses zero about 2000 times per second.
        return count * 8000.0 / n;
    }

    private static byte[] wav(byte[] pcm) {
        // The standard 44-byte PCM header: the RIFF size is 36 plus the data, the fmt chunk is 16
        // bytes, format 1, mono, 8000 Hz, a byte rate of 16000 (8000 × 2), a block align of 2 and
        // 16 bits.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    /**
     * Writes "RIFF" and then (i × seed) & 0xff for i from 4, so the file is exactly `size` bytes.
     * For example, seed 2 puts 8 at index 4, and different seeds give different contents.
     */
    public static byte[] recording(int size, int seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        for (int i = 4; i < size; i++) {
            out.write((i * seed) & 0xff);
        }
        return out.toByteArray();
    }

    /** Runs the page's main thread until the condition holds, or fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall time from the call.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idle() delivers the main-thread posts that the condition may need, and the sleep
            // gives the network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle delivers the tasks posted around the moment the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values that events of this name carried under key, in order. */
    public List<Object> values(String event, String key) {
        // Each host event is a map whose "event" key names it. Events without the key are skipped,
        // so values(LIVE, "code") lists only the codes.
        return host.events.stream().filter(e -> event.equals(e.get("event")) && e.containsKey(key))
                .map(e -> e.get(key)).collect(Collectors.toList());
    }

    public List<Map<String, Object>> events(String event) {
        return host.events.stream().filter(e -> event.equals(e.get("event"))).collect(Collectors.toList());
    }

    /**
     * Substring match against every line the server has recorded so far.
     */
    public boolean deviceGot(String text) {
        return server.getReceived().stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() {
        // Both stops run even if nothing was started. The looper is drained so their messages go
        // out before the server closes.
        av.stopStream(DEV_ID);
        av.stopPlayback(DEV_ID);
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }
}
