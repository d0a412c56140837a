/*
 * Launch screen that starts UpdateService and then follows it through EventBus events delivered on
 * the main thread. A tip or retry event opens a non-cancelable dialog, and its only button starts
 * the service again with a download action. Progress events move the LoadingProgressBar, and the
 * finish event fills it. The subscription lasts from onCreate to onDestroy, where the bar is also
 * destroyed.
 */
package org.egret.java.MahjongAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.egret.java.MahjongAndroid.events.ShowFalseProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateProgressEvent;
import org.egret.java.MahjongAndroid.events.UpdateRetryEvent;
import org.egret.java.MahjongAndroid.events.UpdateTipEvent;
import org.egret.java.MahjongAndroid.ui.LoadingProgressBar;
import org.egret.java.MahjongAndroid.update.UpdateService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 启动页：启动更新服务，显示更新提示和下载进度
 */
public class MainActivity extends Activity {

    private LoadingProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProgressBar = findViewById(R.id.progress_bar);

        // Registration comes before the service is started, so events it posts afterwards already
        // find a subscriber; the sticky tip event is delivered even if it was posted earlier.
        EventBus.getDefault().register(this);
        startService(new Intent(this, UpdateService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the bar's bitmaps; UiTest checks that its background bitmap is recycled after
        // destroy.
        mProgressBar.destroy();
    }

    /**
     * Restarts UpdateService with the chosen action and the isShowUpdateActity extra set to true,
     * as UiTest checks.
     */
    private void startUpdate(String action) {
        Intent intent = new Intent(this, UpdateService.class);
        intent.setAction(action);
        intent.putExtra("isShowUpdateActity", true);
        startService(intent);
    }

    /**
     * The dialog is not cancelable, so it closes only through its button, which always restarts
     * the service with the given action.
     */
    private void showDialog(int message, int button, final String action) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpdate(action);
                    }
                })
                .show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleEvent(UpdateTipEvent event) {
        // Removing the sticky copy stops the tip dialog from appearing again when a new
        // MainActivity registers.
        EventBus.getDefault().removeStickyEvent(event);
        showDialog(R.string.update_tip, R.string.update_confirm, UpdateService.ACTION_DOWNLOAD_ZIP);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(UpdateRetryEvent event) {
        showDialog(R.string.update_retry_tip, R.string.update_retry, event.action);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(UpdateProgressEvent event) {
        // Skips a zero or unknown total, which would divide by zero. The product is computed as a
        // long so large sizes do not overflow, and min caps the result at 100 because update
        // rejects larger values; for example, 50 of 200 gives 25.
        if (event.total > 0) {
            mProgressBar.update((int) Math.min(100, event.downloaded * 100L / event.total));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(ShowFalseProgressEvent event) {
        // Fills the bar whatever percentage was last reported.
        mProgressBar.update(100);
    }
}
