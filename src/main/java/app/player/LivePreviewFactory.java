/*
 * Lets Flutter place native video views that all share one lazily built ExoPlayer, with selectView
 * attaching it to a single view at a time. startPlayback loads a URL as one media item from
 * buildMediaSource, starting muted. Unless playback is stopped, it then posts a stall check, a zap
 * time-out and a retry onto the main-thread handler. reloadOnStall re-prepares the current source
 * at most once per reloadIntervalMs, and every posted task captures the generation counter, which
 * startPlayback and dispose increment. stopPlayback and resumePlayback toggle the stopped flag
 * around a pause, while dispose releases the player and detaches every view.
 */
package app.player;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

/**
 * Nativni izvor videa za Flutter:
 * PlatformView s PlayerView-om — Flutter drzi samo grid/UI, mi drzimo stream.
 */
public final class LivePreviewFactory extends PlatformViewFactory {
    /**
     * Name of the MethodChannel that the constructor opens on the given messenger.
     */
    public static final String CHANNEL_NAME = "anoiptv/live_preview";

    /**
     * Static, so one OkHttpClient is shared by every factory instance; it is built on the first
     * getValue call in ensurePlayer, using Kotlin's default synchronized lazy mode.
     */
    public static final Lazy<OkHttpClient> callFactory;

    static {
        Function0<OkHttpClient> clientInitializer = () -> new OkHttpClient();
        callFactory = LazyKt.lazy(clientInitializer);
    }

    public final Context context;
    /**
     * Every watchdog, zap task and state event is posted to this main-looper handler, which is why
     * the cancel methods can remove them from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MethodChannel channel;
    /**
     * Filled by create and keyed by Flutter view id; insertion order fixes the order in which
     * selectView and dispose walk the views.
     */
    public final LinkedHashMap<Integer, PlayerPlatformView> viewsById = new LinkedHashMap<>();

    /**
     * Null until ensurePlayer builds it and null again after dispose releases it.
     */
    public ExoPlayer player;
    /**
     * Kept so the listener can be detached from the player before the player is released.
     */
    public PlayerEventListener playerListener;
    /**
     * Assigned only in ensurePlayer; applyVideoCaps returns without effect while it is null.
     */
    public DefaultTrackSelector trackSelector;

    /**
     * Set by selectView; when non-null, startPlayback attaches the player to this view instead of
     * the viewId it is given.
     */
    public Integer selectedViewId;
    /**
     * A blank url makes scheduleRetry, scheduleStallCheck, reloadOnStall and resumePlayback return
     * without doing anything; dispose resets it to empty.
     */
    public String url = "";
    public String channelName = "";
    /**
     * Channel name, or the first 24 characters of the URL when the name is blank.
     */
    public String nowPlayingLabel = "";

    /**
     * startPlayback increments it once and dispose increments it twice; each posted task receives
     * the value current at posting time.
     */
    public int generation;
    /**
     * Cleared by startPlayback; reloadOnStall restores volume 1 only when it is true, and
     * otherwise mutes and posts a retry.
     */
    public boolean autoPlayAfterReload;
    public boolean stopped;
    public boolean disposed;
    /**
     * Set by stopPlayback and consumed by resumePlayback, which restarts nothing when it is false.
     */
    public boolean wasPlaying;

    /** true za low-RAM uredjaje i uredjaje s manje od ~2.2 GB RAM-a. */
    public final boolean lowRamDevice;

    /** true kad se video prikazuje preko cijelog ekrana; false za mini prikaz. */
    public boolean fullScreen;

    /**
     * Both are reset to 0 by cancelStallCheck.
     */
    public long bufferingSinceMs;
    public long unhealthySinceMs;

    /**
     * elapsedRealtime of the last reload. Example: last 100000, now 120000 gives 20000 < 25000, so
     * that reload is skipped.
     */
    public long lastReloadTime;
    public long playbackStartMs;
    public long lastRetuneMs;

    /**
     * A non-null stallTask means a check is pending, so scheduleStallCheck will not post a second
     * one.
     */
    public PlaybackWatchdog stallTask;
    public PlaybackWatchdog retryTask;
    public ZapTask zapTimeoutTask;

    /**
     * Delay of the zap time-out task that startPlayback posts.
     */
    public final long zapTimeoutMs = 5000L;

    public final long networkTimeoutMs = 12000L;
    public final long loadTimeoutMs = 10000L;
    public final long stallThresholdMs = 1200L;
    /**
     * Delay before the retry task posted by scheduleRetry runs.
     */
    public final long retryDelayMs = 2500L;
    public final long reloadIntervalMs = 25000L;

