/*
 * Exercises MainActivity under Robolectric. It covers first-start preference seeding, the power,
 * notification and priority controls, and the order of setup help dialogs as grants are added. It
 * also covers the drawer's actions, the timing rules of the rate and promo dialogs, and the
 * expired-trial path. Host.grant and Host.install prepare permissions and packages before start(),
 * and resume() makes the activity run its resume checks again after the test changes grants or
 * timestamps. Help dialogs are identified by the "which" argument of activity.dialogFragment,
 * while rate, promo and pro dialogs are found as the fragment tagged "dialog".
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.app;
import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.rating.RateDialogs;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    static final long HOUR = 60 * 60 * 1000;

    static ActivityController<MainActivity> start() {
        // setup() runs create, start, post-create and resume, and makes the activity visible. The
        // extra idle runs work posted during that, such as committed fragment transactions.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void resume(ActivityController<MainActivity> controller) {
        // Pausing first makes resume() valid on an already resumed activity and runs onResume
        // again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shownDialog(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Requires a help dialog to exist, because dialogFragment is dereferenced with no null check.
     */
    static String help(MainActivity activity) {
        return activity.dialogFragment.getArguments().getString("which");
    }

    /**
     * Expects an AndroidX DialogFragment whose dialog is an appcompat AlertDialog. The idle
     * afterwards runs work the click posted.
     */
    static void clickPositive(Fragment fragment) {
        ((AlertDialog) ((androidx.fragment.app.DialogFragment) fragment).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes the intent it returns, so successive calls walk the launches in order and
     * return null when none remain.
     */
    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void mainScreenSeedsPrefsAndShowsTrialLayoutCountAndState() throws Exception {
        Host.grant(true, true, true);
        Host.install("b.app", "B", Intent.CATEGORY_LAUNCHER);
        prefs().edit().putBoolean("b.app", true).commit();
        MainActivity activity = start().get();

        // On the first start the activity writes priority 5, sets both flags true and stores both
        // timestamps.
        assertEquals(5, prefs().getInt("priority", 0));
        assertTrue(prefs().getBoolean("dousatyuu", false) && prefs().getBoolean("notification", false));
        assertTrue(prefs().getLong("reviewtime2", 0) > 0 && prefs().getLong("rate_time", 0) > 0);
        assertNotNull(activity.getSupportActionBar().getCustomView());
        assertEquals(7, activity.navigationView.getMenu().size());
        assertEquals("On", activity.notificationText.getText().toString());
        assertEquals(activity.getColor(R.color.textColor3), activity.notificationText.getCurrentTextColor());
        // priorityText is static on MainActivity; priority 5 displays as "Maximum".
        assertEquals("Maximum", MainActivity.priorityText.getText().toString());
        // The selected-app label is filled in later, so the test waits for it. The one installed
        // launcher app with a true preference gives a count of 1.
        Host.idleUntil(() -> activity.selectedAppText.getText().toString().equals("1 apps selected"));
        assertEquals(1, prefs().getInt("selected_app", 0));

        activity.proButton.performClick();
        assertEquals("market://details?id=" + AutoRotateHelper.getProPackageName(), nextActivity().getDataString());
    }

    @Test
    public void powerSwitchTurnsDetectionOffAndOn() {
        Host.grant(true, true, true);
        MainActivity activity = start().get();
        assertTrue(MainActivity.powerSwitch.isChecked());
        // Clearing drops the starts made during startup, so the lists below hold only the switch's
        // effects.
        Host.clear();

        // Turning the switch off clears dousatyuu and stops DetectService, then NotifiService.
        MainActivity.powerSwitch.performClick();
        assertFalse(prefs().getBoolean("dousatyuu", true));
        assertEquals(Arrays.asList("DetectService", "NotifiService"), Host.stopped());

        // With notification false, turning the switch back on starts DetectService alone.
        prefs().edit().putBoolean("notification", false).commit();
        MainActivity.powerSwitch.performClick();
        assertTrue(prefs().getBoolean("dousatyuu", false));
        assertEquals(Arrays.asList("DetectService"), Host.started());
    }

    @Test
    public void notificationRowTogglesTheNotification() {
        Host.grant(true, true, true);
        MainActivity activity = start().get();
        Host.clear();

        // Each row click flips notification, stops or starts NotifiService to match, and updates
        // the switch, the label and the label colour. The colour is textColor2 for off and
        // textColor3 for on, as seen at start.
        activity.notificationLayout.performClick();
        assertFalse(prefs().getBoolean("notification", true));
        assertEquals(Arrays.asList("NotifiService"), Host.stopped());
        assertFalse(activity.notificationSwitch.isChecked());
        assertEquals("Off", activity.notificationText.getText().toString());
        assertEquals(activity.getColor(R.color.textColor2), activity.notificationText.getCurrentTextColor());

        activity.notificationLayout.performClick();
        assertTrue(prefs().getBoolean("notification", false));
        assertEquals(Arrays.asList("NotifiService"), Host.started());
        assertTrue(activity.notificationSwitch.isChecked());
    }

    @Test
    public void priorityDialogStoresPriorityAndRestartsTheNotificationOnlyWhenItShows() {
        Host.grant(true, true, true);
        MainActivity activity = start().get();
        Host.clear();

        // The priority dialog is the static MainActivity.dialog. Picking select1 stores 1, shows
        // "Minimum", restarts NotifiService with one stop and one start, and dismisses the dialog.
        activity.priorityLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.dialog.isShowing());
        MainActivity.dialog.findViewById(R.id.select1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("priority", 0));
        assertEquals("Minimum", MainActivity.priorityText.getText().toString());
        assertEquals(Arrays.asList("NotifiService"), Host.stopped());
        assertEquals(Arrays.asList("NotifiService"), Host.started());
        assertFalse(MainActivity.dialog.isShowing());

        // With notification false, the dialog reopens with the stored priority's radio button
        // checked. Picking select4 stores 4 and shows "High" without touching NotifiService.
        prefs().edit().putBoolean("notification", false).commit();
        activity.priorityLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.RadioButton) MainActivity.dialog.findViewById(R.id.select1_img)).isChecked());
        MainActivity.dialog.findViewById(R.id.select4).performClick();
        assertEquals(4, prefs().getInt("priority", 0));
        assertEquals("High", MainActivity.priorityText.getText().toString());
        assertTrue(Host.stopped().isEmpty() && Host.started().isEmpty());
    }

    @Test
    public void oneSetupDialogPerResumeInOrderAndTheirButtonsOpenSystemScreens() {
        // With nothing granted, one setup dialog appears per resume, in this order: write
        // settings, usage access, battery optimization, then dialog_different. Each appears once
        // the previous grant is in place.
        Host.grant(false, false, false);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertEquals("dialog_system", help(activity));
        // No service is started on this first start.
        assertTrue(Host.started().isEmpty());
        clickPositive(activity.dialogFragment);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextActivity().getAction());
        // The positive button also starts PermissionAutobackService with system true; once the
        // grant exists, the next resume stops it.
        Intent autoback = shadowOf(app()).getNextStartedService();
        assertEquals(PermissionAutobackService.class.getName(), autoback.getComponent().getClassName());
        assertTrue(autoback.getBooleanExtra("system", false));

        Host.grant(true, false, false);
        resume(controller);
        assertTrue(Host.stopped().contains("PermissionAutobackService"));
        assertEquals("dialog_usage_setsumei", help(activity));
        clickPositive(activity.dialogFragment);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity().getAction());
        autoback = shadowOf(app()).getNextStartedService();
        // The usage-access step passes both usage and save as true.
        assertTrue(autoback.getBooleanExtra("usage", false) && autoback.getBooleanExtra("save", false));

        Host.grant(true, true, false);
        resume(controller);
        assertEquals("dialog_battery_optimize", help(activity));
        clickPositive(activity.dialogFragment);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().getAction());
        // The battery step opens the exemption request without starting a helper service.
        assertTrue(Host.started().isEmpty());

        Host.grant(true, true, true);
        resume(controller);
        assertEquals("dialog_different", help(activity));
        // Once all three grants exist, resuming starts DetectService and shows dialog_different.
        assertTrue(Host.started().contains("DetectService"));
        AutoRotateHelper.HelpDialogFragment different = activity.dialogFragment;
        // Another resume keeps the same fragment instance rather than replacing it.
        resume(controller);
        assertSame(different, activity.dialogFragment);

        activity.autoSaveLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dialog_auto_save_setsumei", help(activity));
        assertTrue(activity.dialogFragment.getDialog().isShowing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndDialogs() {
        Host.grant(true, true, true);
        MainActivity activity = start().get();
        String privacy = AutoRotateHelper.getPrivacyPolicyUrl();
        // Registers a handler activity for ACTION_VIEW on the privacy policy URL, so the privacy
        // item's intent resolves in the shadow package manager.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser.app";
        browser.activityInfo.name = "browser.app.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy)), browser);

        List<Integer> items = Arrays.asList(R.id.action_different, R.id.action_share, R.id.action_apps, R.id.action_mail,
                R.id.action_review, R.id.action_update, R.id.privacy);
        // Each item is triggered through the menu and the looper is idled before its result is
        // checked. Launched intents are read in order with nextActivity.
        for (int id : items) {
            activity.navigationView.getMenu().performIdentifierAction(id, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // action_different and action_update show help dialogs, action_review shows
            // RateDialogs.FeedbackDialog, and the other items launch intents.
            if (id == R.id.action_different || id == R.id.action_update) {
                assertEquals(id == R.id.action_different ? "dialog_different" : "dialog_update", help(activity));
            } else if (id == R.id.action_review) {
                assertTrue(shownDialog(activity) instanceof RateDialogs.FeedbackDialog);
            } else {
                Intent intent = nextActivity();
                if (id == R.id.action_share) {
                    // Share launches a wrapper whose EXTRA_INTENT carries text ending in the
                    // details id of this app's package.
                    assertTrue(intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                            .endsWith("details?id=" + app().getPackageName()));
                } else if (id == R.id.action_apps) {
                    // The apps item opens a store search by publisher.
                    assertEquals("market://search?q=pub:Sample Publisher", intent.getDataString());
                } else if (id == R.id.action_mail) {
                    // Mail launches a wrapper around a message/rfc822 intent with one recipient.
                    // Its body starts with the device model line followed by the API line and
                    // includes the app version line.
                    Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    assertEquals("message/rfc822", mail.getType());
                    assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
                    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device: " + Build.MODEL + "\nAPI: "));
                    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0\n"));
                } else {
                    // The remaining item, privacy, views the privacy policy URL.
                    assertEquals(privacy, intent.getDataString());
                }
            }
        }
    }

    @Test
    public void rateDialogNeedsSixHoursFewerThanTwoPromptsAndNoRating() {
        Host.grant(true, true, true);
        Host.install(RateDialogs.MAIN_APP_PACKAGE, "Related", null);
        // With rate_time 5 hours old no dialog appears, but at 7 hours the rate dialog shows, so
        // the threshold lies between the two.
        prefs().edit().putBoolean("different_syokai_hyoujizumi", true).putLong("rate_time", System.currentTimeMillis() - 5 * HOUR).commit();
        ActivityController<MainActivity> controller = start();
        assertNull(shownDialog(controller.get()));

        prefs().edit().putLong("rate_time", System.currentTimeMillis() - 7 * HOUR).commit();
        resume(controller);
        assertTrue(shownDialog(controller.get()) instanceof RateDialogs.RateDialog);
        // Showing the dialog counts one request in rate_request_count.
        assertEquals(1, prefs().getInt("rate_request_count", 0));
        // The positive button sets rate_zumi and opens this app's store details page.
        clickPositive(shownDialog(controller.get()));
        assertTrue(prefs().getBoolean("rate_zumi", false));
        assertEquals("market://details?id=" + app().getPackageName(), nextActivity().getDataString());

        // A count of 2 blocks the dialog even with rate_time 0, and rate_zumi true blocks it even
        // with a count of 0.
        prefs().edit().putBoolean("rate_zumi", false).putInt("rate_request_count", 2).putLong("rate_time", 0).commit();
        controller = start();
        assertNull(shownDialog(controller.get()));
        prefs().edit().putBoolean("rate_zumi", true).putInt("rate_request_count", 0).commit();
        resume(controller);
        assertNull(shownDialog(controller.get()));
    }

    @Test
    public void promoNeedsTenMinutesNoRelatedAppAndNoRatePrompt() {
        Host.grant(true, true, true);
        // rate_time 0 makes the rate dialog due at once, and an hdm_apps_time 11 minutes old
        // passes the promo's age check.
        prefs().edit().putBoolean("different_syokai_hyoujizumi", true).putLong("rate_time", 0)
                .putLong("hdm_apps_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        ActivityController<MainActivity> controller = start();
        // The rate dialog takes the first resume and hdm_apps_zumi stays false.
        assertTrue(shownDialog(controller.get()) instanceof RateDialogs.RateDialog);
        assertFalse(prefs().getBoolean("hdm_apps_zumi", true));

        // On the next resume the promo shows and sets hdm_apps_zumi. Its positive button opens the
        // store page for RateDialogs.TRIAL_APP_PACKAGE.
        resume(controller);
        assertTrue(shownDialog(controller.get()) instanceof RateDialogs.TrialPromoDialog);
        assertTrue(prefs().getBoolean("hdm_apps_zumi", false));
        clickPositive(shownDialog(controller.get()));
        assertEquals("market://details?id=" + RateDialogs.TRIAL_APP_PACKAGE, nextActivity().getDataString());

        // At 9 minutes the promo does not show, so its threshold lies between 9 and 11 minutes.
        prefs().edit().putBoolean("hdm_apps_zumi", false).putLong("hdm_apps_time", System.currentTimeMillis() - 9 * 60 * 1000).commit();
        controller = start();
        assertFalse(shownDialog(controller.get()) instanceof RateDialogs.TrialPromoDialog);
        // With the age check passed again, the test expects hdm_apps_zumi to stay false once
        // RateDialogs.SMART_APP_PACKAGE is installed.
        prefs().edit().putLong("hdm_apps_time", 0).commit();
        Host.install(RateDialogs.SMART_APP_PACKAGE, "Related", null);
        resume(controller);
        assertFalse(prefs().getBoolean("hdm_apps_zumi", true));
    }

    @Test
    public void expiredTrialStopsDetectionAndOffersProEvenBehindASetupDialog() {
        Host.grant(false, true, true);
        // trial_period is read as milliseconds, and reviewtime2 is placed one second beyond it.
        long trial = Long.parseLong(app().getString(R.string.trial_period));
        prefs().edit().putLong("reviewtime2", System.currentTimeMillis() - trial - 1000).commit();
        MainActivity activity = start().get();
        // Write settings is withheld, so the system help dialog is up at the same time as the pro
        // offer.
        assertEquals("dialog_system", help(activity));
        assertFalse(prefs().getBoolean("dousatyuu", true));
        // Services stop in this order: PermissionAutobackService, DetectService, NotifiService.
        // Detection ends up off and the power switch unchecked.
        assertEquals(Arrays.asList("PermissionAutobackService", "DetectService", "NotifiService"), Host.stopped());
        assertFalse(MainActivity.powerSwitch.isChecked());

        // The pro offer is the fragment tagged "dialog", separate from dialogFragment. Its button
        // opens the pro app's store page and finishes the activity.
        MainActivity.ProDialogFragment pro = (MainActivity.ProDialogFragment) shownDialog(activity);
        pro.button1Ripple.performClick();
        assertEquals("market://details?id=" + AutoRotateHelper.getProPackageName(), nextActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
