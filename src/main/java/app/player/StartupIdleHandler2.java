/*
 * Idle callback that ensures the activity's player factories once the main looper is idle;
 * returning false removes it from the queue after that single run.
 */
package app.player;

import android.os.MessageQueue;

import com.anoiptv.anoiptv_flutter.MainActivity;

public final class StartupIdleHandler2 implements MessageQueue.IdleHandler {
    public final MainActivity activity;

    public StartupIdleHandler2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean queueIdle() {
        this.activity.ensureFactories();
        return false;
    }
}
