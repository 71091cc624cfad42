/*
 * Robolectric tests that drive JianMobileVideo through its public commands and its private
 * bindOutput and latchFrame, then judge each step only by the JSON snapshots the player reports.
 * Each test follows one order: begin a generation, bind an output, open a source, optionally play
 * or seek, then step the clock until a snapshot passes a check. The generation field is shared
 * state. The begin helper sets it, bind and latch pass it on, and await ignores any snapshot
 * stamped with another generation. Remote cases use a local HTTPS server that serves the same clip
 * bytes written to the local file.
 */
package com.tortator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.common.PlaybackException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test drives a real JianMobileVideo as a game does, with the test in the engine's part:
 * bindOutput and latchFrame are called by reflection, as JNI calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class JianMobileVideoTest {
    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    private static final String RESOURCES = "src/test/resources/";

    /**
     * Read once per test; used both for the local file and as the body the HTTPS server returns.
     */
    private byte[] clip;

    private Activity activity;
    private JianMobileVideo video;
    private String localUrl;
    /**
     * Holds the last value given to the begin helper, so await and the tests' bind calls follow
     * the current generation.
     */
    private int generation;

    @Before
    public void create() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        clip = Files.readAllBytes(Paths.get(RESOURCES + "clip.mp4"));
        // The file name matters: badSourcesAreRefused shows a copy with identical bytes under
        // another name is refused as a local source.
        File local = new File(activity.getExternalFilesDir(null), "mobile-4k-sample.mp4");
        Files.write(local.toPath(), clip);
        localUrl = Uri.fromFile(local).toString();
        video = new JianMobileVideo(activity);
    }

    @After
    public void close() {
        // Also runs after closeEndsThePlaybackThreadAndLaterCommandsDoNothing has already closed
        // the player, so a second close must not throw.
        video.close();
    }

    @Test
    public void localClipOpenedAfterBindPlaysToTheEnd() throws Exception {
        // A handle exists right after construction, before any begin.
        assertNotEquals(0L, video.getNativeHandle());
        begin(1);
        assertTrue(bind(1, 1));
        video.open(1, localUrl, true, false, false, false, 0L);
        video.setPlaying(1, true);
        // Requiring a position past 500 ms makes sure playback has really started, not only
        // reached state 3.
        JSONObject ready = await(s -> s.getInt("state") == 3 && s.getLong("positionMs") > 500L);
        // The test clip lasts 2000 ms.
        assertEquals(2000L, ready.getLong("durationMs"));
        assertTrue(ready.getBoolean("seekable"));
        assertTrue(ready.getBoolean("playing"));
        // Compares against the earlier snapshot's position, proving the position keeps advancing.
        JSONObject later = await(s -> s.getLong("positionMs") > ready.getLong("positionMs"));
        assertEquals("", later.getString("error"));
        await(s -> s.getInt("state") == 4);
    }

    @Test
    public void bindAfterOpenStartsFromThePositionAndARebindKeepsPlaying() throws Exception {
        begin(1);
        video.open(1, localUrl, true, false, false, true, 1200L);
        step(5);
        // Opening before any bind leaves the state at 1 for five steps, 250 ms of clock.
        assertEquals(1, snapshot().getInt("state"));
        assertTrue(bind(1, 1));
        video.setPlaying(1, true);
        JSONObject ready = await(s -> s.getInt("state") == 3);
        // Playback starts at or past the 1200 ms given to open.
        assertTrue(ready.getLong("positionMs") >= 1200L);
        // Rebinding the same generation to a new texture id succeeds, and playback still runs to
        // state 4.
        assertTrue(bind(1, 2));
        await(s -> s.getInt("state") == 4);
    }

    @Test
    public void loopNeverEndsAndWrapsThePosition() throws Exception {
        begin(1);
        assertTrue(bind(1, 1));
        video.open(1, localUrl, true, true, true, false, 0L);
        video.setPlaying(1, true);
        // A wrap is detected as the position passing 1500 ms and later falling below 1000 ms,
        // inside the 2000 ms clip.
        await(s -> s.getLong("positionMs") > 1500L);
        JSONObject wrapped = await(s -> s.getLong("positionMs") < 1000L);
        assertEquals(3, wrapped.getInt("state"));
        // Forty steps are 2 s of clock, longer than the clip, so any end would show as state 4.
        for (int i = 0; i < 40; i++) {
            step(1);
            assertNotEquals(4, snapshot().getInt("state"));
        }
    }

    @Test
    public void seekMovesThePositionAndIsDroppedWithNoPlayer() throws Exception {
        begin(1);
        // The first snapshot of generation 1 serves as the baseline for the seek made with no
        // player.
        JSONObject idle = await(s -> true);
        video.seek(1, 1500L);
        step(3);
        // Whole-string equality shows the early seek changed nothing at all.
        assertEquals(idle.toString(), snapshot().toString());
        assertTrue(bind(1, 1));
        video.open(1, localUrl, true, false, false, false, 0L);
        await(s -> s.getInt("state") == 3);
        video.seek(1, 1500L);
        // Nothing calls setPlaying here, so the position should stay at exactly 1500 ms after the
        // seek.
        assertEquals(1500L, await(s -> s.getLong("positionMs") >= 1500L).getLong("positionMs"));
    }

    @Test
    public void badSourcesAreRefused() throws Exception {
        File other = new File(activity.getExternalFilesDir(null), "other.mp4");
        Files.write(other.toPath(), clip);
        // Each row pairs a URL with the mode open is told. Plain http, user info and a fragment
        // are refused as remote; a different file name, and an https URL claimed as local, are
        // refused as local.
        String[][] cases = {
            {"http://127.0.0.1/clip.mp4", "remote"},
            {"https://user@127.0.0.1/clip.mp4", "remote"},
            {"https://127.0.0.1/clip.mp4#start", "remote"},
            {Uri.fromFile(other).toString(), "local"},
            {"https://127.0.0.1/clip.mp4", "local"},
        };
        for (String[] source : cases) {
            // A fresh generation per case keeps awaitError from returning the previous case's
            // error. begin updates the field first, so bind and open then use the new value.
            begin(generation + 1);
            bind(generation, generation);
            video.open(generation, source[0], source[1].equals("local"), false, false, false, 0L);
            assertEquals(source[0], "MEDIA3_SOURCE_INVALID", awaitError());
        }
        begin(generation + 1);
        bind(generation, generation);
        video.open(generation, localUrl, true, false, false, false, 0L);
        await(s -> s.getInt("state") == 3);
        // updateUrl on an already playing generation applies the same source check.
        video.updateUrl(generation, "http://127.0.0.1/clip.mp4", false);
        assertEquals("MEDIA3_SOURCE_INVALID", awaitError());
    }

    @Test
    public void remoteStreamReportsErrorsAndRecoversWithAnUpdatedUrl() throws Exception {
        HttpsServer server = httpsServer();
        try {
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            begin(1);
            bind(1, 1);
            video.open(1, base + "/missing", false, false, false, false, 0L);
            // A 404 from /missing surfaces as MEDIA3_ followed by Media3's numeric code for a bad
            // HTTP status.
            assertEquals("MEDIA3_" + PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, awaitError());

            begin(2);
            bind(2, 2);
            video.open(2, base + "/expired", false, false, false, false, 0L);
            video.setPlaying(2, true);
            // The 403 from /expired gets its own code, distinct from the 404 case.
            assertEquals("MEDIA_STREAM_SOURCE_AUTHORIZATION_EXPIRED", awaitError());
            // The same generation recovers with the new URL: the error clears and the clip plays
            // to its end.
            video.updateUrl(2, base + "/clip.mp4", true);
            JSONObject ready = await(s -> s.getInt("state") == 3);
            assertEquals("", ready.getString("error"));
            assertEquals(2000L, ready.getLong("durationMs"));
            await(s -> s.getInt("state") == 4);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNewGenerationRetiresTheOldOneAndIgnoresItsCommands() throws Exception {
        begin(1);
        bind(1, 1);
        video.open(1, localUrl, true, false, false, false, 0L);
        video.setPlaying(1, true);
        await(s -> s.getInt("state") == 3);
        begin(2);
        // The first snapshot stamped with generation 2 shows the reset state.
        JSONObject reset = await(s -> true);
        assertEquals(1, reset.getInt("state"));
        assertEquals("", reset.getString("error"));
        // Generation 1 is retired, so its bind fails and the open and setPlaying that follow must
        // be ignored.
        assertFalse(bind(1, 2));
        video.open(1, localUrl, true, false, false, false, 0L);
        video.setPlaying(1, true);
        // Binding the current generation alone, with no open, leaves the snapshot identical to the
        // reset one over 20 steps, 1 s of clock.
        assertTrue(bind(2, 3));
        step(20);
        assertEquals(reset.toString(), snapshot().toString());
    }

    @Test
    public void latchFrameTakesEachAvailableFrameOnce() throws Exception {
        begin(1);
        bind(1, 1);
        assertFalse(latch(1));
        // Reaches into the private output object to get the SurfaceTexture that the player renders
        // into.
        Object output = field(video, "graphicsOutput");
        // This static SurfaceTexture method is the one the native side calls to announce a frame;
        // invoking it raises a frame-available event without any real rendering.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        WeakReference<SurfaceTexture> texture =
            new WeakReference<>((SurfaceTexture) field(output, "texture"));
        post.invoke(null, texture);
        // One step lets the frame listener run on the main looper before latching.
        step(1);
        assertTrue(latch(1));
        // A second latch with no new frame fails: each frame is taken once.
        assertFalse(latch(1));
        post.invoke(null, texture);
        step(1);
        // A frame posted and then a new generation: neither the retired generation nor the new one
        // can latch it.
        begin(2);
        assertFalse(latch(1));
        assertFalse(latch(2));
    }

    @Test
    public void closeEndsThePlaybackThreadAndLaterCommandsDoNothing() throws Exception {
        begin(1);
        bind(1, 1);
        video.open(1, localUrl, true, false, false, false, 0L);
        JSONObject ready = await(s -> s.getInt("state") == 3);
        video.close();
        video.setPlaying(1, true);
        video.seek(1, 1000L);
        // After close, bind fails like the other commands do.
        assertFalse(bind(1, 2));
        HandlerThread thread = (HandlerThread) field(video, "playbackThread");
        // Waits up to 5 s of real time, since the thread stops off the Robolectric clock.
        thread.join(5_000);
        assertFalse(thread.isAlive());
        step(5);
        // The snapshot stays readable after close, keeps its last position, and the setPlaying
        // sent after close has not set playWhenReady.
        assertEquals(ready.getLong("positionMs"), snapshot().getLong("positionMs"));
        assertFalse(snapshot().getBoolean("playWhenReady"));
    }

    /** One step is 50 ms of Robolectric's clock; real time lets the background threads run. */
    private static void step(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // idleFor advances the main looper's clock and runs due tasks; the real sleep lets
            // player threads outside Robolectric make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private JSONObject snapshot() throws Exception {
        return new JSONObject(video.snapshot());
    }

    private interface Check {
        boolean test(JSONObject snapshot) throws Exception;
    }

    private void begin(int value) {
        generation = value;
        video.begin(value);
    }

    /**
     * Steps until a snapshot of the current generation passes the check, within 20 s of
     * Robolectric's clock. Until begin's reset has run, the snapshot may still be an older one.
     */
    private JSONObject await(Check check) throws Exception {
        for (int i = 0; i < 400; i++) {
            String value = video.snapshot();
            // An empty snapshot string is treated as not yet available.
            JSONObject snapshot = value.isEmpty() ? null : new JSONObject(value);
            if (snapshot != null && snapshot.getInt("generation") == generation
                && check.test(snapshot)) {
                return snapshot;
            }
            step(1);
        }
        // The failure message carries the last raw snapshot for diagnosis.
        throw new AssertionError("no such snapshot; last: " + video.snapshot());
    }

    private String awaitError() throws Exception {
        // An empty error string means no error; this returns the first non-empty one in the
        // current generation.
        return await(s -> !s.getString("error").isEmpty()).getString("error");
    }

    private boolean bind(int generation, int texture) throws Exception {
        // Invoke returns a boxed Boolean; the arguments are the generation, then the texture id.
        return (Boolean) call("bindOutput", new Class<?>[] {int.class, int.class}, generation, texture);
    }

    private boolean latch(int generation) throws Exception {
        // A fresh 16-float matrix each call; the test ignores what is written into it.
        return (Boolean) call("latchFrame", new Class<?>[] {int.class, float[].class},
            generation, new float[16]);
    }

    private Object call(String name, Class<?>[] types, Object... arguments) throws Exception {
        Method method = JianMobileVideo.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(video, arguments);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Serves the clip at /clip.mp4 with byte ranges, 403 at /expired and 404 elsewhere, over TLS
     * with the self-signed key in localhost.p12, which the default HttpsURLConnection trusts.
     */
    private HttpsServer httpsServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(RESOURCES + "localhost.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        // Trust is built from the same keystore, so the self-signed certificate validates.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This changes the default for every HttpsURLConnection in the JVM, not only this
        // server's.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port; the test reads it back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
        return server;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/clip.mp4")) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(path.equals("/expired") ? 403 : 404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = clip.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            // The limit -1 keeps a trailing empty part. For a 1000-byte clip, "bytes=100-" gives
            // start 100 and end 999, so the reply has Content-Range "bytes 100-999/1000" and 900
            // bytes.
            String[] bounds = range.substring(6).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                // Caps an end past the clip at the last byte index.
                end = Math.min(end, Integer.parseInt(bounds[1]));
            }
            exchange.getResponseHeaders().set("Content-Range",
                "bytes " + start + "-" + end + "/" + clip.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(clip, start, end - start + 1);
        }
    }
}
