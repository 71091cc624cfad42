/*
 * Drives an ExoPlayer that decodes into a SurfaceTexture, with every caller command posted to a
 * private playback thread and tagged with a generation number so that commands from an earlier
 * generation are dropped when they run. A player is built only once both an open request and a
 * bound output exist, in either order. Playback state is published as a JSON string in a volatile
 * field, refreshed after commands, on player events and every 120 ms while a player exists. Frame
 * callbacks on the main looper set a flag that latchFrame consumes before updating the texture.
 */
package com.tortator.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android OpenGL media owner. ExoPlayer lives on a HandlerThread; frame-available callbacks
 * arrive on the main looper. Frame availability is the only producer-to-consumer transition
 * and is atomically cleared when a frame is latched.
 */
public final class JianMobileVideo {
    /**
     * Scales the target buffer size, so portal mode asks for 10 × 1,048,576 = 10,485,760 bytes.
     */
    private static final int MIB = 1024 * 1024;

    private final HandlerThread playbackThread = new HandlerThread("JianMobilePlayback");
    private final Handler commands;
    private final Handler frameCallbacks = new Handler(Looper.getMainLooper());
    private final long nativeHandle;
    private final Context context;
    /**
     * Written on caller threads and read by isCurrent on the playback thread, hence volatile; the
     * fields from player onward are touched only on the playback thread.
     */
    private volatile int generation;
    private volatile boolean closed;
    private volatile Output graphicsOutput;
    /**
     * Written on the playback thread and returned as-is by snapshot.
     */
    private volatile String published = "";

    private ExoPlayer player;
    private Output output;
    private Request pending;
    private Location location;
    /**
     * The generation that the worker last applied in begin; publish and prepareWhenReady compare
     * it with generation so that state from an older generation is not published or built.
     */
    private int workerGeneration;
    private boolean playRequested;
    private String failure = "";

    static {
        System.loadLibrary("jianmobilevideo");
    }

