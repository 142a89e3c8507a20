/*
 * Feeds MyFirebaseMessagingService hand-built RemoteMessages and checks what it posts under id
 * 6521 through the shadow NotificationManager. A message with a notification part leads to a
 * posted notification whose tap opens MainActivity, while a data-only message posts nothing.
 * onNewToken is checked only through its log line.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Builds the message from a raw Bundle. The gcm.n. keys supply the notification part with
     * title "Hello" and body "A new version"; without them the message carries data only.
     */
    static RemoteMessage message(boolean withNotification) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("offer", "new");
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Hello");
            bundle.putString("gcm.n.body", "A new version");
        }
        return new RemoteMessage(bundle);
    }

    static Notification posted() {
        // Returns null when nothing was posted under 6521.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6521);
    }

    @Test
    public void messageWithDataAndNotificationPostsItToStayAndNewTokenIsHandled() {
        ServiceController<MyFirebaseMessagingService> controller = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        MyFirebaseMessagingService service = controller.get();
        service.onMessageReceived(message(true));
        // Reading the notification after destroy shows that it outlives the service.
        controller.destroy();
        Notification notification = posted();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new version", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // onNewToken is called on the destroyed instance, and the test only looks for "Refreshed
        // token" under the MyFirebaseMsgService log tag.
        service.onNewToken("token");
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream().anyMatch(log -> log.msg.equals("Refreshed token")));
    }

    @Test
    public void dataWithoutNotificationShowsNothing() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message(false));
        assertNull(posted());
    }
}
