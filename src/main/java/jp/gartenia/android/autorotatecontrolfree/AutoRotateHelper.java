/*
 * Answers questions about the build and the device for the main screen: fixed values for the free
 * build, version-gated permission checks, a running-service lookup and the screen size. The
 * write-settings and battery checks return true below API 23, where the permission or setting does
 * not exist yet, so callers only need to act on false. HelpDialogFragment ties these checks to the
 * system: it maps a "which" key to a message and a settings or store intent. On the button tap it
 * may first start PermissionAutobackService with extras that name what to watch.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Build facts, permission checks and the help dialogs that the main screen uses.
 */
public class AutoRotateHelper {

    /**
     * This is the free build: it always shows the trial layout and enforces the trial period.
     */
    public static boolean isPro() {
        return false;
    }

    public static String getProPackageName() {
        return "example.samplepublisher.autorotate.pro";
    }

    public static String getMarketPackageName() {
        // Store links lead to the pro package, so the market package is the same name.
        return getProPackageName();
    }

    public static String getPrivacyPolicyUrl() {
        return "https://samplepublisher.example/privacy";
    }

    /**
     * The light status bar flag exists from API 23 on.
     */
    public static boolean isLightStatusBarUnsupported(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isTablet(Context context) {
        // Masks the size class out of screenLayout; large and xlarge both count as a tablet, while
        // normal and small do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        // Below API 23 write-settings is granted at install, so only newer versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * Read as PermissionAutobackService reads it: only MODE_ALLOWED counts as granted.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The SDK check comes first, so isIgnoringBatteryOptimizations, which exists from API 23,
        // is only called where it exists.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Whether this app's service of the given simple class name is running now.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches against the full class name built from this app's package name, so only a
            // service class placed directly in that package can match.
            if (info.service.getClassName().equals(context.getPackageName() + "." + serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the help that the "which" argument picks. The three permission dialogs open the
     * matching system screen; for write settings and usage access PermissionAutobackService then
     * brings the app back once the grant is seen. "dialog_different" offers the pro version's
     * store page. The others only explain.
     */
    public static class HelpDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Both intents are set in onCreateDialog and read in onClick; settingsIntent stays null
         * for keys that have nothing to open.
         */
        public Intent settingsIntent;
        public Intent autobackIntent;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            String which = getArguments().getString("which");
            Uri packageUri = Uri.parse("package:" + context.getPackageName());
            autobackIntent = new Intent(context, PermissionAutobackService.class);
            // These are the defaults for an unrecognised key: the auto-save explanation with no
            // intent, so only the close button shows.
            int message = R.string.dialog_auto_save_setsumei;
            int button = R.string.open_settings;
            if (which.equals("dialog_system")) {
                message = R.string.dialog_system;
                settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
                autobackIntent.putExtra("system", true);
            } else if (which.equals("dialog_usage_setsumei")) {
                message = R.string.dialog_usage_setsumei;
                settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                autobackIntent.putExtra("usage", true);
                autobackIntent.putExtra("save", true);
            } else if (which.equals("dialog_battery_optimize")) {
                message = R.string.dialog_battery_optimize;
                settingsIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri);
            } else if (which.equals("dialog_different")) {
                message = R.string.dialog_different;
                button = R.string.pro;
                settingsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getProPackageName()));
            } else if (which.equals("dialog_update")) {
                message = R.string.dialog_update;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.close, null);
            // Without an intent there is no positive button, so onClick only ever runs with
            // settingsIntent set.
            if (settingsIntent != null) {
                builder.setPositiveButton(button, this);
            }
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // getExtras() is null when nothing was put, so only the write-settings and
            // usage-access dialogs start the service, and they start it before the settings screen
            // opens.
            if (autobackIntent.getExtras() != null) {
                getActivity().startService(autobackIntent);
            }
            try {
                // Caught so that a device without the target screen or store does not crash on the
                // tap.
                startActivity(settingsIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
