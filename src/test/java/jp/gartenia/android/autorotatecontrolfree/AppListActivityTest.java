/*
 * Robolectric tests of the app list screen. Each test installs a home app and four launcher apps
 * through Host, seeds the preferences and loads the activity. It then checks the list order, the
 * checked marks and the stored choices.
 */
package jp.gartenia.android.autorotatecontrolfree;

import static jp.gartenia.android.autorotatecontrolfree.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    @Before
    public void installApps() {
        Host.install("home.app", "Home", Intent.CATEGORY_HOME);
        for (String name : new String[] {"a", "b", "c", "d"}) {
            Host.install(name + ".app", name.toUpperCase(), Intent.CATEGORY_LAUNCHER);
        }
    }

    static AppListActivity load() throws InterruptedException {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The adapter is set only once the list is built, so the test waits for it before reading
        // apps.
        Host.idleUntil(() -> activity.listView.getAdapter() != null);
        return activity;
    }

    static List<String> listed(AppListActivity activity) {
        List<String> packages = new ArrayList<>();
        for (AppInfo app : activity.apps) {
            packages.add(app.packageName + (app.checked ? "+" : ""));
        }
        return packages;
    }

    @Test
    public void listsCheckedAppsFirstAndTapStoresTheChoice() throws Exception {
        prefs().edit().putBoolean("home.app", true).putBoolean("c.app", true).putBoolean("a.app", false).putInt("selected_app", 9).commit();
        AppListActivity activity = load();
        // Checked apps come first with home on top; only five entries are compared because the
        // device may list more. selected_app is recomputed from 9 to the checked count, 2. b.app,
        // which had no entry, is stored as false.
        assertEquals(Arrays.asList("home.app+", "c.app+", "a.app", "b.app", "d.app"), listed(activity).subList(0, 5));
        assertEquals(2, prefs().getInt("selected_app", 0));
        assertTrue(prefs().contains("b.app") && !prefs().getBoolean("b.app", true));
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // Position 2 is a.app; tapping set makes it true and raises the count to 3.
        View row = activity.listView.getAdapter().getView(2, null, activity.listView);
        assertFalse(((CheckBox) row.findViewById(R.id.image_mute)).isChecked());
        row.findViewById(R.id.set).performClick();
        assertTrue(prefs().getBoolean("a.app", false));
        assertEquals(3, prefs().getInt("selected_app", 0));
        assertTrue(activity.apps.get(2).checked);
        // Rebinds the same row view to position 1, c.app, so the click acts on the new position:
        // c.app turns false and the count drops to 2.
        row = activity.listView.getAdapter().getView(1, row, activity.listView);
        row.findViewById(R.id.set).performClick();
        assertFalse(prefs().getBoolean("c.app", true));
        assertEquals(2, prefs().getInt("selected_app", 0));

        activity.backImage.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncheckedHomeAppStaysAtTheTopOfTheUncheckedOnes() throws Exception {
        prefs().edit().putBoolean("home.app", false).putBoolean("d.app", true).putBoolean("b.app", true).commit();
        AppListActivity activity = load();
        // The unchecked home app still leads the unchecked group, ahead of a.app and c.app; the
        // checked b.app and d.app come before it.
        assertEquals(Arrays.asList("b.app+", "d.app+", "home.app", "a.app", "c.app"), listed(activity).subList(0, 5));
        assertEquals(2, prefs().getInt("selected_app", 0));
    }
}