    public JianMobileVideo(Activity activity) {
        context = activity.getApplicationContext();
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        nativeHandle = nativeCreate();
        playbackThread.start();
        commands = new Handler(playbackThread.getLooper());
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public String snapshot() {
        return published;
    }

    public void begin(int value) {
        // Set at once so that commands already queued with an older value fail isCurrent when they
        // run, and published is cleared so snapshot shows no stale state until the worker
        // publishes again.
        generation = value;
        published = "";
        enqueue(value, () -> {
            retirePlayer();
            workerGeneration = value;
            playRequested = false;
            publish();
        });
    }

    public void open(int value, String url, boolean local, boolean portal, boolean loop,
                     boolean film, long positionMs) {
        enqueue(value, () -> {
            try {
                // The request waits in pending until an output exists; if a player already exists,
                // it stays unused until the next begin clears it.
                pending = new Request(validatedUri(url, local), local, portal, loop, film,
                    positionMs);
                prepareWhenReady();
            } catch (IOException | IllegalArgumentException ignored) {
                failure = "MEDIA3_SOURCE_INVALID";
                publish();
            }
        });
    }

    public void setPlaying(int value, boolean playing) {
        enqueue(value, () -> {
            // Recorded even with no player, so that prepareWhenReady can apply it when the player
            // is built.
            playRequested = playing;
            if (player != null) {
                player.setPlayWhenReady(playing);
            }
            publish();
        });
    }

    public void seek(int value, long positionMs) {
        enqueue(value, () -> {
            // With no player or an unseekable item, nothing happens and nothing is published; a
            // negative position becomes 0.
            if (player != null && player.isCurrentMediaItemSeekable()) {
                player.seekTo(Math.max(0L, positionMs));
                publish();
            }
        });
    }

    public void updateUrl(int value, String url, boolean prepare) {
        enqueue(value, () -> {
            // Only the Location of an existing player changes, and the URL is always checked as a
            // remote one; the resolver reads it on its next data request, and prepare restarts
            // playback with the error cleared.
            if (player == null || location == null) {
                return;
            }
            try {
                location.uri = validatedUri(url, false);
                if (prepare) {
                    failure = "";
                    player.prepare();
                }
                publish();
            } catch (IOException | IllegalArgumentException ignored) {
                failure = "MEDIA3_SOURCE_INVALID";
                publish();
            }
        });
    }

    /**
     * Nothing is posted after close, and isCurrent is checked again when the command runs, so
     * begin(2) voids an open(1) still waiting in the queue. A RuntimeException becomes a fixed
     * failure code; any work done before it stays in place.
     */
    private void enqueue(int value, Runnable action) {
        if (!closed) {
            commands.post(() -> {
                if (!isCurrent(value)) {
                    return;
                }
                try {
                    action.run();
                } catch (RuntimeException ignored) {
                    failure = "MEDIA3_COMMAND_FAILED";
                    publish();
                }
            });
        }
    }

    private boolean isCurrent(int value) {
        return generation == value && !closed;
    }

    /**
     * graphicsOutput is set at once so latchFrame can use it, while installation is posted; if the
     * looper has quit, the post fails and the new texture is released.
     */
    private boolean bindOutput(int value, int texture) {
        if (!isCurrent(value)) {
            return false;
        }
        Output bound = new Output(value, texture, frameCallbacks);
        graphicsOutput = bound;
        if (!commands.post(() -> installOutput(bound))) {
            bound.release();
            return false;
        }
        return true;
    }

    /**
     * Stale outputs are released. Otherwise the new output replaces the old one and may trigger
     * the deferred prepare, and the old output is released in finally after the player has moved
     * to the new surface.
     */
    private void installOutput(Output bound) {
        if (!isCurrent(bound.generation)) {
            bound.release();
            return;
        }
        Output old = output;
        output = bound;
        try {
            if (player == null) {
                prepareWhenReady();
            } else {
                player.setVideoSurface(bound.surface);
            }
        } catch (RuntimeException ignored) {
            failure = "MEDIA3_SURFACE_FAILED";
            publish();
        } finally {
            if (old != null) {
                old.release();
            }
        }
    }

    /**
     * getAndSet(false) consumes the flag, so several frame callbacks between two calls still give
     * one updateTexImage. SurfaceTexture requires this call on the thread whose GL context owns
     * the texture.
     */
    private boolean latchFrame(int value, float[] matrix) {
        Output bound = graphicsOutput;
        if (!isCurrent(value) || bound == null || bound.generation != value
            || !bound.frameAvailable.getAndSet(false)) {
            return false;
        }
        bound.texture.updateTexImage();
        bound.texture.getTransformMatrix(matrix);
        return true;
    }

    private void prepareWhenReady() {
        // Called from both open and installOutput, so it builds nothing until a request, an output
        // and a current generation all exist and no player does.
        if (player != null || pending == null || output == null || !isCurrent(workerGeneration)) {
            return;
        }
        Request request = pending;
        pending = null;
        boolean portal = request.portal;
        // Portal mode keeps 5–14 s buffered, starts after 650 ms and resumes after 1.5 s.
        // Otherwise it keeps 12–30 s, starts after 6 s for film or 2 s if not, and resumes after 5
        // s, with time thresholds placed above the byte target.
        int mobileBufferMs = request.film ? 6_000 : 2_000;
        DefaultLoadControl control = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(portal ? 5_000 : 12_000, portal ? 14_000 : 30_000,
                portal ? 650 : mobileBufferMs, portal ? 1_500 : 5_000)
            .setTargetBufferBytes((portal ? 10 : 48) * MIB)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();
        // Using the playback looper puts player calls and listener callbacks on the same thread as
        // the commands.
        ExoPlayer created = new ExoPlayer.Builder(context)
            .setLooper(playbackThread.getLooper())
            .setLoadControl(control)
            .build();
        player = created;
        location = new Location(request.uri);
        // The resolver keeps this player's own location so later URL updates reach it.
        Location current = location;
        // Remote sources use HTTP with 8 s timeouts, and each data spec has its URI replaced with
        // current.uri so updateUrl takes effect.
        DataSource.Factory upstream = request.local
            ? new DefaultDataSource.Factory(context)
            : new ResolvingDataSource.Factory(
                new DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(8_000).setReadTimeoutMs(8_000),
                specification -> specification.withUri(current.uri));
        created.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player source, Player.Events events) {
                // The identity checks stop a retired player's listener from publishing or setting
                // failure.
                if (source == player) {
                    publish();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (created == player && isCurrent(workerGeneration)) {
                    failure = errorCode(error);
                    publish();
                }
            }
        });
        created.setVideoSurface(output.surface);
        created.setRepeatMode(request.loop
            ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        MediaSource source = new ProgressiveMediaSource.Factory(upstream)
            .createMediaSource(MediaItem.fromUri(request.uri));
        created.setMediaSource(source, Math.max(0L, request.positionMs));
        created.setPlayWhenReady(playRequested);
        created.prepare();
        // Removing before posting keeps a single sampling loop running.
        commands.removeCallbacks(samplePosition);
        commands.post(samplePosition);
    }

