/*
 * Drives PermissionAutobackService under Robolectric with boolean extras on its start intent, and
 * checks through Host's permission and looper helpers when it reopens MainActivity, writes prefs
 * and stops itself. Each test builds the service through start, which keeps its controller in the
 * shared field that the @After method destroys. The tests expect the service to wait on "system"
 * before "overlay" and on "overlay" before "usage". Only the usage path with "save" writes prefs
 * and stops the service.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.app;
import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionAutobackServiceTest {
    ServiceController<PermissionAutobackService> controller;

    @After
    public void stop() {
        // Without a prior start this field is null and the call throws NullPointerException, so
        // every test must build a service.
        controller.destroy();
    }

    /**
     * Each name becomes an extra set to true, so names that are left out are simply absent from
     * the intent.
     */
    PermissionAutobackService start(String... extras) {
        Intent intent = new Intent(app(), PermissionAutobackService.class);
        for (String extra : extras) {
            intent.putExtra(extra, true);
        }
        // startCommand runs onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(PermissionAutobackService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    static Intent reopened() {
        // This pops the next started activity, or returns null when none is queued, so each call
        // consumes one intent.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void usageGrantWithSaveStoresFlagsReopensMainAndStops() throws Exception {
        Host.grant(false, true, false);
        PermissionAutobackService service = start("usage", "save");
        // The result is not ready at once, so the test polls until the service has stopped itself
        // before checking prefs.
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(prefs().getBoolean("app_betsu", false) && prefs().getBoolean("syokai_permission_ok_zumi", false));
        Intent main = reopened();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must equal exactly FLAG_ACTIVITY_NEW_TASK, which Android requires for an
        // activity start from a service; any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
    }

    @Test
    public void systemWinsOverOverlayWhichWinsOverUsage() throws Exception {
        Host.grant(false, true, false);
        ShadowSettings.setCanDrawOverlays(true);
        PermissionAutobackService service = start("system", "overlay", "usage", "save");
        // With the first grant argument still false, one tick must reopen nothing, even though
        // overlay and usage are already satisfied.
        Host.tick();
        assertNull(reopened());
        // Flipping only the first argument releases the wait, yet the service neither stops nor
        // stores app_betsu.
        Host.grant(true, true, false);
        Host.idleUntil(() -> reopened() != null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs().contains("app_betsu"));
        controller.destroy();

        ShadowSettings.setCanDrawOverlays(false);
        service = start("overlay", "usage", "save");
        Host.tick();
        assertNull(reopened());
        ShadowSettings.setCanDrawOverlays(true);
        Host.idleUntil(() -> reopened() != null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs().contains("app_betsu"));
    }

    @Test
    public void aSecondStartReplacesTheRunningLoop() throws Exception {
        Host.grant(false, true, false);
        start("system");
        // A second start with id 2 arrives before any grant, and after the grant only one reopen
        // is expected.
        controller.startCommand(0, 2);
        Host.tick();
        Host.grant(true, true, false);
        Host.idleUntil(() -> reopened() != null);
        // The sleep and the tick give a leftover first loop time to fire, so a second reopened
        // intent would show that it survived.
        Thread.sleep(800);
        Host.tick();
        assertNull(reopened());
    }
}
