/*
 * Robolectric tests with native graphics for MainActivity's reaction to update events,
 * LoadingProgressBar's drawing, and VersionUpdateActivity's button.
 */
package org.egret.java.MahjongAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.egret.java.MahjongAndroid.events.ShowFalseProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateRetryEvent;
import org.egret.java.MahjongAndroid.events.UpdateTipEvent;
import org.egret.java.MahjongAndroid.ui.LoadingProgressBar;
import org.egret.java.MahjongAndroid.update.UpdateService;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiTest {

    private Application app;

    @Before
    public void setUp() {
        // Clears sticky events, so a tip left by another test cannot open a dialog here.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs pending main-thread deliveries, presses the positive button of the newest dialog, runs
     * the resulting work, and returns the next service intent that was started.
     */
    private Intent confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void mainActivityStartsTheUpdateAndShowsItsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Drains the earlier service starts, so confirm sees only the starts triggered by dialog
        // clicks.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // Posted sticky; MainActivity handles it on the main looper when confirm idles it.
        EventBus.getDefault().postSticky(new UpdateTipEvent(new JSONObject()));
        Intent download = confirm();
        assertEquals(UpdateService.ACTION_DOWNLOAD_ZIP, download.getAction());
        assertTrue(download.getBooleanExtra("isShowUpdateActity", false));
        // The retry action passes through unchanged to the restarted service.
        EventBus.getDefault().post(new UpdateRetryEvent(UpdateService.ACTION_DOWNLOAD_RES));
        assertEquals(UpdateService.ACTION_DOWNLOAD_RES, confirm().getAction());

        LoadingProgressBar bar = controller.get().findViewById(R.id.progress_bar);
        // 50 of 200 gives 50 * 100 / 200 = 25 percent.
        EventBus.getDefault().post(new UpdateProgressEvent(200, 50));
        assertEquals(25, (int) ReflectionHelpers.getField(bar, "mProgress"));
        EventBus.getDefault().post(new ShowFalseProgressEvent());
        assertEquals(100, (int) ReflectionHelpers.getField(bar, "mProgress"));
        controller.destroy();
        // Destroying the activity destroys the bar, which recycles its background bitmap.
        assertTrue(((Bitmap) ReflectionHelpers.getField(bar, "mBmpBg")).isRecycled());
    }

    /**
     * Lays the bar out at the given width and a height of 40, sets it to 50 percent, and draws it
     * into an offscreen bitmap.
     */
    private Bitmap drawAtHalf(LoadingProgressBar bar, int width) {
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, width, 40);
        bar.update(50);
        Bitmap screen = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void progressBarScalesDownAndDrawsTheProgress() {
        LoadingProgressBar bar = new LoadingProgressBar(app);
        try {
            // Values over 100 throw IllegalArgumentException.
            bar.update(101);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Bitmap screen = drawAtHalf(bar, 200);
        Bitmap background = ReflectionHelpers.getField(bar, "mBmpBg");
        // At a width of 200, the background bitmap is 200 by 20 pixels while the view is 40 pixels
        // high.
        assertEquals(200, background.getWidth());
        assertEquals(20, background.getHeight());
        // x 50 lies left of the 50 percent mark, so it shows the fill colour.
        int progress = screen.getPixel(50, 10);
        assertEquals(0xFF2ECC40, progress);
        // x 150 lies past the mark and shows the unfilled colour.
        assertEquals(0xFF404040, screen.getPixel(150, 10));
        // At y 2, the pixel shows the unfilled colour even left of the mark, so the fill does not
        // reach the top of the view.
        assertEquals(0xFF404040, screen.getPixel(50, 2));

        Bitmap wideScreen = drawAtHalf(new LoadingProgressBar(app), 500);
        // At width 500 the mark is at 250, so at mid-height 20 the pixel at x 230 is filled and
        // the pixel at x 420 is not.
        assertEquals(0xFF2ECC40, wideScreen.getPixel(230, 20));
        assertEquals(0xFF404040, wideScreen.getPixel(420, 20));
    }

    @Test
    public void versionUpdatePageOpensTheDownloadUrl() {
        // Sets the three extras that VersionUpdateActivity reads.
        Intent intent = new Intent(app, VersionUpdateActivity.class).putExtra("version", "1.0.0")
                .putExtra("newVersion", "2.0").putExtra("downUrl", "http://127.0.0.1:18765/m.apk");
        VersionUpdateActivity page = Robolectric.buildActivity(VersionUpdateActivity.class, intent).setup().get();
        assertEquals("当前版本：1.0.0", ((TextView) page.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("最新版本：2.0", ((TextView) page.findViewById(R.id.tv_new_version)).getText().toString());
        page.findViewById(R.id.btn_update).performClick();
        // The click starts a view intent carrying the download address.
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18765/m.apk", view.getDataString());
    }
}