    /**
     * Opens the method channel and decides once whether the device counts as low-RAM, which later
     * sets buffer sizes, video caps and live offsets.
     */
    public LivePreviewFactory(Context context, BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        channel = new MethodChannel(messenger, CHANNEL_NAME);

        Context appCtx = context.getApplicationContext();
        Object service = appCtx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = (service instanceof ActivityManager) ? (ActivityManager) service : null;
        // Starts as true and stays true when ActivityManager is missing or reports a low-RAM
        // device. Example: 3000000000 bytes total is not below 2200000000, so lowRam becomes
        // false, while 2000000000 bytes keeps it true.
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
    public final PlatformView create(Context context, int viewId, Object args) {
        // The cleanup task holds this factory and the view id; a repeated viewId replaces the
        // earlier map entry.
        PlayerPlatformView view = new PlayerPlatformView(context, new ViewCleanupTask(this, viewId, 0));
        viewsById.put(viewId, view);
        return view;
    }

    /**
     * Picks one of four limits from fullScreen and lowRamDevice and applies them to the existing
     * selector. Example: mini view on a low-RAM device gives 854x480 at 1.8 Mbit/s, and full
     * screen on a normal device gives 1920x1080 at 4.5 Mbit/s.
     */
    public final void applyVideoCaps() {
        DefaultTrackSelector selector = trackSelector;
        if (selector == null) return;
        int maxW;
        int maxH;
        int maxBps;
        boolean mini = !fullScreen;
        boolean lowRam = lowRamDevice;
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
        // selector.setParameters receives the built result.
        DefaultTrackSelector.Parameters.Builder builder = selector.buildUponParameters();
        // Subtitles are turned off, audio prefers Croatian, then English, then undetermined, and
        // audio is capped at two channels.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        builder.setPreferredAudioLanguages(new String[]{"hr", "en", "und"});
        builder.setMaxAudioChannelCount(2);
        builder.setMaxVideoSize(maxW, maxH);
        builder.setMaxVideoBitrate(maxBps);
        // With both exceed flags set, the selector still picks a track when none fits the size,
        // bitrate or renderer limits, instead of playing no video.
        builder.setExceedVideoConstraintsIfNecessary(true);
        builder.setExceedRendererCapabilitiesIfNecessary(true);
        selector.setParameters(builder.build());
        Log.i(
                "VORTEX_ZAP",
                "CAPS mini=" + mini
                + " lowRam=" + lowRam
                + " " + maxW + "x" + maxH
                + " br=" + maxBps
                + " exceed=true"
        );
    }

    /**
     * Cancels first, so at most one retry is ever pending. Nothing is posted for a blank URL or
     * after stop or dispose.
     */
    public final void scheduleRetry() {
        cancelRetry();
        if (!StringsKt.isBlank(url) && !disposed && !stopped) {
            int myGen = generation;
            // Built with the factory first, unlike the stall task, which passes the generation
            // first.
            PlaybackWatchdog task = retryTask = new PlaybackWatchdog(this, myGen);
            mainHandler.postDelayed(task, retryDelayMs);
        }
    }

    /**
     * Unlike scheduleRetry, this does not replace a pending check; the first check runs 1 s later.
     */
    public final void scheduleStallCheck() {
        if (stallTask == null && !StringsKt.isBlank(url) && !disposed && !stopped) {
            int myGen = generation;
            PlaybackWatchdog task = stallTask = new PlaybackWatchdog(myGen, this);
            mainHandler.postDelayed(task, 1000L);
        }
    }

    /**
     * Builds the player if needed and detaches it from every other view, so only the chosen
     * PlayerView renders it.
     */
    public final void selectView(int viewId, PlayerPlatformView view) {
        ExoPlayer activePlayer = ensurePlayer();
        for (Map.Entry<Integer, PlayerPlatformView> entry : viewsById.entrySet()) {
            int vid = entry.getKey();
            PlayerPlatformView other = entry.getValue();
            if (vid != viewId) {
                other.playerView.setPlayer(null);
            }
        }
        PlayerView playerView = view.playerView;
        if (playerView.getPlayer() != activePlayer) {
            playerView.setPlayer(activePlayer);
        }
        selectedViewId = viewId;
        // Volume is 1 only while neither stopped nor disposed; playWhenReady simply follows
        // stopped.
        float volume = !disposed && !stopped ? 1.0F : 0.0F;
        activePlayer.setVolume(volume);
        activePlayer.setPlayWhenReady(!stopped);
        // Reports unmuted, with buffering true only when the player is in STATE_BUFFERING at this
        // moment.
        postPlayerUpdate(viewId, false, activePlayer.getPlaybackState() == Player.STATE_BUFFERING, null);
    }

    public final void cancelRetry() {
        PlaybackWatchdog retryToCancel = retryTask;
        if (retryToCancel != null) {
            mainHandler.removeCallbacks(retryToCancel);
        }
        retryTask = null;
    }

    public final void cancelStallCheck() {
        PlaybackWatchdog stallToCancel = stallTask;
        if (stallToCancel != null) {
            mainHandler.removeCallbacks(stallToCancel);
        }
        stallTask = null;
        // Both times are reset so the next stall check starts from zero rather than from
        // values left by the previous one.
        bufferingSinceMs = 0L;
        unhealthySinceMs = 0L;
    }

    public final void cancelZapTimeout() {
        ZapTask taskToCancel = zapTimeoutTask;
        if (taskToCancel != null) {
            mainHandler.removeCallbacks(taskToCancel);
        }
        zapTimeoutTask = null;
    }

    /**
     * Returns the cached player, or builds one wired with OkHttp loading, tuned TS extraction, a
     * load control sized by RAM class and the capped track selector.
     */
    public final ExoPlayer ensurePlayer() {
        ExoPlayer existing = player;
        if (existing != null) {
            return existing;
        }
        Context appContext = context.getApplicationContext();
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(callFactory.getValue());
        httpFactory.setUserAgent("Mozilla/5.0 (Linux; Android 10; Fire TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Lets the TS extractor treat non-IDR keyframes as sync points and split H.264 into access
        // units, for streams that lack IDR frames or access unit delimiters.
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // Low-RAM devices wait longer before starting (300 ms, or 1400 ms after a rebuffer) but
        // cap the buffer at 10 s; other devices start after 80 ms and buffer up to 14 s.
        int minBufferMs = lowRamDevice ? 3500 : 2500;
        int maxBufferMs = lowRamDevice ? 10000 : 14000;
        int bufferForPlaybackMs = lowRamDevice ? 300 : 80;
        int bufferForPlaybackAfterRebufferMs = lowRamDevice ? 1400 : 400;

        // setBufferDurationsMs requires bufferForPlayback and bufferForPlaybackAfterRebuffer to be at most
        // minBuffer, which is at most maxBuffer, all non-negative. Low-RAM values 300 ≤ 1400 ≤
        // 3500 ≤ 10000 and normal values 80 ≤ 400 ≤ 2500 ≤ 14000 both hold, so keep that order
        // when tuning.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // The field must be set before applyVideoCaps runs, because that method reads
        // trackSelector and returns early while it is null.
        DefaultTrackSelector selector = trackSelector = new DefaultTrackSelector(appContext);

        applyVideoCaps();
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(appContext);
        renderersFactory.setEnableDecoderFallback(true);
        // Low-RAM devices get no video joining time, so the new renderer does not wait on the old
        // one's frames.
        renderersFactory.setAllowedVideoJoiningTimeMs(lowRamDevice ? 0L : 500L);

        ExoPlayer.Builder exoBuilder = new ExoPlayer.Builder(appContext);
        exoBuilder.setRenderersFactory(renderersFactory);
        exoBuilder.setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory, extractorsFactory));
        exoBuilder.setLoadControl(loadControl);
        exoBuilder.setTrackSelector(selector);
        // Passing true lets the player manage audio focus for media playback.
        exoBuilder.setAudioAttributes(audioAttributes, true);
        ExoPlayer exo = exoBuilder.build();
        // The player starts muted; selectView, resumePlayback and reloadOnStall are the places
        // that set volume to 1.
        exo.setPlayWhenReady(true);
        exo.setVolume(0f);
        exo.setRepeatMode(Player.REPEAT_MODE_OFF);
        // Foreground mode keeps renderer resources held between items, which suits quick channel
        // switching.
        exo.setForegroundMode(true);
        exo.setSkipSilenceEnabled(false);

        PlayerEventListener oldListener = playerListener;
        if (oldListener != null) {
            ExoPlayer old = player;
            if (old != null) {
                old.removeListener(oldListener);
            }
        }
        // The listener is attached and both fields are set only once the player is fully
        // configured.
        PlayerEventListener listener = new PlayerEventListener(this, exo);
        exo.addListener(listener);
        playerListener = listener;
        player = exo;
        return exo;
    }

