package app.player;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import f0.b0_2;
import f0.d1_2;
import f0.e0_2;
import f0.v_2;
import f0.w_2;
import f0.x_2;
import f0.y_2;
import f0.z0_2;
import f0.z_2;

import i0.g0_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import n0.c0_2;
import n0.j0_2;

import q3.i0_2;
import q3.y0_2;

/**
 * Nativni izvor videa za Flutter:
 * PlatformView s PlayerView-om — Flutter drzi samo grid/UI, mi drzimo stream.
 */
public final class LivePreviewFactory extends io.flutter.plugin.platform.h_2 {

    /**
     * Static, so all factory instances share one call factory. Each player's HTTP source factory
     * is built from it.
     */
    public static final s4.d_2 callFactory;

    static {
        m4.g_2 clientInitializer = new m4.g_2(2);
        callFactory = new s4.d_2(clientInitializer);
    }

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final h4.i_2 channel;
    public final LinkedHashMap viewsById = new LinkedHashMap<>();

    public c0_2 player;
    public PreviewPlayerListener playerListener;
    public g1.r_2 trackSelector;

    public Integer selectedViewId;
    public String url = "";
    public String channelName = "";
    public String nowPlayingLabel = "";

    /**
     * Incremented by startPlayback and twice by dispose. Each scheduled task is built with the
     * value current at scheduling time, so any later increment leaves earlier tasks holding an
     * older generation.
     */
    public int generation;
    public boolean autoPlayAfterReload;
    public boolean stopped;
    public boolean disposed;
    public boolean wasPlaying;

    /** true za low-RAM uredjaje i uredjaje s manje od ~2.2 GB RAM-a. */
    public final boolean lowRamDevice;

    /** true kad se video prikazuje preko cijelog ekrana; false za mini prikaz. */
    public boolean fullScreen;

    public long bufferedPositionMs;
    public long lastBufferedPositionMs;

    public long lastReloadTime;
    public long playbackStartMs;
    public long lastActivityMs;

    public GenerationTask stallTask;
    public GenerationTask retryTask;
    public ZapTask delayedStartTask;

    public final long startDelayMs = 5000L;

    public final long networkTimeoutMs = 12000L;
    public final long loadTimeoutMs = 10000L;
    public final long stallThresholdMs = 1200L;
    public final long retryDelayMs = 2500L;
    public final long reloadIntervalMs = 25000L;

