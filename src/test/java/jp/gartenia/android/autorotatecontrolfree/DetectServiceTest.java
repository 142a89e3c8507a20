/*
 * Drives DetectService under Robolectric and waits on what its background work leaves behind. Each
 * test plants usage events, writes settings and preferences or sends screen broadcasts, then uses
 * Host.idleUntil until the result shows up in preferences, the rotation setting or the
 * started-service record. Every test except the last calls start(), which stamps reviewtime2 with
 * the current time before creating the service. stop() destroys whatever controller the test left
 * behind. The last test checks that TrialService turns detection off and that its notification
 * leads through TrialService2 to a store details page.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.app;
import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DetectServiceTest {
    /**
     * Set by start() or directly by a test. stop() calls destroy on it after every test, so each
     * test must leave it non-null.
     */
    ServiceController<DetectService> controller;

    @After
    public void stop() {
        controller.destroy();
    }

    /**
     * Records a MOVE_TO_FOREGROUND usage event for the package in the shadow UsageStatsManager,
     * stamped 100 ms in the past rather than at the current instant.
     */
    static void bringToFront(String packageName) {
        UsageStatsManager usageStats = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usageStats).addEvent(packageName, System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Returns -1 when the setting was never written, so an assertion of 0 or 1 shows that a value
     * was actually stored.
     */
    static int rotation() {
        return Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
    }

    /**
     * A current reviewtime2 keeps the service on the detection path. The fourth test overwrites it
     * with 0 after starting and expects TrialService instead. The service is then created and
     * started with flags 0 and start id 1.
     */
    DetectService start() {
        prefs().edit().putLong("reviewtime2", System.currentTimeMillis()).commit();
        controller = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void appChangeAppliesThatAppsSavedRotation() throws Exception {
        prefs().edit().putBoolean("b.app", true).commit();
        DetectService service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotifiSettingActivity100.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        bringToFront("b.app");
        Host.idleUntil(() -> "b.app".equals(prefs().getString("current_package_name", null)));
        // The saved true for b.app becomes ACCELEROMETER_ROTATION 1, and the change also starts
        // NotifiService. Host.started clears its record, so the later check sees only starts made
        // after this one.
        assertEquals(1, rotation());
        assertTrue(Host.started().contains("NotifiService"));

        // With notification false, the next app change still writes the rotation (0 for a.app,
        // which has no saved entry) but starts no NotifiService.
        prefs().edit().putBoolean("notification", false).commit();
        bringToFront("a.app");
        Host.idleUntil(() -> "a.app".equals(prefs().getString("current_package_name", null)));
        assertEquals(0, rotation());
        assertFalse(Host.started().contains("NotifiService"));
    }

    @Test
    public void manualRotationChangeIsSavedForTheCurrentApp() throws Exception {
        start();
        prefs().edit().putString("current_package_name", "c.app").commit();
        // Writing the setting is paired with notifyChange on its URI, which delivers the change to
        // content observers registered for it. With current_package_name at c.app, the value 1
        // ends up stored as c.app true.
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app().getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        Host.idleUntil(() -> prefs().getBoolean("c.app", false));
        assertTrue(Host.started().contains("NotifiService"));
    }

    @Test
    public void screenOffStopsAndScreenOnStartsThePolling() throws Exception {
        DetectService service = start();
        // A non-null timer right after start shows the polling is running.
        assertNotNull(service.timer);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After SCREEN_OFF the timer is dropped. A foreground event then goes unnoticed through
        // about 300 ms of ticks, so current_package_name stays unset until SCREEN_ON restarts the
        // polling.
        Host.idleUntil(() -> service.timer == null);
        bringToFront("b.app");
        Host.tick();
        assertNull(prefs().getString("current_package_name", null));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idleUntil(() -> "b.app".equals(prefs().getString("current_package_name", null)));
    }

    @Test
    public void appChangeAfterTheTrialStartsTrialServiceInstead() throws Exception {
        start();
        // reviewtime2 is zeroed only after start, so creation passes and the next app change meets
        // the zero. Rotation is preset to 0, so the final assertion shows that the saved true for
        // b.app was not applied.
        prefs().edit().putLong("reviewtime2", 0).putBoolean("b.app", true).commit();
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        bringToFront("b.app");
        Host.idleUntil(() -> Host.started().contains("TrialService"));
        // The service sets the hyoujizumi flag and does not store the new package name.
        assertTrue(prefs().getBoolean("trial_timeout_message_hyoujizumi", false));
        assertNull(prefs().getString("current_package_name", null));
        assertEquals(0, rotation());
    }

    @Test
    public void trialServiceStopsDetectionAndItsNotificationOpensTheStore() {
        // dousatyuu is preset true so the assertion shows that TrialService cleared it.
        prefs().edit().putBoolean("dousatyuu", true).commit();
        TrialService trial = Robolectric.buildService(TrialService.class).create().startCommand(0, 1).get();
        assertFalse(prefs().getBoolean("dousatyuu", true));
        // Host.stopped keeps stop order: DetectService comes before NotifiService.
        assertEquals(Arrays.asList("DetectService", "NotifiService"), Host.stopped());
        Notification notification = shadowOf(trial).getLastForegroundNotification();
        assertEquals(app().getString(R.string.te240), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TrialService2.class.getName(), tap.getComponent().getClassName());

        // Starting TrialService2 with the tap intent stops TrialService and opens the store
        // details page for AutoRotateHelper.getMarketPackageName().
        Robolectric.buildService(TrialService2.class, tap).create().startCommand(0, 1);
        assertEquals(Arrays.asList("TrialService"), Host.stopped());
        assertEquals("market://details?id=" + AutoRotateHelper.getMarketPackageName(),
                shadowOf(app()).getNextStartedActivity().getDataString());
        // This test never creates DetectService, so it builds an uncreated controller only so that
        // stop() has one to destroy.
        controller = Robolectric.buildService(DetectService.class);
    }
}
