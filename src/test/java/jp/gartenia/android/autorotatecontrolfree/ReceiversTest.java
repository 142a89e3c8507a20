/*
 * Sends boot and package-replaced broadcasts to the app's receivers and checks through
 * Host.started which of DetectService and NotifiService start, and in what order. The "dousatyuu"
 * and "notification" prefs decide the outcome. With the defaults both services start, with
 * notification false only DetectService starts, and with dousatyuu false neither starts, even when
 * notification is true.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.app;
import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    static List<String> restartedBy(String action) {
        // The broadcast is delivered on the main looper, which must be idled before Host.started
        // can see the services the receivers launched.
        app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return Host.started();
    }

    @Test
    public void bootAndUpdateRestartBothServices() {
        // The back-to-back equal lists show that each call reports only the starts since the
        // previous call.
        assertEquals(Arrays.asList("DetectService", "NotifiService"), restartedBy(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("DetectService", "NotifiService"), restartedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
    }

    @Test
    public void restartFollowsDetectionAndNotificationPrefs() {
        prefs().edit().putBoolean("notification", false).commit();
        assertEquals(Arrays.asList("DetectService"), restartedBy(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("DetectService"), restartedBy(Intent.ACTION_MY_PACKAGE_REPLACED));

        prefs().edit().putBoolean("dousatyuu", false).putBoolean("notification", true).commit();
        assertEquals(Collections.emptyList(), restartedBy(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Collections.emptyList(), restartedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
    }

    @Test
    public void updateReceiverIgnoresOtherActions() {
        // Calling onReceive directly with the boot action bypasses broadcast routing, so an empty
        // list shows the receiver itself filters on the action.
        new UpdateBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Collections.emptyList(), Host.started());
    }
}
