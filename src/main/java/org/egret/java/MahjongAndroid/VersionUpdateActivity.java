/*
 * Shows the installed and newest version strings taken from the launching intent, and opens the
 * download address with ACTION_VIEW when the button is pressed.
 */
package org.egret.java.MahjongAndroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * apk更新页面：显示当前版本和最新版本，按钮打开下载地址
 */
public class VersionUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_update);

        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.current_version, intent.getStringExtra("version")));
        ((TextView) findViewById(R.id.tv_new_version)).setText(getString(R.string.new_version, intent.getStringExtra("newVersion")));
        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from the intent only at click time and handed to whatever
                // app handles viewing it, such as a browser; this page downloads nothing itself.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("downUrl"))));
            }
        });
    }
}