    /**
     * Chooses the MIME type by substring anywhere in the lower-cased URL, testing .m3u8, then
     * .mpd, then .ts or /live/. Example: "/live/a.m3u8" is HLS because that test runs first; no
     * match leaves the type null.
     */
    public final MediaItem buildMediaSource(String url, String tag) {
        MediaItem.Builder itemBuilder = new MediaItem.Builder();
        String mediaType = null;
        Uri mediaUri;
        if (url == null) mediaUri = null;
        else mediaUri = Uri.parse(url);
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (StringsKt.contains(lowerUrl, ".m3u8", false)) {
            // HLS: cilj kasnjenja za live i blago ubrzanje pri zaostajanju
            long targetOffsetMs = lowRamDevice ? 2500L : 1500L;
            long maxOffsetMs = lowRamDevice ? 18000L : 12000L;
            MediaItem.LiveConfiguration.Builder liveBuilder = new MediaItem.LiveConfiguration.Builder();
            liveBuilder.setTargetOffsetMs(targetOffsetMs);
            liveBuilder.setMinOffsetMs(0L);
            liveBuilder.setMaxOffsetMs(maxOffsetMs);
            liveBuilder.setMaxPlaybackSpeed(1.02F);
            itemBuilder.setLiveConfiguration(liveBuilder.build());
            mediaType = "application/x-mpegURL";
        } else if (StringsKt.contains(lowerUrl, ".mpd", false)) {
            mediaType = "application/dash+xml";
        } else if (StringsKt.contains(lowerUrl, ".ts", false) || StringsKt.contains(lowerUrl, "/live/", false)) {
            mediaType = "video/mp2t";
        }
        // The media id is the tag argument, which callers here pass as the channel name.
        return itemBuilder.setUri(mediaUri).setMimeType(mediaType).setMediaId(tag).build();
    }

