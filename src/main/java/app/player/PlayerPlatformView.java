/*
 * Hosts a media3 PlayerView in Flutter as a platform view and forces it to an exact pixel size.
 * applySize picks each dimension from the arguments, the view or its parent, and defers through
 * DeferredViewTask while none is known. It then measures and lays out the view, resets the first
 * TextureView's transform, and can rebind the player's video output to that texture. setZoomed
 * switches between fit and crop and queues layout passes through PlayerLayoutTask; dispose
 * detaches the player and runs the cleanup callback.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.anoiptv.anoiptv_flutter.R;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformView;

public final class PlayerPlatformView implements PlatformView {
    /**
     * Invoked on dispose to remove this view from its factory's map.
     */
    public final ViewCleanupTask callback;
    public final PlayerView playerView;
    /**
     * Read by applySize to choose the resize mode, so every later resize keeps the zoom.
     */
    public boolean zoomed;

    public PlayerPlatformView(Context context, ViewCleanupTask callback) {
        this.callback = callback;
        // Inflated with no root and not attached; the cast requires the layout's root element to
        // be a PlayerView.
        View inflated = LayoutInflater.from(context).inflate(R.layout.live_preview_player, null, false);
        PlayerView view = (PlayerView) inflated;
        view.setUseController(false);
        view.hideController();
        view.setKeepContentOnPlayerReset(false);
        view.setShutterBackgroundColor(Color.BLACK);
        view.setBackgroundColor(Color.BLACK);
        // No controls and no buffering spinner are shown; the view only renders video.
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setLayerType(View.LAYER_TYPE_NONE, null);
        // Not focusable or clickable, so it takes no focus and no clicks.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
        // The view fills its host in both directions.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.playerView = view;
    }

    /**
     * Depth-first search that returns the first TextureView found, the view itself included, or
     * null when there is none.
     */
    public static TextureView findTextureView(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View child = viewGroup.getChildAt(index);
                TextureView textureView = findTextureView(child);
                if (textureView != null) {
                    return textureView;
                }
            }
        }
        return null;
    }

    @Override
    public final void dispose() {
        // The player is detached before the callback removes this view from the factory's map.
        this.playerView.setPlayer(null);
        this.callback.invoke();
    }

    @Override
    public final View getView() {
        return this.playerView;
    }

    /**
     * Each dimension is the first value above 1 among the argument, the view's own size and the
     * parent's size. Example: applySize(0, 0, x) on a 0×0 view whose parent is 1920×1080 lays the
     * view out at 1920×1080.
     */
    public final void applySize(int width, int height, boolean rebindSurface) {
        Object parent = playerView.getParent();
        View parentView = parent instanceof View ? (View) parent : null;
        int targetHeight = 0;
        int targetWidth = width > 1 ? width : playerView.getWidth() > 1 ? playerView.getWidth() : (parentView == null || parentView.getWidth() <= 1) ? 0 : parentView.getWidth();
        if (height > 1) {
            targetHeight = height;
        } else if (playerView.getHeight() > 1) {
            targetHeight = playerView.getHeight();
        } else if (parentView != null && parentView.getHeight() > 1) {
            targetHeight = parentView.getHeight();
        }
        // Values of 1 or less count as unknown. With an explicit size given by the caller it gives
        // up; with none it retries later through DeferredViewTask.
        if (targetWidth <= 1 || targetHeight <= 1) {
            if (width > 1 || height > 1) {
                return;
            }
            // Not laid out yet: retry once the view has a size
            playerView.post(new DeferredViewTask(this, rebindSurface, 0));
            return;
        }
        // Zoom crops to fill; fit keeps the whole picture.
        playerView.setResizeMode(this.zoomed ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setBackgroundColor(Color.BLACK);
        // The view is forced to exactly the chosen size.
        playerView.measure(View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY));
        int left = playerView.getLeft();
        int top = playerView.getTop();
        playerView.layout(left, top, targetWidth + left, targetHeight + top);
        TextureView textureView = findTextureView(playerView);
        if (textureView != null) {
            try {
                // An identity matrix clears any scale or translation left on the texture.
                textureView.setTransform(new Matrix());
            } catch (Throwable e) {
                // ignored: resetting the transform is best effort
            }
            textureView.setLayerType(View.LAYER_TYPE_NONE, null);
            textureView.requestLayout();
            textureView.invalidate();
        }
        Player player = playerView.getPlayer();
        // Without rebindSurface or an attached player, only a new layout and redraw are requested.
        if (!rebindSurface || player == null) {
            playerView.requestLayout();
            playerView.invalidate();
            return;
        }
        TextureView surfaceView = findTextureView(playerView);
        if (surfaceView != null) {
            // Points the player's video output at this TextureView again; any exception, including
            // a failed ExoPlayer cast, is swallowed.
            try {
                ((ExoPlayer) player).setVideoTextureView(surfaceView);
            } catch (Throwable e) {
                // ignored: rebinding the surface is best effort
            }
        } else {
            playerView.setPlayer(player);
        }
        playerView.requestLayout();
        playerView.invalidate();
    }

    /**
     * Stores the mode so later applySize calls keep it, applies it now, and queues a layout pass;
     * zoom gets a second pass 32 ms later.
     */
    public final void setZoomed(boolean zoomed) {
        int resizeMode;
        this.zoomed = zoomed;
        if (zoomed) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        } else {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }
        playerView.setResizeMode(resizeMode);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.post(new PlayerLayoutTask(0, this));
        if (zoomed) {
            playerView.postDelayed(new PlayerLayoutTask(1, this), 32);
        }
    }
}
