/*
 * Starts NotifiService with a chosen priority and a current app, b.app, whose saved boolean says
 * whether it rotates. It then inspects the foreground notification: channel, priority, small icon,
 * and the texts of its RemoteViews inflated afresh. The toggle test runs the service's
 * togglePendingIntent through NotifiSwitchService and calls onStartCommand again to see the
 * rebuilt notification. The last test shows a rebuild on a night-mode change but not on an
 * unchanged configuration.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.app;
import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifiServiceTest {

    static NotifiService start(int priority, boolean currentAppRotates) {
        // Writes priority, current_package_name and that package's boolean before creating the
        // service, so the first notification is built from them.
        prefs().edit().putInt("priority", priority).putString("current_package_name", "b.app").putBoolean("b.app", currentAppRotates).commit();
        return Robolectric.buildService(NotifiService.class).create().startCommand(0, 1).get();
    }

    static Notification shown(NotifiService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    static String text(Notification notification, int id) {
        // apply inflates a new view tree on each call, so the text reflects the notification
        // passed in.
        return ((TextView) notification.contentView.apply(app(), null).findViewById(id)).getText().toString();
    }

    static int importance(String channelId) {
        // getNotificationChannel gives null for a channel never created, so this then fails with a
        // NullPointerException.
        return ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId).getImportance();
    }

    @Test
    public void notificationShowsTheCurrentAppsStateAndItsToggleFlipsIt() {
        // Installing b.app gives it an icon, which fills current_app_icon.
        Host.install("b.app", "B", null);
        NotifiService service = start(5, true);
        Notification notification = shown(service);
        assertEquals("my_channel_id_01", notification.getChannelId());
        // Priority 5 maps to my_channel_id_01 with notification priority 2. While b.app rotates,
        // the icon is status_icon2 and the label is "On" coloured #3790d8.
        assertEquals(2, notification.priority);
        assertEquals(R.drawable.status_icon2, notification.getSmallIcon().getResId());
        View view = notification.contentView.apply(app(), null);
        assertEquals(Color.parseColor("#3790d8"), ((TextView) view.findViewById(R.id.text0)).getCurrentTextColor());
        assertEquals("On", text(notification, R.id.text0));
        assertNotNull(((ImageView) view.findViewById(R.id.current_app_icon)).getDrawable());
        assertEquals("Turn off", text(notification, R.id.button_text1));

        // The saved toggle intent, run in NotifiSwitchService, sets b.app false, writes rotation
        // 0, starts NotifiService again and stops itself.
        Intent toggle = shadowOf(service.togglePendingIntent).getSavedIntent();
        NotifiSwitchService switchService = Robolectric.buildService(NotifiSwitchService.class, toggle).create().startCommand(0, 1).get();
        assertFalse(prefs().getBoolean("b.app", true));
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertTrue(Host.started().contains("NotifiService"));
        assertTrue(shadowOf(switchService).isStoppedBySelf());

        // onStartCommand with a null intent and start id 2 rebuilds from the new preference. The
        // result is status_icon3, "Off", "Turn on", and a toggle intent carrying enabled true.
        service.onStartCommand(null, 0, 2);
        notification = shown(service);
        assertEquals(R.drawable.status_icon3, notification.getSmallIcon().getResId());
        assertEquals("Off", text(notification, R.id.text0));
        assertEquals("Turn on", text(notification, R.id.button_text1));
        assertTrue(shadowOf(service.togglePendingIntent).getSavedIntent().getBooleanExtra("enabled", false));
    }

    @Test
    public void priorityPicksTheChannelAndTheNotificationPriority() {
        // Priority 1 uses my_channel_id_02 at IMPORTANCE_MIN with notification priority -2.
        // Priority 2 uses my_channel_id_01 at IMPORTANCE_LOW with -1.
        Notification notification = shown(start(1, false));
        assertEquals("my_channel_id_02", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN, importance("my_channel_id_02"));
        assertEquals(-2, notification.priority);

        notification = shown(start(2, false));
        assertEquals("my_channel_id_01", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, importance("my_channel_id_01"));
        assertEquals(-1, notification.priority);
    }

    @Test
    public void nightModeChangeRebuildsTheNotification() {
        NotifiService service = start(5, true);
        // Passing the unchanged configuration, before and after b.app turns false, leaves the "On"
        // notification in place.
        service.onConfigurationChanged(app().getResources().getConfiguration());
        prefs().edit().putBoolean("b.app", false).commit();
        service.onConfigurationChanged(app().getResources().getConfiguration());
        assertEquals("On", text(shown(service), R.id.text0));

        // Adding the night qualifier changes the configuration, so the rebuild picks up the stored
        // false and shows "Off".
        RuntimeEnvironment.setQualifiers("+night");
        Configuration night = app().getResources().getConfiguration();
        service.onConfigurationChanged(night);
        assertEquals("Off", text(shown(service), R.id.text0));
    }
}
