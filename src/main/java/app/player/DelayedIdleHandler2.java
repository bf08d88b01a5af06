/*
 * Idle callback whose first run posts the settings-store warm-up 8000 ms later on the activity's
 * main handler, and whose next run ensures the player factories.
 */
package app.player;

import android.os.MessageQueue;

import com.anoiptv.anoiptv_flutter.MainActivity;

public final class DelayedIdleHandler2 implements MessageQueue.IdleHandler {
    /**
     * Because queueIdle returns false, the queue drops this handler after each run; the factory
     * branch runs only if this same instance is queued again.
     */
    public boolean postedStoreWarmup;
    public final MainActivity activity;

    public DelayedIdleHandler2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // The first idle pass schedules a delayed task; a later pass initialises the player factories.
    @Override
    public final boolean queueIdle() {
        MainActivity mainActivity = this.activity;
        if (this.postedStoreWarmup) {
            mainActivity.ensureFactories();
            return false;
        }
        this.postedStoreWarmup = true;
        mainActivity.mainHandler.postDelayed(mainActivity::warmSettingsStore, 8000L);
        return false;
    }
}
