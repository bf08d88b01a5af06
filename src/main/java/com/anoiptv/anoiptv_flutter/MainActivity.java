/*
 * Hosts the Flutter engine and connects Dart-facing channels and platform-view types to native
 * handlers. onCreate queues two idle handlers on the main looper. configureFlutterEngine binds
 * three app channels and the live-preview channel to PluginCallHandler2 instances told apart by an
 * int, registers the live and VOD view types, and attaches TextTrackHandler to a method channel,
 * an event channel and the newest subtitle view. ensureFactories passes messenger, which only
 * configureFlutterEngine sets, so factories built before that call get null. warmSettingsStore
 * reads settings on a worker thread and then re-adds the delayed idle handler on the main queue.
 */
package com.anoiptv.anoiptv_flutter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import app.loader.PageLoader;
import app.loader.PageScope;
import app.player.DelayedIdleHandler2;
import app.player.LivePreviewFactory;
import app.player.PluginCallHandler2;
import app.player.PreviewViewFactory;
import app.player.StartupIdleHandler2;
import app.player.SubtitleView2;
import app.player.TextTrackHandler;
import app.player.VodPlayerFactory;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * The activity the host starts: registers the method channels and platform-view types, and creates the
 * live and VOD factories lazily on the first idle pass or first use.
 */
public class MainActivity extends FlutterActivity {
    public static final String DEVICE_CHANNEL = "app/device";
    public static final String UPDATE_CHANNEL = "app/update";
    public static final String TRAILER_CHANNEL = "app/trailers";
    public static final String TEXT_TRACK_CHANNEL = "app/text_tracks";
    public static final String TEXT_TRACK_EVENTS = "app/text_track_events";
    public static final String LIVE_PREVIEW_VIEW = "app/live_preview";
    public static final String VOD_PLAYER_VIEW = "app/vod_player";
    public static final String SUBTITLE_VIEW = "app/subtitle_view";
    public static final String SETTINGS_WARMUP_KEY = "warmup";

    /**
     * Bound to the main looper, so warmSettingsStore can post from its worker thread back onto the
     * main queue.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LivePreviewFactory livePreviewFactory;
    public VodPlayerFactory vodPlayerFactory;
    public TextTrackHandler textTrackHandler;
    public DelayedIdleHandler2 delayedIdleHandler;
    /**
     * Kept after configureFlutterEngine so that ensureFactories, which may run later, can hand the
     * same messenger to each factory.
     */
    private BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Idle handlers run when the main queue has no pending work. The delayed one is kept in a
        // field so that warmSettingsStore can add the same instance again.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        queue.addIdleHandler(new StartupIdleHandler2(this));
        delayedIdleHandler = new DelayedIdleHandler2(this);
        queue.addIdleHandler(delayedIdleHandler);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The engine's DartExecutor is its BinaryMessenger. Every channel below shares it.
        messenger = flutterEngine.getDartExecutor();
        new MethodChannel(messenger, DEVICE_CHANNEL).setMethodCallHandler(new PluginCallHandler2(this, 0));
        new MethodChannel(messenger, UPDATE_CHANNEL).setMethodCallHandler(new PluginCallHandler2(this, 1));
        new MethodChannel(messenger, TRAILER_CHANNEL).setMethodCallHandler(new PluginCallHandler2(this, 2));
        // Only the channel name is read from LivePreviewFactory here, so this binding exists
        // before any LivePreviewFactory instance is created.
        new MethodChannel(messenger, LivePreviewFactory.CHANNEL_NAME).setMethodCallHandler(new PluginCallHandler2(this, 3));
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory(LIVE_PREVIEW_VIEW, new PreviewViewFactory(this, 0));
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory(VOD_PLAYER_VIEW, new PreviewViewFactory(this, 1));

        // The local handler is the object captured by the subtitle factory below and is the same
        // object as textTrackHandler. It serves as both the method-call handler and the stream
        // handler.
        TextTrackHandler handler = new TextTrackHandler(flutterEngine);
        textTrackHandler = handler;
        handler.methodChannel = new MethodChannel(messenger, TEXT_TRACK_CHANNEL);
        handler.methodChannel.setMethodCallHandler(handler);
        handler.eventChannel = new EventChannel(messenger, TEXT_TRACK_EVENTS);
        handler.eventChannel.setStreamHandler(handler);
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory(SUBTITLE_VIEW, new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int viewId, Object args) {
                        // Each creation overwrites handler.subtitleView, so PlayerListener sends
                        // cues only to the most recently created subtitle view.
                        SubtitleView2 view = new SubtitleView2(context);
                        handler.subtitleView = view;
                        return view;
                    }
                });
    }

    /** Creates the live and VOD factories once. */
    public void ensureFactories() {
        // The null checks keep the first instances across repeated calls. StartTest checks this
        // with assertSame.
        if (livePreviewFactory == null) {
            livePreviewFactory = new LivePreviewFactory(this, messenger);
        }
        if (vodPlayerFactory == null) {
            vodPlayerFactory = new VodPlayerFactory(this, messenger);
        }
    }

    /** Starts the package installer for the APK file; a file that does not exist throws. */
    public boolean installApk(File file) throws FileNotFoundException {
        // isFile is false for directories too, so a directory path also throws.
        if (!file.isFile()) {
            throw new FileNotFoundException("APK not found: " + file);
        }
        // The authority is the package name plus .apk_provider. For this app that is
        // com.anoiptv.anoiptv_flutter.apk_provider, which is the host in the content URI the
        // update test expects.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".apk_provider", file);
        // The read grant lets the installer open the content URI, which it cannot read directly as
        // a private file.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return launchIntent(intent);
    }

    /** Starts the intent; false when no activity takes it. */
    public boolean launchIntent(Intent intent) {
        try {
            // NEW_TASK is added to every intent launched here, so an install intent carries both
            // this flag and the read-grant flag.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Reads the settings store once off the main thread, then lets the delayed idle handler run again. */
    public void warmSettingsStore() {
        // runBlocking holds its calling thread until the PageLoader finishes, so it runs on this
        // named thread and not on the main thread.
        new Thread(() -> {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        new PageLoader(SETTINGS_WARMUP_KEY, new PageScope(this, null), null, 0));
            } catch (Exception e) {
                Log.w("MainActivity", "Settings store warm-up failed", e);
            }
            // The runnable runs on the main looper, so Looper.myQueue there is the main queue.
            mainHandler.post(() -> Looper.myQueue().addIdleHandler(delayedIdleHandler));
        }, "settings-warmup").start();
    }
}
