package model;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: an app and whether auto-rotate is chosen for it.
 */
public class AppInfo {
    public Drawable icon;
    public String label;
    public boolean checked;
    public String packageName;

    public AppInfo(Drawable icon, String label, boolean checked, String packageName) {
        this.icon = icon;
        this.label = label;
        this.checked = checked;
        this.packageName = packageName;
    }

    public void toggle() {
        checked = !checked;
    }
}
