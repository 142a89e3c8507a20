package jp.gartenia.android.autorotatecontrolfree;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.provider.Settings;

public class Utils {

    /**
     * The package that was last brought to the foreground in the past ten seconds, or last when
     * no app came to the foreground in that time.
     */
    public static String getForegroundPackage(Context context, String last) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 10000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = last;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }

    public static void enableAutoRotate(Context context) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    public static void disableAutoRotate(Context context) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * This free build has no purchase.
     */
    public static boolean isPurchased() {
        return false;
    }
}