    /**
     * A remote URL needs https, a host, no user info and no fragment; a query is allowed. A local
     * URL must be a file URI whose canonical path equals that of the existing mobile-4k-sample.mp4
     * in the app's external files directory. Any other URL throws IllegalArgumentException, and
     * canonicalisation may throw IOException; callers catch both.
     */
    private Uri validatedUri(String raw, boolean expectLocal) throws IOException {
        Uri uri = Uri.parse(raw);
        if (!expectLocal && "https".equals(uri.getScheme())
            && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null) {
            return uri;
        }
        if (expectLocal && "file".equals(uri.getScheme()) && uri.getPath() != null
            && uri.getQuery() == null && uri.getFragment() == null) {
            File root = context.getExternalFilesDir(null);
            File sample = new File(root, "mobile-4k-sample.mp4");
            File requested = new File(uri.getPath());
            File canonical = sample.getCanonicalFile();
            if (root != null && canonical.isFile() && canonical.equals(requested.getCanonicalFile())) {
                return uri;
            }
        }
        throw new IllegalArgumentException("Invalid mobile video source");
    }

    /**
     * The whole cause chain is searched, so a 401 or 403 nested anywhere gives the authorization
     * code; otherwise an errorCode of 2004 gives "MEDIA3_2004".
     */
    private static String errorCode(PlaybackException error) {
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                if (code == 401 || code == 403) {
                    return "MEDIA_STREAM_SOURCE_AUTHORIZATION_EXPIRED";
                }
            }
            cause = cause.getCause();
        }
        return "MEDIA3_" + error.errorCode;
    }

    private void publish() {
        // A stale worker generation publishes nothing, so snapshot does not bring back the
        // previous generation's state after begin has cleared it.
        if (!isCurrent(workerGeneration)) {
            return;
        }
        ExoPlayer current = player;
        // With no player, the state is Player.STATE_IDLE. The duration can be negative when
        // unknown, so it is clamped to 0. Failure holds only fixed codes, so the JSON needs no
        // escaping.
        long duration = current == null ? 0L : current.getDuration();
        published = "{\"generation\":" + workerGeneration
            + ",\"state\":" + (current == null ? Player.STATE_IDLE : current.getPlaybackState())
            + ",\"positionMs\":" + (current == null ? 0L : Math.max(0L, current.getCurrentPosition()))
            + ",\"bufferedMs\":" + (current == null ? 0L : Math.max(0L, current.getBufferedPosition()))
            + ",\"durationMs\":" + Math.max(0L, duration)
            + ",\"seekable\":" + (current != null && current.isCurrentMediaItemSeekable())
            + ",\"playing\":" + (current != null && current.isPlaying())
            + ",\"playWhenReady\":" + playRequested
            + ",\"error\":\"" + failure + "\"}";
    }

    /**
     * Stops sampling and clears all per-generation state; the output is released in finally, so it
     * is freed even if releasing the player throws.
     */
    private void retirePlayer() {
        commands.removeCallbacks(samplePosition);
        ExoPlayer old = player;
        player = null;
        pending = null;
        location = null;
        failure = "";
        try {
            if (old != null) {
                old.release();
            }
        } finally {
            if (output != null) {
                output.release();
            }
            output = null;
        }
    }

    public void close() {
        // Setting closed first stops new posts and voids queued commands; cleanup runs after them,
        // and quitSafely then drops any pending delayed sampling.
        closed = true;
        commands.post(() -> {
            try {
                retirePlayer();
            } finally {
                playbackThread.quitSafely();
            }
        });
    }

    /**
     * Publishes every 120 ms and stops itself once the player is gone or the object is closed.
     */
    private final Runnable samplePosition = new Runnable() {
        @Override
        public void run() {
            publish();
            if (player != null && !closed) {
                commands.postDelayed(this, 120);
            }
        }
    };

    private native long nativeCreate();

    /**
     * Holds open's arguments until prepareWhenReady can use them.
     */
    private static final class Request {
        final Uri uri;
        final boolean local;
        final boolean portal;
        final boolean loop;
        final boolean film;
        final long positionMs;

        Request(Uri uri, boolean local, boolean portal, boolean loop, boolean film,
                long positionMs) {
            this.uri = uri;
            this.local = local;
            this.portal = portal;
            this.loop = loop;
            this.film = film;
            this.positionMs = positionMs;
        }
    }

    private static final class Location {
        /**
         * Volatile because the resolver may read it off the playback thread while updateUrl writes
         * it there.
         */
        private volatile Uri uri;
        Location(Uri value) { uri = value; }
    }

    /**
     * Pairs a SurfaceTexture with the Surface given to the player, plus the frame flag shared
     * between the main-looper callback and latchFrame.
     */
    private static final class Output {
        final SurfaceTexture texture;
        final Surface surface;
        final int generation;
        final AtomicBoolean frameAvailable = new AtomicBoolean();

        Output(int value, int textureId, Handler callbacks) {
            generation = value;
            texture = new SurfaceTexture(textureId);
            // Frame callbacks go to the given handler, which is the main looper here, and only set
            // the flag.
            texture.setOnFrameAvailableListener(ready -> frameAvailable.set(true), callbacks);
            surface = new Surface(texture);
        }

        void release() {
            surface.release();
            texture.release();
        }
    }
}
