/*
 * Checks the wallpaper as the system picker would find it, through its manifest entry, settings
 * activity and description. It then runs an engine on a fake surface and drives the main looper's
 * clock to check which frame is drawn and exactly when. showWallpaper hands out a fresh canvas on
 * every lockCanvas call and records the call count and time in draws and drawnAt. assertNextFrame
 * reads those fields to time each frame, so tests must show the wallpaper before asserting frames.
 */
package com.custom.lwp.girlskisslwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Canvas from the latest lockCanvas call; assertDrawn inspects it.
     */
    private Canvas canvas;
    /**
     * Counts lockCanvas calls across every engine a test shows.
     */
    private int draws;
    private long drawnAt;

    /**
     * Requires exactly one service for the wallpaper interface, guarded by the bind-wallpaper
     * permission, and parses its metadata as the picker does.
     */
    private WallpaperInfo pickerEntry() throws Exception {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals("android.permission.BIND_WALLPAPER", services.get(0).serviceInfo.permission);
        return new WallpaperInfo(context, services.get(0));
    }

    /** Starts the picker's service and shows its engine on a 480 x 800 surface whose canvases the test keeps. */
    private WallpaperService.Engine showWallpaper() throws Exception {
        WallpaperService service = Robolectric.setupService(
                Class.forName(pickerEntry().getServiceName()).asSubclass(WallpaperService.class));
        WallpaperService.Engine engine = service.onCreateEngine();
        // The proxy answers null to every method but lockCanvas, so posting the canvas does
        // nothing and the canvas stays readable afterwards.
        engine.onSurfaceCreated((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("lockCanvas")) {
                        return null;
                    }
                    draws++;
                    drawnAt = SystemClock.uptimeMillis();
                    return canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
                }));
        // Becoming visible triggers the first draw at once, so n01 is already drawn when this
        // returns.
        engine.onVisibilityChanged(true);
        return engine;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertDrawn(String frame) {
        assertTrue(ShadowCanvas.visualize(canvas), ShadowCanvas.visualize(canvas).contains("drawable/" + frame + " at"));
    }

    /** The next frame comes exactly millis after the last one. */
    private void assertNextFrame(String frame, long millis) {
        int before = draws;
        // Idles to one millisecond before the frame is due, where no draw may have happened yet;
        // the next millisecond must bring exactly one.
        idle(drawnAt + millis - 1 - SystemClock.uptimeMillis());
        assertEquals(before, draws);
        idle(1);
        assertEquals(before + 1, draws);
        assertDrawn(frame);
    }

    @Test
    public void pickerFindsTheWallpaperWithItsSettingsDescriptionAndThumbnail() throws Exception {
        WallpaperInfo info = pickerEntry();
        PackageManager packageManager = context.getPackageManager();
        assertEquals(LiveWallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals(context.getString(R.string.description), info.loadDescription(packageManager).toString());
        assertNotNull(info.loadThumbnail(packageManager));
    }

    @Test
    public void playsFramesInOrderAtTheRateAndSizeSet() throws Exception {
        prefs.edit().putString("fps", "10").putString("size", "50").apply();
        WallpaperService.Engine engine = showWallpaper();
        // Size 50 on the 480 x 800 canvas gives a 240 x 360 image at (120, 220), on a black
        // background.
        assertEquals("Bitmap (480 x 800)draw color -16777216\nBitmap for resource:com.custom.lwp.girlskisslwp:drawable/n01"
                + " at (120.0,220.0) with height=360.0 and width=240.0", ShadowCanvas.visualize(canvas));
        // One hundred milliseconds apart at 10 fps, through all 300 images and back to n01.
        for (int n = 2; n <= 300; n++) {
            assertNextFrame(String.format("n%02d", n), 100);
        }
        assertNextFrame("n01", 100);

        engine.onVisibilityChanged(false);
        idle(1000);
        // One initial draw plus 300 timed ones; being hidden stops further draws.
        assertEquals(301, draws);
        engine.onVisibilityChanged(true);
        // Showing again draws at once, continuing from n02 rather than restarting.
        assertEquals(302, draws);
        assertDrawn("n02");
        engine.onSurfaceDestroyed(null);
        idle(1000);
        // Destroying the surface cancels the pending run, so nothing more is drawn.
        assertEquals(302, draws);
    }

    @Test
    public void emptyOrZeroFpsFallsBackToFifteenFramesASecond() throws Exception {
        // An empty string fails to parse and zero is not positive, so both fall back to 15 fps, a
        // 66 ms delay.
        for (String fps : new String[] {"", "0"}) {
            prefs.edit().putString("fps", fps).apply();
            WallpaperService.Engine engine = showWallpaper();
            assertNextFrame("n02", 1000 / 15);
            // Stops this engine's pending run so it can't add draws during the next iteration.
            engine.onDestroy();
        }
    }

    @Test
    public void settingsOpenedFromThePickerChangeTheRunningWallpaper() throws Exception {
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(pickerEntry().getSettingsActivity()).asSubclass(Activity.class)).setup().get();
        EditTextPreference fps = (EditTextPreference) settings.findPreference("fps");
        ListPreference size = (ListPreference) settings.findPreference("size");
        assertEquals(context.getString(R.string.preference_fps_title), fps.getTitle().toString());
        assertEquals(context.getString(R.string.preference_size_title), size.getTitle().toString());
        assertArrayEquals(context.getResources().getTextArray(R.array.size_names), size.getEntries());
        assertArrayEquals(new CharSequence[] {"50", "75", "100"}, size.getEntryValues());

        showWallpaper();
        // Saving the preference through the settings screen writes the shared preferences the
        // engine reads.
        fps.setText("5");
        // The delay after n01 was fixed at the default rate before the change; only the delay
        // scheduled after n02 uses 5 fps.
        assertNextFrame("n02", 1000 / 15);
        assertNextFrame("n03", 200);
    }
}