    public LivePreviewFactory(Context context, t0.t_2 messenger) {
        super(h4.q_2.a);
        this.context = context;
        channel = new h4.i_2(messenger, "anoiptv/live_preview");

        Context appCtx = context.getApplicationContext();
        Object service = appCtx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = (service instanceof ActivityManager) ? (ActivityManager) service : null;
        // Starts true, so a missing ActivityManager or a device flagged low-RAM keeps the low
        // tier. Otherwise 2_000_000_000 bytes counts as low-RAM and 4_000_000_000 does not.
        boolean lowRam = true;
        if (am != null && !am.isLowRamDevice()) {
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                long totalMem = mi.totalMem;
                // nepoznata kolicina memorije (0) se ne smatra low-RAM
                lowRam = totalMem >= 1L && totalMem < 2200000000L;
            } catch (Throwable ignore) {
                // bez podataka o memoriji pretpostavi low-RAM
                lowRam = true;
            }
        }
        lowRamDevice = lowRam;
    }

    @Override
    public final io.flutter.plugin.platform.g_2 a(Context context, int viewId, Object args) {
        PlayerPlatformView view = new PlayerPlatformView(context, new PreviewViewCallback(this, viewId, 0));
        // Stored by view id so selectView and startPlayback can find it. A view created with an id
        // already in the map replaces the earlier entry.
        viewsById.put(viewId, view);
        return view;
    }

    public final void applyVideoCaps() {
        g1.r_2 selector = trackSelector;
        if (selector == null) return;
        int maxW;
        int maxH;
        int maxBps;
        boolean mini = !fullScreen;
        boolean lowRam = lowRamDevice;
        // Four tiers: mini low-RAM 854x480 at 1_800_000 bps, mini 1280x720 at 2_500_000,
        // full-screen low-RAM 1280x720 at 3_000_000, full-screen 1920x1080 at 4_500_000.
        if (!fullScreen && lowRam) {
            maxW = 854;
            maxH = 480;
            maxBps = 1_800_000;
        } else if (!fullScreen) {
            maxW = 1280;
            maxH = 720;
            maxBps = 2_500_000;
        } else if (lowRam) {
            maxW = 1280;
            maxH = 720;
            maxBps = 3_000_000;
        } else {
            maxW = 1920;
            maxH = 1080;
            maxBps = 4_500_000;
        }
        // The builder starts from the selector's current parameters. Nothing changes until
        // selector.j receives the built result.
        g1.k_2 builder = selector.b();
        builder.o(3, true);
        builder.l = z0_2.d(new String[]{"hr", "en", "und"});
        builder.n = 2;
        builder.a = maxW;
        builder.b = maxH;
        builder.d = maxBps;
        builder.y = true;
        builder.D = true;
        selector.j(new g1.l_2(builder));
        Log.i(
                "VORTEX_ZAP",
                "CAPS mini=" + mini
                + " lowRam=" + lowRam
                + " " + maxW + "x" + maxH
                + " br=" + maxBps
                + " exceed=true"
        );
    }

    public final void scheduleRetry() {
        // Cancelling first keeps at most one retry task pending.
        cancelRetry();
        if (!j5.f_2.j0(url) && !disposed && !stopped) {
            int myGen = generation;
            GenerationTask task = retryTask = new GenerationTask(this, myGen);
            mainHandler.postDelayed(task, retryDelayMs);
        }
    }

    public final void scheduleStallCheck() {
        // Unlike scheduleRetry, this does not replace a pending check: it does nothing while
        // stallTask is set. Call cancelStallCheck first to re-arm it.
        if (stallTask == null && !j5.f_2.j0(url) && !disposed && !stopped) {
            int myGen = generation;
            GenerationTask task = stallTask = new GenerationTask(myGen, this);
            mainHandler.postDelayed(task, 1000L);
        }
    }

    public final void selectView(int viewId, PlayerPlatformView view) {
        ExoPlayer activePlayer = ensurePlayer();
        // Detaching the player from every other view keeps it attached to only one PlayerView at a
        // time.
        for (Map.Entry entry : (Set<Map.Entry>) viewsById.entrySet()) {
            int vid = ((Number) entry.getKey()).intValue();
            PlayerPlatformView other = (PlayerPlatformView) entry.getValue();
            if (vid != viewId) {
                other.playerView.setPlayer(null);
            }
        }
        PlayerView playerView = view.playerView;
        if (playerView.getPlayer() != activePlayer) {
            playerView.setPlayer(activePlayer);
        }
        selectedViewId = viewId;
        // Full volume only while neither disposed nor stopped; otherwise the selected view gets
        // the player muted.
        float volume = !disposed && !stopped ? 1.0F : 0.0F;
        c0_2 exo = (c0_2) activePlayer;
        exo.Y(volume);
        exo.R(!stopped);
        postPlayerUpdate(viewId, false, exo.t() == 2, null);
    }

    public final void cancelRetry() {
        GenerationTask retryToCancel = retryTask;
        if (retryToCancel != null) {
            mainHandler.removeCallbacks(retryToCancel);
        }
        retryTask = null;
    }

    public final void cancelStallCheck() {
        GenerationTask stallToCancel = stallTask;
        if (stallToCancel != null) {
            mainHandler.removeCallbacks(stallToCancel);
        }
        stallTask = null;
        // Both positions are reset so the next stall check starts from zero rather than from
        // values left by the previous one.
        bufferedPositionMs = 0L;
        lastBufferedPositionMs = 0L;
    }

    public final void cancelDelayedStart() {
        ZapTask taskToCancel = delayedStartTask;
        if (taskToCancel != null) {
            mainHandler.removeCallbacks(taskToCancel);
        }
        delayedStartTask = null;
    }

    public final ExoPlayer ensurePlayer() {
        // The player is created once and reused until dispose clears it.
        c0_2 existing = player;
        if (existing != null) {
            return existing;
        }
        Context appContext = context.getApplicationContext();
        v2.i_2 httpFactory = new v2.i_2((t5.p) callFactory.a());
        httpFactory.l = "Mozilla/5.0 (Linux; Android 10; Fire TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

        l1.n_2 extractorsFactory = new l1.n_2();
        synchronized (extractorsFactory) {
        }
        synchronized (extractorsFactory) {
            extractorsFactory.i = 9;
        }

        // 144_179_200 bytes is 137.5 MiB.
        int targetBufferBytes = 144_179_200;
        HashMap tuner = new HashMap<>();
        tuner.put(o0.i_2.c.a, targetBufferBytes);

        int minBufferMs = lowRamDevice ? 3500 : 2500;
        int maxBufferMs = lowRamDevice ? 10000 : 14000;
        int bufferForPlaybackMs = lowRamDevice ? 300 : 80;
        int bufferForPlaybackAfterRebufferMs = lowRamDevice ? 1400 : 400;

        b6.d_2.w(true);
        n0.g_2.a(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
        n0.g_2.a(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        // These checks require bufferForPlayback and bufferForPlaybackAfterRebuffer to be at most
        // minBuffer, which is at most maxBuffer, all non-negative. Low-RAM values 300 ≤ 1400 ≤
        // 3500 ≤ 10000 and normal values 80 ≤ 400 ≤ 2500 ≤ 14000 both hold, so keep that order
        // when tuning.
        n0.g_2.a(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
        n0.g_2.a(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        n0.g_2.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
        b6.d_2.w(true);
        b6.d_2.w(true);
        h1.d_2 allocator = new h1.d_2();
        n0.g_2 loadControl =
                new n0.g_2(allocator, minBufferMs, minBufferMs, maxBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs, bufferForPlaybackAfterRebufferMs, -1, true, true, 0, false, tuner);

        g1.r_2 selector = trackSelector = new g1.r_2(appContext);

        // Must come after trackSelector is assigned above, because applyVideoCaps returns early
        // while it is null.
        applyVideoCaps();
        f0.e_2 audioAttributes = new f0.e_2(3);

        n0.i_2 renderersFactory = new n0.i_2(appContext);
        renderersFactory.d = true;
        renderersFactory.c = lowRamDevice ? 0L : 500L;

        n0.l_2 exoBuilder = new n0.l_2(appContext);
        b6.d_2.w(!exoBuilder.A);
        exoBuilder.c = new d1.p(4, renderersFactory);
        exoBuilder.c(new d1.r_2(httpFactory, extractorsFactory));
        exoBuilder.b(loadControl);
        exoBuilder.d(selector);
        b6.d_2.w(!exoBuilder.A);
        exoBuilder.j = audioAttributes;
        exoBuilder.k = true;
        b6.d_2.w(!exoBuilder.A);
        c0_2 exo = exoBuilder.a();
        // A new player starts with play-when-ready set and volume 0. Volume is raised later by
        // selectView, resumePlayback or a reload with autoPlayAfterReload.
        exo.R(true);
        exo.Y(0f);
        exo.T(0);
        exo.e0();
        if (!exo.N) {
            exo.N = true;
            j0_2 internal = exo.m;
            g0_2 internalHandler = internal.p;
            if (!internal.S && internal.r.getThread().isAlive()) {
                internalHandler.a(13, 1, 0).b();
            }
        }
        exo.e0();
        if (exo.h0_3) {
            exo.h0_3 = false;
            exo.O(1, 9, Boolean.FALSE);
            exo.n.e(23, new l1.m_2(5));
        }

        PreviewPlayerListener oldListener = playerListener;
        if (oldListener != null) {
            c0_2 old = player;
            if (old != null) {
                old.I(oldListener);
            }
        }
        PreviewPlayerListener listener = new PreviewPlayerListener(this, exo);
        exo.n.a(listener);
        playerListener = listener;
        player = exo;
        return exo;
    }

    public final b0_2 buildMediaSource(String url, String tag) {
        f0.t_2 mySource = new f0.t_2();
        new d1_2();
        List emptyListStream = Collections.EMPTY_LIST;
        y0_2 subtitleItemsMap = y0_2.m;
        w_2 liveConfig = new w_2();
        z_2 requestMetadata = z_2.a;
        String mediaType = null;
        Uri mediaUri;
        if (url == null) mediaUri = null;
        else mediaUri = Uri.parse(url);
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // The checks run in this order, so a url matching both ".m3u8" and "/live/" is handled as
        // HLS. A url matching none leaves mediaType null.
        if (j5.f_2.f0(lowerUrl, ".m3u8")) {
            // HLS: cilj kasnjenja za live i blago ubrzanje pri zaostajanju
            long targetOffsetMs = lowRamDevice ? 2500L : 1500L;
            long maxOffsetMs = lowRamDevice ? 18000L : 12000L;
            w_2 liveBuilder = new w_2();
            liveBuilder.a = targetOffsetMs;
            liveBuilder.b = 0L;
            liveBuilder.c = maxOffsetMs;
            liveBuilder.e = 1.02F;
            liveConfig = new x_2(liveBuilder).a();
            mediaType = "application/x-mpegURL";
        } else if (j5.f_2.f0(lowerUrl, ".mpd")) {
            mediaType = "application/dash+xml";
        } else if (j5.f_2.f0(lowerUrl, ".ts") || j5.f_2.f0(lowerUrl, "/live/")) {
            mediaType = "video/mp2t";
        }
        y_2 mediaItem = mediaUri != null
                ? new y_2(mediaUri, mediaType, null, emptyListStream, subtitleItemsMap, -9223372036854775807L)
                : null;
        return new b0_2(
                tag,
                new v_2(mySource),
                mediaItem,
                new x_2(liveConfig),
                e0_2.B,
                requestMetadata
        );
    }

    public final void stopPlayback() {
        c0_2 p = player;
        // Also true whenever j5.f_2.j0(url) is false, whatever the player state, so resumePlayback
        // will try to restart the stream.
        wasPlaying = (p != null && p.s())
                || (player != null && player.A())
                || !j5.f_2.j0(url);
        stopped = true;
        cancelStallCheck();
        cancelDelayedStart();
        try {
            if (player != null) {
                player.R(false);
            }
            if (player != null) {
                player.R(false);
            }
            if (player != null) {
                player.Y(0f);
            }
        } catch (Throwable ignore) {
        }
    }

    public final void reloadOnStall(String reason) {
        if (j5.f_2.j0(this.url) || disposed || stopped) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastReloadTime < reloadIntervalMs) {
            return;
        }
        // The time is recorded before the player null check, so even an attempt without a player
        // blocks reloads for reloadIntervalMs. A reload at 100000 ms allows the next one at 125000
        // ms or later.
        lastReloadTime = now;
        c0_2 exo = player;
        if (exo == null) {
            return;
        }
        Log.i("VORTEX_ZAP", "STALL_RELOAD reason=" + reason + " url=" + j5.f_2.s0(this.url, 40));
        Integer sel = selectedViewId;
        if (sel != null) {
            postPlayerUpdate(sel, false, true, null);
        }
        try {
            boolean resumePlay = autoPlayAfterReload && !disposed && !stopped;
            exo.Y(resumePlay ? 1.0f : 0.0f);
            exo.R(true);
            exo.P(i0_2.n(buildMediaSource(url, channelName)));
            exo.G();
            exo.R(true);
            // After a reload this arms a new stall check only if none is pending.
            scheduleStallCheck();
            if (!resumePlay) {
                scheduleRetry();
            }
        } catch (Throwable ignore) {
        }
    }

    public final void resumePlayback() {
        // Acts only after stopPlayback. stopped is cleared even when nothing is restarted.
        if (!stopped) return;
        stopped = false;
        if (!wasPlaying || j5.f_2.j0(url)) return;
        wasPlaying = false;
        try {
            ExoPlayer playerObj = ensurePlayer();
            c0_2 exo = (c0_2) playerObj;
            exo.Y(1.0f);
            exo.R(true);
            // STATE_IDLE: stream treba ponovo pokrenuti
            if (exo.t() == 1) {
                // Passing -1 keeps startPlayback from posting an update, since it only posts for
                // viewId >= 0.
                startPlayback(selectedViewId != null ? selectedViewId : -1, url, channelName);
            } else {
                c0_2 exo2 = (c0_2) playerObj;
                exo2.R(true);
            }
        } catch (Throwable ignore) {
        }
    }

    public final void postPlayerUpdate(int viewId, boolean muted, boolean buffering, String mediaTitle) {
        PlayerUpdateTask update =
                new PlayerUpdateTask(
                        this, viewId, muted, buffering, mediaTitle
                );
        // Always posted, even from the main thread, so the update runs after the current call
        // returns.
        mainHandler.post(update);
    }

    public final void dispose() {
        // Setting disposed first stops scheduleRetry and scheduleStallCheck from arming new tasks
        // during teardown.
        disposed = true;
        cancelStallCheck();
        cancelDelayedStart();
        try {
            ++generation;
            cancelStallCheck();
            cancelDelayedStart();
            cancelRetry();
            PreviewPlayerListener listenerToRemove = playerListener;
            if (listenerToRemove != null) {
                c0_2 playerToRemove = player;
                if (playerToRemove != null) {
                    playerToRemove.I(listenerToRemove);
                }
            }
            playerListener = null;
            c0_2 playerToRelease = player;
            if (playerToRelease != null) {
                playerToRelease.H();
            }
            // With player and listener cleared, a later ensurePlayer builds a fresh player,
            // selector and listener.
            player = null;
            trackSelector = null;
            selectedViewId = null;
            ++generation;
            url = "";
            channelName = "";
            Iterator iterator = viewsById.values().iterator();
            while (iterator.hasNext()) {
                ((PlayerPlatformView) iterator.next()).playerView.setPlayer(null);
            }
        } catch (Throwable ignore) {
        }
    }

    public final void startPlayback(final int viewId, final String url, final String channelName) {
        if (j5.f_2.j0(url)) return;
        final ExoPlayer playerObj = ensurePlayer();
        generation++;
        cancelStallCheck();
        cancelDelayedStart();
        playbackStartMs = SystemClock.elapsedRealtime();
        nowPlayingLabel = j5.f_2.j0(channelName) ? j5.f_2.s0(url, 24) : channelName;
        Integer targetViewId = selectedViewId;
        // An already selected view takes precedence over the viewId argument.
        int useViewId = (targetViewId != null) ? targetViewId : viewId;
        PlayerPlatformView target = (PlayerPlatformView) viewsById.get(useViewId);
        if (target != null) {
            PlayerView playerView = target.playerView;
            if (playerView.getPlayer() != playerObj) {
                playerView.setPlayer(playerObj);
            }
        }
        PreviewPlayerListener currentListener = playerListener;
        if (currentListener == null) {
            if (currentListener != null) {
                c0_2 pToRemove = player;
                if (pToRemove != null) {
                    pToRemove.I(currentListener);
                }
            }
            PreviewPlayerListener newListener = new PreviewPlayerListener(this, playerObj);
            ((c0_2) playerObj).n.a(newListener);
            playerListener = newListener;
        }
        final c0_2 exo = (c0_2) playerObj;
        // While stopped, the new source is loaded paused and at volume 0, and no stall, retry or
        // delayed-start task is scheduled.
        if (stopped) {
            exo.Y(0f);
            exo.R(false);
            exo.P(i0_2.n(buildMediaSource(url, channelName)));
            exo.G();
            return;
        }
        autoPlayAfterReload = false;
        cancelRetry();
        exo.Y(0f);
        exo.R(true);
        exo.P(i0_2.n(buildMediaSource(url, channelName)));
        exo.G();
        exo.R(true);
        // A negative viewId skips the buffering update but still starts playback.
        if (viewId >= 0) {
            postPlayerUpdate(viewId, false, true, null);
        }
        scheduleStallCheck();
        cancelDelayedStart();
        if (!j5.f_2.j0(this.url) && !disposed && !stopped) {
            // The task captures generation, url and channelName as they are now and runs
            // startDelayMs (5 s) later.
            int myGen = generation;
            String playUrl = this.url;
            String playName = this.channelName;
            ZapTask task = delayedStartTask = new ZapTask(myGen, this, playUrl, playName);
            mainHandler.postDelayed(task, startDelayMs);
        }
        scheduleRetry();
    }
}
