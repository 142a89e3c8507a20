/*
 * Static helpers shared by the Robolectric tests. They give access to the application and its
 * "app" preferences file, set app-op and battery-exemption grants, install fake packages, and read
 * the shadow application's started and stopped service intents. idleUntil and tick alternate real
 * sleeps, which give other threads time to run, with runs of the main looper. Tests wait on a
 * condition except where they check that nothing happens. started() clears its record and
 * stopped() drains a queue, so both report only what happened since their previous call.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's preferences, grants, installed apps and the host's records. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Tests see the values the app writes only if this file name matches the one the app
        // opens.
        return app().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Sets each app op for this package and uid to MODE_ALLOWED or MODE_ERRORED, along with the
     * shadow PowerManager's battery-optimization exemption. Tests call it again mid-test to add
     * grants one after another.
     */
    static void grant(boolean writeSettings, boolean usageAccess, boolean batteryExempt) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        String pkg = app().getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg,
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg,
                usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, batteryExempt);
    }

    /** Installs an app; with a category, its activity answers that category's MAIN intent. */
    static void install(String packageName, String label, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        // An 8x8 bitmap icon gives icon lookups for the package a real drawable.
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        if (category != null) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            // The activity name is the package plus ".Main", for example b.app.Main.
            resolveInfo.activityInfo.name = packageName + ".Main";
            resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
            resolveInfo.nonLocalizedLabel = label;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), resolveInfo);
        }
    }

    /** Simple names of the services started since the last call. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            // The greedy regex removes everything through the last dot, so
            // jp.gartenia.android.autorotatecontrolfree.DetectService becomes DetectService.
            names.add(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        // Clearing here makes the next call report only later starts.
        shadowOf(app()).clearStartedServices();
        return names;
    }

    /** Simple names of the services stopped since the last call. */
    static List<String> stopped() {
        List<String> names = new ArrayList<>();
        // getNextStoppedService removes each intent it returns, so the loop drains the queue in
        // stop order and the next call starts from empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            names.add(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    /** Forgets the services started and stopped so far. */
    static void clear() {
        // The results are discarded; the calls are made only to empty both records.
        started();
        stopped();
    }

    /** Runs the main looper until the condition holds: AsyncTask and Timer work ends off it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before any waiting, so one that already holds returns at once.
        // Otherwise it allows 300 rounds of a 10 ms sleep plus a main-looper idle, roughly three
        // seconds, before failing with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the Timer loops tick a few times. */
    static void tick() throws InterruptedException {
        // Takes no condition. Three 100 ms sleeps with idles give timers time to fire, for tests
        // that then assert that nothing changed.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
