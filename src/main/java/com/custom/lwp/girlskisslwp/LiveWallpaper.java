/*
 * Plays a 300-image animation as a live wallpaper, drawing one image per tick, scaled to fit the
 * screen and centred on black. Each engine keeps its surface holder, visibility and frame index.
 * drawFrame runs on the main looper, either directly from the lifecycle callbacks or through
 * drawRunner, which it reschedules after each draw. Frame rate and size come from the default
 * shared preferences and are read again on every frame, so settings changes apply without
 * restarting the engine.
 */
package com.custom.lwp.girlskisslwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class LiveWallpaper extends WallpaperService {
    /**
     * Number of frame images; frame cycles through 0 to FRAMES - 1.
     */
    static final int FRAMES = 300;
    /**
     * Used when the fps preference is missing, empty, not a number or not positive.
     */
    static final int DEFAULT_FPS = 15;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    class Engine extends WallpaperService.Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunner = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private SurfaceHolder holder;
        private boolean visible;
        /**
         * Offset from n01 of the next image to draw; it advances only after a canvas was drawn and
         * posted.
         */
        private int frame;

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            this.holder = null;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunner);
        }

        /** Draws the current frame when shown and schedules the next; when hidden, only cancels the next. */
        void drawFrame() {
            // Cancelling first keeps at most one pending run, so a call from a lifecycle callback
            // while a run is queued doesn't double the rate.
            handler.removeCallbacks(drawRunner);
            if (!visible || holder == null) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaper.this);
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                // This offset reaches n01 through n300 only if those images have consecutive ids
                // starting at n01.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n01 + frame);
                // Fits the whole image inside the canvas, then shrinks it by the size percentage;
                // with a 480 x 800 canvas and size 50 the image ends up 240 x 360, placed at (120,
                // 220).
                float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(),
                        (float) canvas.getHeight() / bitmap.getHeight())
                        * Integer.parseInt(prefs.getString("size", "100")) / 100;
                float width = bitmap.getWidth() * scale;
                float height = bitmap.getHeight() * scale;
                float left = (canvas.getWidth() - width) / 2;
                float top = (canvas.getHeight() - height) / 2;
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), null);
                holder.unlockCanvasAndPost(canvas);
                // Each frame is decoded anew and recycled after posting, so only one frame's
                // bitmap is held at a time.
                bitmap.recycle();
                // After index 299 this wraps to 0, looping back to n01.
                frame = (frame + 1) % FRAMES;
            }
            // Scheduled even when no canvas was available, so drawing retries; integer division
            // gives 100 ms at 10 fps and 66 ms at 15.
            handler.postDelayed(drawRunner, 1000 / fps(prefs));
        }

        private int fps(SharedPreferences prefs) {
            try {
                int fps = Integer.parseInt(prefs.getString("fps", String.valueOf(DEFAULT_FPS)));
                return fps > 0 ? fps : DEFAULT_FPS;
            } catch (NumberFormatException e) {
                return DEFAULT_FPS;
            }
        }
    }
}
