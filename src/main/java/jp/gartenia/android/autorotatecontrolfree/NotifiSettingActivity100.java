/*
 * Opens the system notification settings for DetectService's channel, then closes itself at once,
 * so it has no screen of its own. DetectService's notification opens it on tap.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotifiSettingActivity100 extends Activity{
    /**
     * A null channelId opens the app-wide notification page instead of a single channel. Android
     * 8.0 and 9 and later build the same intent, except that 9 and later add
     * FLAG_ACTIVITY_NEW_TASK. Below 8.0 the intent stays empty, and an exception from starting it
     * is caught in onCreate.
     */
    public void openChannelSettings(String channelId, Context context) {

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            openChannelSettings("my_channel_id_0111111", NotifiSettingActivity100.this);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // finish runs even when opening the settings fails.
        finish();
    }
}
