/*
 * Shows the default home app and every launcher activity in a list where each app can be checked,
 * storing the choice per package name in the "app" shared preferences. onCreate binds the views
 * and starts LoadAppsTask, which builds the AppInfo list in the background, puts checked apps
 * first and places the adapter in a static field. onPostExecute then saves the checked count under
 * "selected_app", hides the progress views and attaches that adapter. Each row click flips the
 * package's boolean, moves the stored count up or down by one and redraws the list.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.AppInfo;

public class AppListActivity extends BaseActivity  {

    /**
     * Set in onCreate before the task starts, so the task and getPrefs can rely on it being
     * non-null.
     */
    public SharedPreferences prefs = null;
    public List<AppInfo> apps = null;

    public List<ResolveInfo> resolveInfos;
    public PackageManager packageManager;
    public ListView listView = null;
    public Drawable icon = null;
    public ImageView backImage;
    public ProgressBarCircularIndeterminate progressBar = null;
    public TextView statusText;
	public ApplicationInfo homeInfo;
	public int selectedCount = 0;
	
    /**
     * Used by LoadAppsTask to reach the activity's preferences.
     */
    public static SharedPreferences getPrefs(AppListActivity appListActivity) {
		return appListActivity.prefs;
	}

	/**
     * リスト用アダプター
     */

    public static AppAdapter adapter;

    /**
     * Static, so it holds whichever adapter the latest LoadAppsTask created; row clicks call
     * notifyDataSetChanged on it.
     */
    public static AppAdapter getAdapter() {
        return adapter;
    }

    public static AppAdapter setAdapter(AppAdapter appAdapter) {
        adapter = appAdapter;
        return appAdapter;
    }

    /*================================================================
						リスト用アダプタのクラス
	================================================================*/
    
    /**
     * リスト用アダプター
     */

    public class AppAdapter extends ArrayAdapter<AppInfo> {

        /**
         * Backed by the activity's apps list, so toggling an item in that list changes what this
         * adapter draws.
         */
        public Context context;
        public SharedPreferences prefs = null;
        public LayoutInflater inflater = null;

        /**
         * コンストラクタ
         * @param context context
         * @param apps AppInfoのリスト
         */

        public AppAdapter(Context context, List<AppInfo> apps) {
            super(context, 0, apps);
            this.context = context;
            // Opens the same "app" preference file as the activity, so row clicks and the loader
            // read and write the same package keys.
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
		public static SharedPreferences getPrefs(AppAdapter appAdapter) {
			return appAdapter.prefs;
		}

        /**
         * ViewHolder
         * Viewを保持しておくためのホルダー
         */

        public ViewHolder holder;

        /**
         * Inflates a row only when there is no view to recycle; a recycled row reuses the
         * ViewHolder stored in its tag. Any exception while binding is swallowed and the view is
         * returned as it is.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.custom_layout2, parent, false);

                    holder = new ViewHolder();
                    holder.container = convertView.findViewById(R.id.set);
                    holder.icon = convertView.findViewById(R.id.image);
                    holder.label = convertView.findViewById(R.id.text10);
                    holder.checkBox = convertView.findViewById(R.id.image_mute);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final AppInfo app = getItem(position);

                holder.icon.setImageDrawable(app.icon);
                holder.label.setText(app.label);
                // Both branches are needed because a recycled row still shows the previous item's
                // checkbox state.
                if (!app.checked){
                	holder.checkBox.setChecked(false);
                }else{
                	holder.checkBox.setChecked(true);
                }

                // Set on every bind so the listener uses this row's current position and AppInfo,
                // not those of the item the recycled view last showed.
                holder.container.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
                        Editor e;
                        int cnt;
                        if(!app.checked){
                        	e = AppAdapter.getPrefs(AppAdapter.this).edit();
                        	e.putBoolean(app.packageName, true);
                        	// The count is read back from preferences rather than the activity's
                        	// selectedCount, so it follows earlier clicks. Example: stored 3,
                        	// checking an app stores 4.
                        	cnt = AppAdapter.getPrefs(AppAdapter.this).getInt("selected_app", 0) + 1;
                        }else{
                        	e = AppAdapter.getPrefs(AppAdapter.this).edit();
                        	e.putBoolean(app.packageName, false);
                        	cnt = AppAdapter.getPrefs(AppAdapter.this).getInt("selected_app", 0) - 1;
                        }
                        e.putInt("selected_app", cnt);
                        e.apply();
                        // The item is toggled in the activity's list and written back at the same
                        // index, then the static adapter redraws every row from it.
                        AppInfo item = apps.get(position);
                        item.toggle();
                        apps.set(position, item);
                        getAdapter().notifyDataSetChanged();
                    }
                });


            } catch (Exception e) {
                e.getStackTrace();
            }
            return convertView;
        }

        public class ViewHolder {
            public RelativeLayout container;
            public ImageView icon;
            public TextView label;
            public CheckBox checkBox;
        }
    }

    /**
     * 非同期処理でListにアプリの一覧を表示
     *
     */

    public class LoadAppsTask extends AsyncTask<String, Integer, String> {

        public LoadAppsTask(AppListActivity activity) {
        }

        @Override
        public void onPreExecute() {
			// Reset before loading so the count matches only the checked apps found in this run.
			selectedCount = 0;
        }

        @Override
        public String doInBackground(String... string) {

        	// Replaced on each run; checked apps go to the front and the rest are appended.
        	apps = new ArrayList<AppInfo>();

			try {
				PackageManager pm = getPackageManager();
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);

				// The default home app is listed first. If resolving it throws, the catch below
				// skips that entry and the launcher listing still runs.
				ResolveInfo resolveInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
				String packageName = resolveInfo.activityInfo.packageName;

				try {
					homeInfo = pm.getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					homeInfo = null;
				}

				// A home package whose ApplicationInfo cannot be found is labelled "(unknown)".
				String label = homeInfo != null? (String) pm.getApplicationLabel(homeInfo): "(unknown)";

				icon = getPackageManager().getApplicationIcon(packageName);
				Editor e;
				// A package seen for the first time is stored as unchecked, so later runs take the
				// else branch.
				if(!getPrefs(AppListActivity.this).contains(packageName)) {
					e = getPrefs(AppListActivity.this).edit();
					e.putBoolean(packageName, false);
					e.apply();
					apps.add(new AppInfo(icon, label, false, packageName));
				}else{
					if(getPrefs(AppListActivity.this).getBoolean(packageName, false)){
						selectedCount++;
						apps.add(0, new AppInfo(icon, label, true, packageName));
					}else{
						apps.add(new AppInfo(icon, label, false, packageName));
					}
				}

			} catch (Exception e) {
				e.getStackTrace();
			}

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Launcher activities are sorted by display name before the loop, so checked apps
            // inserted at the front keep that order.
            resolveInfos = packageManager.queryIntentActivities(intent, 0);
            try {
                // If the query gave null, sorting throws and is caught here, and the null check
                // below then skips the loop.
                Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
            } catch (Exception e) {
                e.getStackTrace();
            }
            if (resolveInfos != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    try {
                        String packageName = resolveInfo.activityInfo.packageName;
                        icon = resolveInfo.loadIcon(packageManager);
                        Editor e;
                        if(!getPrefs(AppListActivity.this).contains(packageName)) {
			    e = getPrefs(AppListActivity.this).edit();
                            e.putBoolean(packageName, false);
                            e.apply();
                            apps.add(new AppInfo(icon, (String) resolveInfo.loadLabel(packageManager), false, packageName));
			} else{
                            if(getPrefs(AppListActivity.this).getBoolean(packageName, false)) {
				selectedCount++;
                                // Inserting at selectedCount-1 right after the increment keeps
                                // checked apps in sorted order. Example: with the home app
                                // checked, selectedCount becomes 1; the next checked app makes it
                                // 2 and goes in at index 1, behind the home app.
                                apps.add(selectedCount-1, new AppInfo(icon, (String) resolveInfo.loadLabel(packageManager), true, packageName));
                            }else{
                                apps.add(new AppInfo(icon, (String) resolveInfo.loadLabel(packageManager), false, packageName));
                            }
                        }
			
                    } catch (OutOfMemoryError e) {
                        // An app whose icon or label runs out of memory is left out of the list
                        // and the loop goes on with the next one.
                        System.gc();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }

			// The adapter is built here in the background thread and only attached to the list in
			// onPostExecute.
			setAdapter(new AppAdapter(getApplicationContext(), apps));
        	return "";
        }

        @Override
        public void onPostExecute(String result) {
            try {
            	// Overwrites the stored count with the total found in this load, so it matches the
            	// checked rows now shown.
            	Editor e = getPrefs(AppListActivity.this).edit();
            	e.putInt("selected_app", selectedCount);
            	e.apply();
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                // Runs on the UI thread, after the static adapter has been set in doInBackground.
                listView.setAdapter(getAdapter());
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }

    @Override
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Light status bar and navigation bar flags are requested only on non-tablet devices on
        // Android M and later.
        if (!AutoRotateHelper.isTablet(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // Must come before the task is started, since the task and getPrefs read this field.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
       	setContentView(R.layout.app_list_activity);

        this.backImage = findViewById(R.id.back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar1);
        statusText = findViewById(R.id.text1);
        packageManager = getPackageManager();
        // The task uses the activity's packageManager, listView and progress views, so it is
        // started only after they are assigned.
        LoadAppsTask loadAppsTask = new LoadAppsTask(this);
        loadAppsTask.execute("Test");
    }
  

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Writes false under this key on every resume; an exception while doing so is
            // swallowed.
            Editor e = prefs.edit();
            e.putBoolean("main_activity_hyoujityuu",false);
            e.apply();
        } catch (Exception e) {
            e.getStackTrace();
    	}
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the activity with no transition.
        overridePendingTransition(0, 0);
    }
}
