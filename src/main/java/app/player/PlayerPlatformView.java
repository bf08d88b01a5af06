package app.player;

import android.content.Context;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.anoiptv.anoiptv_flutter.R;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformView;

/**
 * Platform view wrapping a PlayerView inflated from the layout. The built-in controller, buffering
 * indicator, focus and clicks are all disabled.
 */
public final class PlayerPlatformView implements PlatformView {
    public final ViewCleanupTask callback;
    public final PlayerView playerView;
    public boolean zoomed;

    public PlayerPlatformView(Context context, ViewCleanupTask callback) {
        this.callback = callback;
        View inflate = LayoutInflater.from(context).inflate(R.layout.live_preview_player, (ViewGroup) null, false);
        PlayerView playerView2 = (PlayerView) inflate;
        playerView2.setUseController(false);
        playerView2.hideController();
        playerView2.setKeepContentOnPlayerReset(false);
        // -16777216 is 0xFF000000, opaque black, used for both shutter and background.
        playerView2.setShutterBackgroundColor(-16777216);
        playerView2.setBackgroundColor(-16777216);
        playerView2.setShowBuffering(0);
        playerView2.setResizeMode(0);
        playerView2.setLayerType(0, null);
        playerView2.setFocusable(false);
        playerView2.setFocusableInTouchMode(false);
        playerView2.setClickable(false);
        // -1 is MATCH_PARENT, so the view fills its host in both directions.
        playerView2.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.playerView = playerView2;
    }

    /**
     * Depth-first search. It returns the view itself if it is a TextureView, else the first one
     * among its descendants, else null.
     */
    public static TextureView findTextureView(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View childAt = viewGroup.getChildAt(index);
                TextureView findTextureView = findTextureView(childAt);
                if (findTextureView != null) {
                    return findTextureView;
                }
            }
        }
        return null;
    }

    @Override
    public final void dispose() {
        // The player is detached before the cleanup callback runs, so a removed view no longer
        // holds it.
        this.playerView.setPlayer((Player) null);
        this.callback.invoke();
    }

    @Override
    public final View getView() {
        return this.playerView;
    }

    /**
     * Each side is taken from the first source above 1: the argument, then this view's size, then
     * the parent's. 1 or less counts as unknown. Example: applySize(0, 0, x) on a 1080x608 view
     * lays it out at exactly 1080x608.
     */
    public final void applySize(int width, int height, boolean rebindSurface) {
        PlayerView playerView2 = this.playerView;
        Object parent = playerView2.getParent();
        View view = parent instanceof View ? (View) parent : null;
        int targetHeight = 0;
        int targetWidth = width > 1 ? width : playerView2.getWidth() > 1 ? playerView2.getWidth() : (view == null || view.getWidth() <= 1) ? 0 : view.getWidth();
        if (height > 1) {
            targetHeight = height;
        } else if (playerView2.getHeight() > 1) {
            targetHeight = playerView2.getHeight();
        } else if (view != null && view.getHeight() > 1) {
            targetHeight = view.getHeight();
        }
        if (targetWidth <= 1 || targetHeight <= 1) {
            // A caller-given size with the other side unknown is dropped. Only the all-unknown
            // call is reposted, and it keeps reposting until layout gives a size.
            if (width > 1 || height > 1) {
                return;
            }
            // Not laid out yet: retry once the view has a size
            playerView2.post(new DeferredViewTask((Object) this, rebindSurface, 0));
            return;
        }
        // In media3, resize mode 4 is zoom (crop to fill) and 0 is fit.
        playerView2.setResizeMode(this.zoomed ? 4 : 0);
        playerView2.setBackgroundColor(-16777216);
        // 1073741824 is MeasureSpec.EXACTLY, so the view is forced to exactly the chosen size.
        playerView2.measure(View.MeasureSpec.makeMeasureSpec(targetWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(targetHeight, 1073741824));
        int left = playerView2.getLeft();
        int top = playerView2.getTop();
        playerView2.layout(left, top, targetWidth + left, targetHeight + top);
        TextureView findTextureView = findTextureView(playerView2);
        if (findTextureView != null) {
            try {
                findTextureView.setTransform(new Matrix());
            } catch (Throwable e) {
                // ignored: resetting the transform is best effort
            }
            findTextureView.setLayerType(0, null);
            findTextureView.requestLayout();
            findTextureView.invalidate();
        }
        Player player = playerView2.getPlayer();
        // The surface is rebound only when asked and a player is attached. Otherwise only a
        // relayout is requested.
        if (!rebindSurface || player == null) {
            playerView2.requestLayout();
            playerView2.invalidate();
            return;
        }
        TextureView findTextureView2 = findTextureView(playerView2);
        if (findTextureView2 != null) {
            try {
                ((ExoPlayer) player).setVideoTextureView(findTextureView2);
            } catch (Throwable e) {
                // ignored: rebinding the surface is best effort
            }
        } else {
            // Without a TextureView, the player is set on the view again.
            playerView2.setPlayer(player);
        }
        playerView2.requestLayout();
        playerView2.invalidate();
    }

    public final void setZoomed(boolean zoomed) {
        int resizeMode;
        this.zoomed = zoomed;
        PlayerView playerView2 = this.playerView;
        if (zoomed) {
            resizeMode = 4;
        } else {
            resizeMode = 0;
        }
        playerView2.setResizeMode(resizeMode);
        playerView2.setShutterBackgroundColor(-16777216);
        playerView2.setBackgroundColor(-16777216);
        // One relayout is posted now. When zooming in, a second one follows 32 ms later.
        playerView2.post(new PlayerLayoutTask(0, this));
        if (zoomed) {
            playerView2.postDelayed(new PlayerLayoutTask(1, this), 32);
        }
    }
}