    /**
     * Pauses and mutes without releasing the player or clearing url, so resumePlayback can pick up
     * the same stream.
     */
    public final void stopPlayback() {
        ExoPlayer p = player;
        // Also true whenever StringsKt.isBlank(url) is false, whatever the player state, so resumePlayback
        // will try to restart the stream.
        wasPlaying = (p != null && p.getPlayWhenReady())
                || (player != null && player.isPlaying())
                || !StringsKt.isBlank(url);
        // Stall and zap tasks are cancelled but a pending retry is not; scheduleRetry itself
        // refuses to post while stopped.
        stopped = true;
        cancelStallCheck();
        cancelZapTimeout();
        try {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            if (player != null) {
                player.setVolume(0f);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Re-prepares the current URL from scratch, at most once per 25 s, and does nothing when idle,
     * stopped, disposed or without a player.
     */
    public final void reloadOnStall(String reason) {
        if (StringsKt.isBlank(this.url) || disposed || stopped) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastReloadTime < reloadIntervalMs) {
            return;
        }
        // The time is recorded before the player check, so a call without a player still starts
        // the 25 s window.
        lastReloadTime = now;
        ExoPlayer exo = player;
        if (exo == null) {
            return;
        }
        // Only the first 40 characters of the URL are logged.
        Log.i("VORTEX_ZAP", "STALL_RELOAD reason=" + reason + " url=" + StringsKt.take(this.url, 40));
        Integer sel = selectedViewId;
        if (sel != null) {
            // Tells Flutter the selected view is buffering before the source is reloaded.
            postPlayerUpdate(sel, false, true, null);
        }
        try {
            boolean resumePlay = autoPlayAfterReload && !disposed && !stopped;
            exo.setVolume(resumePlay ? 1.0f : 0.0f);
            exo.setPlayWhenReady(true);
            exo.setMediaItems(ImmutableList.of(buildMediaSource(url, channelName)));
            exo.prepare();
            exo.setPlayWhenReady(true);
            scheduleStallCheck();
            if (!resumePlay) {
                scheduleRetry();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Does nothing unless stopPlayback ran first; it clears stopped, then restarts only if
     * wasPlaying was set and a URL remains.
     */
    public final void resumePlayback() {
        if (!stopped) return;
        stopped = false;
        if (!wasPlaying || StringsKt.isBlank(url)) return;
        wasPlaying = false;
        try {
            ExoPlayer exo = ensurePlayer();
            exo.setVolume(1.0f);
            exo.setPlayWhenReady(true);
            // STATE_IDLE: stream treba ponovo pokrenuti
            if (exo.getPlaybackState() == Player.STATE_IDLE) {
                // An idle player has no prepared source, so startPlayback reloads it. -1 stands in
                // for a missing selection, and startPlayback posts no update for a negative id.
                startPlayback(selectedViewId != null ? selectedViewId : -1, url, channelName);
            } else {
                exo.setPlayWhenReady(true);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Always posts, even on the main thread, so Flutter sees the event only after the current call
     * stack finishes.
     */
    public final void postPlayerUpdate(int viewId, boolean muted, boolean buffering, String mediaTitle) {
        PlayerStateEvent update = new PlayerStateEvent(this, viewId, muted, buffering, mediaTitle);
        mainHandler.post(update);
    }

    /**
     * Marks the factory disposed first, so the schedule methods stop posting, then cancels tasks,
     * releases the player and clears every view.
     */
    public final void dispose() {
        disposed = true;
        cancelStallCheck();
        cancelZapTimeout();
        try {
            ++generation;
            cancelStallCheck();
            cancelZapTimeout();
            cancelRetry();
            PlayerEventListener listenerToRemove = playerListener;
            if (listenerToRemove != null) {
                ExoPlayer playerToRemove = player;
                if (playerToRemove != null) {
                    playerToRemove.removeListener(listenerToRemove);
                }
            }
            playerListener = null;
            ExoPlayer playerToRelease = player;
            if (playerToRelease != null) {
                playerToRelease.release();
            }
            player = null;
            trackSelector = null;
            selectedViewId = null;
            ++generation;
            url = "";
            channelName = "";
            for (PlayerPlatformView view : viewsById.values()) {
                view.playerView.setPlayer(null);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Loads a new URL into the shared player and attaches it to the selected view, or to viewId
     * when none is selected. A blank URL returns at once.
     */
    public final void startPlayback(final int viewId, final String url, final String channelName) {
        if (StringsKt.isBlank(url)) return;
        final ExoPlayer exo = ensurePlayer();
        // Increments the generation, so tasks posted for the previous stream carry an older number
        // than any posted below.
        generation++;
        cancelStallCheck();
        cancelZapTimeout();
        playbackStartMs = SystemClock.elapsedRealtime();
        nowPlayingLabel = StringsKt.isBlank(channelName) ? StringsKt.take(url, 24) : channelName;
        Integer targetViewId = selectedViewId;
        int useViewId = (targetViewId != null) ? targetViewId : viewId;
        PlayerPlatformView target = viewsById.get(useViewId);
        if (target != null) {
            PlayerView playerView = target.playerView;
            if (playerView.getPlayer() != exo) {
                playerView.setPlayer(exo);
            }
        }
        if (playerListener == null) {
            PlayerEventListener newListener = new PlayerEventListener(this, exo);
            exo.addListener(newListener);
            playerListener = newListener;
        }
        // While stopped, the new source is loaded paused and at volume 0, and no stall, retry or
        // zap time-out task is scheduled.
        if (stopped) {
            exo.setVolume(0f);
            exo.setPlayWhenReady(false);
            exo.setMediaItems(ImmutableList.of(buildMediaSource(url, channelName)));
            exo.prepare();
            return;
        }
        // A fresh start clears autoPlayAfterReload, so a later reloadOnStall keeps the player
        // muted until the flag is set again.
        autoPlayAfterReload = false;
        cancelRetry();
        exo.setVolume(0f);
        exo.setPlayWhenReady(true);
        exo.setMediaItems(ImmutableList.of(buildMediaSource(url, channelName)));
        exo.prepare();
        exo.setPlayWhenReady(true);
        // A negative viewId, as passed by resumePlayback, posts no buffering update.
        if (viewId >= 0) {
            postPlayerUpdate(viewId, false, true, null);
        }
        scheduleStallCheck();
        cancelZapTimeout();
        // This check reads the url and channelName fields, not the parameters of this method.
        if (!StringsKt.isBlank(this.url) && !disposed && !stopped) {
            // The task captures generation, url and channelName as they are now and runs
            // zapTimeoutMs (5 s) later.
            int myGen = generation;
            String playUrl = this.url;
            String playName = this.channelName;
            ZapTask task = zapTimeoutTask = new ZapTask(myGen, this, playUrl, playName);
            mainHandler.postDelayed(task, zapTimeoutMs);
        }
        // Posted on every started load, so a retry runs 2.5 s later unless something cancels it
        // first.
        scheduleRetry();
    }
}
