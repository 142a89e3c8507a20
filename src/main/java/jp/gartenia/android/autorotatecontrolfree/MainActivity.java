/*
 * Hosts the main settings screen for controlling auto-rotation, and runs the rotation-detection
 * and notification services according to flags stored in the shared preferences file named "app".
 * onCreate seeds missing preference keys, wires the drawer menu and builds the views;
 * onCreateOptionsMenu adds the power switch. Each onResume walks a chain of checks: it shows at
 * most one permission or setup dialog, otherwise restarts services, recounts selected apps in the
 * background and may offer rating or promotion dialogs. The trial-expiry check runs on every
 * resume. The nested dialog fragments share the same preferences and update the static
 * priorityText and powerSwitch views of this activity.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.gc.materialdesign.views.LayoutRipple;
import com.google.android.material.navigation.NavigationView;

import app.rating.RateDialogs;

import ui.ScrollViewHelper;

import java.util.List;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static dialog built by PriorityDialogFragment.onCreateDialog and returned from there; each
	 * showing of that fragment replaces it.
	 */
	public static Dialog dialog;
	public ScrollView scrollView;
	public LinearLayout appSelectLayout, autoSaveLayout, notificationLayout, priorityLayout;
	public TextView selectedAppText, notificationText;
	/**
	 * Static so PriorityDialogFragment's click handlers can write the new priority label straight
	 * into the visible activity.
	 */
	public static TextView priorityText;
	public Switch notificationSwitch;
	public SharedPreferences prefs;
	public RelativeLayout proButton;
	/**
	 * Assigned only in onCreateOptionsMenu, so it stays null until the options menu has been
	 * created; onResume code guards for that.
	 */
	public static Switch powerSwitch;
	public NavigationView navigationView;
	/**
	 * Set to this activity in onCreate and used in onResume as the context for the helper's
	 * permission and service checks.
	 */
	public static Context appContext;
	/**
	 * Holds the most recently shown help dialog; each new help dialog first calls dismiss on it,
	 * and the surrounding catch absorbs the null case before the first one exists.
	 */
	public AutoRotateHelper.HelpDialogFragment dialogFragment;
	/**
	 * Assigned in AppCountTask.onPreExecute on the main thread, then read by doInBackground for
	 * the launcher query.
	 */
	public PackageManager packageManager;
	/**
	 * Filled by AppCountTask with every activity that answers the MAIN/LAUNCHER intent.
	 */
	public List<ResolveInfo> launcherActivities;
	/**
	 * Set to 1 in onResume as soon as one setup dialog is shown, so the later checks in the same
	 * resume skip theirs and the user sees one dialog at a time.
	 */
	public int pendingDialogFlag = 0;
	/**
	 * Name of the preferences file; PriorityDialogFragment opens the same name "app" literally, so
	 * both must change together.
	 */
	public String prefName = "app";
	/**
	 * Built each time the mail item is picked, with or without the version line depending on
	 * whether a version name could be read.
	 */
	public String mailBody = null;
	/**
	 * Static cache written by fetchVersionName; when the package lookup fails it keeps whatever
	 * value it had before, null if it was never set.
	 */
	public static String versionName;
	/**
	 * Applies light status and navigation bars, picks the pro or trial layout, seeds default
	 * preferences, then wires the toolbar, drawer and navigation menu before initViews reads those
	 * preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both checks must pass: the helper must not report light bars as unsupported, and the API
		// level must be at least M (23), where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists.
		if (!AutoRotateHelper.isLightStatusBarUnsupported(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

		// Stored before any other step so onResume's helper checks have a context.
		appContext = this;
		// The layout choice decides whether R.id.pro_button exists; initViews only looks it up
		// when isPro() is false.
		setContentView(AutoRotateHelper.isPro() ? R.layout.main_new2 : R.layout.main_new2_trial);
		// Opened before the seeding below and before initViews, which reads selected_app,
		// notification and priority from it.
		prefs = getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		// Each key is written only when absent, so the timestamps keep their first-launch values.
		// rate_time delays the rating dialog by 6 hours, hdm_apps_time delays the promotion by 10
		// minutes, and reviewtime2 marks where the trial period is counted from.
		if (!prefs.contains("rate_start_flag_count"))
			editor.putInt("rate_start_flag_count", 0);
		if (!prefs.contains("rate_request_count"))
			editor.putInt("rate_request_count", 0);
		if (!prefs.contains("rate_zumi"))
			editor.putBoolean("rate_zumi", false);
		if (!prefs.contains("rate_time"))
			editor.putLong("rate_time", System.currentTimeMillis());
		if (!prefs.contains("hdm_apps_zumi"))
			editor.putBoolean("hdm_apps_zumi", false);
		if (!prefs.contains("hdm_apps_time"))
			editor.putLong("hdm_apps_time", System.currentTimeMillis());
		if (!prefs.contains("notification"))
			editor.putBoolean("notification", true);
		if (!prefs.contains("dousatyuu"))
			editor.putBoolean("dousatyuu", true);
		if (!prefs.contains("selected_app"))
			editor.putInt("selected_app", 0);
		if (!prefs.contains("priority"))
			editor.putInt("priority", 5);
		if (!prefs.contains("reviewtime2"))
			editor.putLong("reviewtime2", System.currentTimeMillis());
		// apply() updates the in-memory values at once, so the reads in initViews below already
		// see the seeded defaults.
		editor.apply();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Only the custom view from actionbar_layout is shown, with no title or home icon from the
		// default options.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_layout);
		DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
		// The toggle puts the drawer icon on the toolbar; syncState sets that icon to match
		// whether the drawer is open or closed.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		navigationView = findViewById(R.id.navigationView);
		// Each branch compares the picked item id with one action; after the matching one runs,
		// the drawer is closed and true is returned, so every item counts as handled.
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				int itemId = menuItem.getItemId();
				// The comparison item is handled only in the free build; in the pro build picking
				// it just closes the drawer.
				if (!AutoRotateHelper.isPro()) {
					if (itemId == R.id.action_different) {
						// The previous help dialog is dismissed before a new one is shown under
						// the same "dialog" tag, so help dialogs never stack.
						try {
							dialogFragment.dismiss();
						} catch (Exception e) {
							e.getStackTrace();
						}
						try {
							dialogFragment = new AutoRotateHelper.HelpDialogFragment();
							Bundle bundle = new Bundle();
							bundle.putString("which", "dialog_different");
							dialogFragment.setArguments(bundle);
							dialogFragment.show(getSupportFragmentManager(), "dialog");
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				}

				// Shares plain text made of the app name, a newline and the store listing address
				// built from this package name, through a chooser titled with te300.
				if (itemId == R.id.action_share) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
						intent.setType("text/plain");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(Intent.createChooser(intent, getResources().getText(R.string.te300)));
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				// Opens the store search for the publisher through the market scheme; when no app
				// can handle it, the exception is caught and nothing happens.
				if (itemId == R.id.action_apps) {
					try {
						Uri uri = Uri.parse("market://search?q=pub:" + "Sample Publisher");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				// Composes a support mail whose body is te88 followed by the device model, the API
				// level and, when readable, the app version, each on its own line.
				if (itemId == R.id.action_mail) {
					try {
						versionName = getVersionName(getApplicationContext());
						// The two checks are exclusive, so exactly one body is built; a failed
						// version lookup only drops the version line.
						if (versionName != null) {
							mailBody = getString(R.string.te88) + Build.MODEL + "\n" + "API: " + Build.VERSION.SDK_INT + "\n" + "App Version: " + versionName + "\n";
						}
						if (versionName == null) {
							mailBody = getString(R.string.te88) + Build.MODEL + "\n" + "API: " + Build.VERSION.SDK_INT + "\n";
						}
						String[] to = {"support@mail.example"};
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_EMAIL, to);
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
						intent.putExtra(Intent.EXTRA_TEXT, mailBody + "\n\n");
						intent.setType("message/rfc822");
						startActivity(Intent.createChooser(intent, getResources().getText(R.string.te89)));
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				// Shows the feedback dialog, passing the app name through its arguments bundle.
				if (itemId == R.id.action_review) {
					try {
						RateDialogs.FeedbackDialog dialogFragment = new RateDialogs.FeedbackDialog();
						Bundle bundle = new Bundle();
						bundle.putString("app_name", getString(R.string.app_name));
						dialogFragment.setArguments(bundle);
						dialogFragment.show(getSupportFragmentManager(), "dialog");
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				// Replaces any open help dialog with the "dialog_update" one, following the same
				// dismiss-then-show pattern as the other help items.
				if (itemId == R.id.action_update) {
					try {
						dialogFragment.dismiss();
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						dialogFragment = new AutoRotateHelper.HelpDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putString("which", "dialog_update");
						dialogFragment.setArguments(bundle);
						dialogFragment.show(getSupportFragmentManager(), "dialog");
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				// The intent is started only when some activity resolves it, so a device without a
				// browser does not throw here.
				if (itemId == R.id.privacy) {
					Uri privacyUri = Uri.parse(AutoRotateHelper.getPrivacyPolicyUrl());
					Intent privacyIntent = new Intent(Intent.ACTION_VIEW, privacyUri);
					if (privacyIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(privacyIntent);
					}
				}

				// Runs after every item, including unknown ids, so the drawer always closes once a
				// choice is made.
				DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
				drawerLayout.closeDrawer(GravityCompat.START);
				return true;
			}
		});
		// Must come after prefs is assigned and the layout is set, because it finds views and
		// reads stored values.
		initViews();
	}

	/**
	 * Delegates to fetchVersionName; the mail handler calls it each time so the static cache is
	 * refreshed.
	 */
	public static String getVersionName(Context context) {
		return fetchVersionName(context);
	}

	/**
	 * Reads versionName from this package's PackageInfo into the static field and returns that
	 * field, so a failed lookup returns the last good value or null.
	 */
	public static String fetchVersionName(Context context) {
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return versionName;
	}
	/**
	 * Looks up the settings rows, shows the stored values, and attaches click handlers for app
	 * selection, the auto-save explanation, the notification toggle and the priority picker.
	 */
	public final void initViews() {
		// The pro button exists only in the trial layout and opens the store page of the package
		// returned by getProPackageName().
		if (!AutoRotateHelper.isPro()) {
			proButton = findViewById(R.id.pro_button);
			proButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Uri uri = Uri.parse("market://details?id=" + AutoRotateHelper.getProPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
		}
		// scrollView is passed to ScrollViewHelper.setUp right after lookup, before the other rows
		// are wired.
		scrollView = findViewById(R.id.scrollview);
		ScrollViewHelper.setUp(scrollView);
		appSelectLayout = findViewById(R.id.layout1);
		selectedAppText = findViewById(R.id.selected_app_text);
		autoSaveLayout = findViewById(R.id.layout2);
		notificationLayout = findViewById(R.id.layout3);
		notificationText = findViewById(R.id.show_notification_text);
		notificationSwitch = findViewById(R.id.onoff3);
		priorityLayout = findViewById(R.id.layout4);
		priorityText = findViewById(R.id.priority_text);
		// Shows the count saved by the last AppCountTask, then "0" on first launch; onResume
		// starts a new task that overwrites it.
		selectedAppText.setText(prefs.getInt("selected_app", 0) + getString(R.string.te0012));
		// Opens AppListActivity, where the per-package flags counted by AppCountTask are
		// presumably chosen; start failures are caught.
		appSelectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(getApplicationContext(), AppListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		// Shows the "dialog_auto_save_setsumei" help dialog, replacing any help dialog already
		// open.
		autoSaveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialogFragment.dismiss();
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					dialogFragment = new AutoRotateHelper.HelpDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("which", "dialog_auto_save_setsumei");
					dialogFragment.setArguments(bundle);
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		// Switch state, label and colour come from the stored flag: te0013 with textColor3 when
		// on, te0014 with textColor2 when off.
		if (prefs.getBoolean("notification", true)) {
			notificationSwitch.setChecked(true);
			notificationText.setText(getString(R.string.te0013));
			notificationText.setTextColor(getResources().getColor(R.color.textColor3));
		} else {
			notificationSwitch.setChecked(false);
			notificationText.setText(getString(R.string.te0014));
			notificationText.setTextColor(getResources().getColor(R.color.textColor2));
		}
		// Flips the stored notification flag, stops or starts NotifiService to match, then updates
		// the switch, label and colour the same way as the initial display.
		notificationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Reads through getPrefs to get this activity's preferences from inside the
					// anonymous listener.
					if (getPrefs(MainActivity.this).getBoolean("notification", true)) {
						SharedPreferences.Editor editor = getPrefs(MainActivity.this).edit();
						editor.putBoolean("notification", false);
						editor.apply();
						try {
							stopService(new Intent(getApplicationContext(), NotifiService.class));
						} catch (Exception e) {
							e.getStackTrace();
						}
						notificationSwitch.setChecked(false);
						notificationText.setText(getString(R.string.te0014));
						notificationText.setTextColor(getResources().getColor(R.color.textColor2));
					} else {
						SharedPreferences.Editor editor = getPrefs(MainActivity.this).edit();
						editor.putBoolean("notification", true);
						editor.apply();
						try {
							startService(new Intent(getApplicationContext(), NotifiService.class));
						} catch (Exception e) {
							e.getStackTrace();
						}
						notificationSwitch.setChecked(true);
						notificationText.setText(getString(R.string.te0013));
						notificationText.setTextColor(getResources().getColor(R.color.textColor3));
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});

		// Maps priority 1 to 5 onto labels te66 to te70; any other stored value leaves the label
		// as the layout set it.
		if (prefs.getInt("priority", 5) == 1) {
			priorityText.setText(getString(R.string.te66));
		} else if (prefs.getInt("priority", 5) == 2) {
			priorityText.setText(getString(R.string.te67));
		} else if (prefs.getInt("priority", 5) == 3) {
			priorityText.setText(getString(R.string.te68));
		} else if (prefs.getInt("priority", 5) == 4) {
			priorityText.setText(getString(R.string.te69));
		} else if (prefs.getInt("priority", 5) == 5) {
			priorityText.setText(getString(R.string.te70));
		}

		// Opens the priority picker each click; the picker writes the new value and label itself.
		priorityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PriorityDialogFragment dialogFragment = new PriorityDialogFragment();
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}
	/**
	 * Inflates the menu and binds the switch inside the action_power item's action view to the
	 * stored run flag; clicks toggle the services through toggleServiceFromMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem menuItem = menu.findItem(R.id.action_power);
		View view = menuItem.getActionView();
		powerSwitch = view.findViewById(R.id.drawer_onoff1);
		// Default true matches the value seeded in onCreate, so a fresh install shows the switch
		// on.
		if (prefs.getBoolean("dousatyuu", true)) {
			powerSwitch.setChecked(true);
		} else {
			powerSwitch.setChecked(false);
		}
		// A click listener is used rather than a change listener, so the setChecked calls made in
		// onResume and the trial check do not toggle services.
		powerSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					toggleServiceFromMenu(MainActivity.this);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds nothing of its own; the drawer toggle and the power switch handle their clicks
	 * elsewhere.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Flips the dousatyuu flag. Turning it off stops both services; turning it on starts
	 * DetectService and, when notifications are enabled, NotifiService.
	 */
	public final void toggleService() {
		// Default false here, unlike elsewhere; onCreate seeds the key, so the default applies
		// only if the key is missing.
		if (prefs.getBoolean("dousatyuu", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dousatyuu", false);
			editor.apply();
			try {
				stopService(new Intent(getApplicationContext(), DetectService.class));
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				stopService(new Intent(getApplicationContext(), NotifiService.class));
			} catch (Exception e) {
				e.getStackTrace();
			}
		} else {
			// Unlike the stop branch, these starts are not wrapped in try, so a failure propagates
			// to the caller, where the switch listener catches it.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dousatyuu", true);
			editor.apply();
			startService(new Intent(getApplicationContext(), DetectService.class));
			// NotifiService starts only when the notification preference is on, so the
			// notification row's setting is kept.
			if (prefs.getBoolean("notification", true)) {
				startService(new Intent(getApplicationContext(), NotifiService.class));
			}
		}
	}
	/**
	 * Clears the run flag and stops both services; the trial-expiry path in onResume uses it.
	 */
	public final void stopServices() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dousatyuu", false);
		editor.apply();
		try {
			stopService(new Intent(getApplicationContext(), DetectService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			stopService(new Intent(getApplicationContext(), NotifiService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Writes main_hyoujityuu false, so the flag is true only between onResume and onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("main_hyoujityuu", false);
			editor.apply();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Marks main_hyoujityuu true, stops PermissionAutobackService, then runs the ordered checks:
	 * write-settings permission, usage-stats permission, battery optimisation, and the one-time
	 * comparison dialog. Only the first failing check shows its dialog. When none fails, it syncs
	 * the power switch, restarts services and recounts apps. The trial check always runs, and the
	 * rating and promotion dialogs follow only when no setup dialog was shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("main_hyoujityuu", true);
			editor.apply();
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			// Stopped on every resume, whether or not it is running; a stop failure is caught.
			stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
		} catch (Exception e) {
			e.getStackTrace();
		}
		// Reset each resume, so a permission granted while away no longer blocks the later steps.
		pendingDialogFlag = 0;
		// Checked first because it blocks the rest; until the permission is granted every resume
		// shows "dialog_system" and skips everything gated on pendingDialogFlag.
		if (!AutoRotateHelper.hasWriteSettingsPermission(appContext)) {
			pendingDialogFlag = 1;
			try {
				dialogFragment.dismiss();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				dialogFragment = new AutoRotateHelper.HelpDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("which", "dialog_system");
				dialogFragment.setArguments(bundle);
				dialogFragment.show(getSupportFragmentManager(), "dialog");
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		// Reached only when write-settings is granted; a missing usage-stats permission then shows
		// "dialog_usage_setsumei".
		if (pendingDialogFlag == 0) {
			if (!AutoRotateHelper.hasUsageStatsPermission(appContext)) {
				pendingDialogFlag = 1;
				try {
					dialogFragment.dismiss();
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					dialogFragment = new AutoRotateHelper.HelpDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("which", "dialog_usage_setsumei");
					dialogFragment.setArguments(bundle);
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
		// Third check: when the helper reports the app is not exempt from battery optimisation,
		// "dialog_battery_optimize" is shown.
		if (pendingDialogFlag == 0) {
			if (!AutoRotateHelper.isBatteryOptimizationIgnored(appContext)) {
				pendingDialogFlag = 1;
				try {
					dialogFragment.dismiss();
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					dialogFragment = new AutoRotateHelper.HelpDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("which", "dialog_battery_optimize");
					dialogFragment.setArguments(bundle);
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
		// Free build only: the comparison dialog is shown once, because
		// different_syokai_hyoujizumi is set true before showing and never cleared here.
		if (pendingDialogFlag == 0) {
			if (!AutoRotateHelper.isPro()) {
				// The flag is written before the dialog is attempted, so a failure to show it
				// still counts as shown.
				if (!prefs.getBoolean("different_syokai_hyoujizumi", false)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("different_syokai_hyoujizumi", true);
					editor.apply();
					try {
						dialogFragment.dismiss();
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						dialogFragment = new AutoRotateHelper.HelpDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putString("which", "dialog_different");
						dialogFragment.setArguments(bundle);
						dialogFragment.show(getSupportFragmentManager(), "dialog");
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			}
		}
		// All setup checks passed, so the activity brings the switch and services in line with the
		// stored flags.
		if (pendingDialogFlag == 0) {
			// powerSwitch is null until the menu exists; the catch absorbs that on an early
			// resume.
			try {
				if (prefs.getBoolean("dousatyuu", true)) {
					powerSwitch.setChecked(true);
				} else {
					powerSwitch.setChecked(false);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			// Each service is started only when the helper does not report it running under that
			// name, so repeated resumes do not start it again.
			if (prefs.getBoolean("dousatyuu", true)) {
				if (!AutoRotateHelper.isServiceRunning(appContext, "DetectService"))
					startService(new Intent(getApplicationContext(), DetectService.class));
				if (prefs.getBoolean("notification", true)) {
					if (!AutoRotateHelper.isServiceRunning(appContext, "NotifiService"))
						startService(new Intent(getApplicationContext(), NotifiService.class));
				}
			}
			// The string argument is ignored by doInBackground; a new task is created each resume,
			// since an AsyncTask can run only once.
			try {
				new AppCountTask(MainActivity.this).
						execute("Test");
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		try {
			// When the trial period is over, stop detection and offer the pro version
			if (!AutoRotateHelper.isPro()) {
				// Elapsed time since reviewtime2, the first launch, is compared in milliseconds
				// with the integer parsed from trial_period. A non-numeric resource throws, which
				// the outer catch absorbs and the trial is not ended.
				if (System.currentTimeMillis() - prefs.getLong("reviewtime2", 0) > Integer.parseInt(getString(R.string.trial_period))) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("dousatyuu", false);
					editor.apply();
					// The options menu may not have been created yet
					if (powerSwitch != null) {
						powerSwitch.setChecked(false);
					}
					// Called after the flag is already cleared; stopServices writes it false again
					// and stops both services.
					stopServices();
					try {
						new ProDialogFragment().show(getSupportFragmentManager(), "dialog");
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		// The rating and promotion dialogs are offered only when no setup dialog took this resume.
		if (pendingDialogFlag == 0) {
			boolean rateDialogShown = false;
			// Three conditions: fewer than 2 requests so far, the user has not marked the rating
			// done, and the last request is over 6 hours old (6*60*60*1000 = 21,600,000 ms).
			// Example: the first request can come 6 hours after first launch, the second 6 hours
			// after that, after which the count of 2 stops it.
			if (prefs.getInt("rate_request_count", 0) < 2 && !prefs.getBoolean("rate_zumi", false) && prefs.getLong("rate_time", 0) < System.currentTimeMillis() - (6 * 60 * 60 * 1000)) {
				rateDialogShown = true;
				SharedPreferences.Editor editor = prefs.edit();
				// Count and timestamp are saved before the dialog is shown, so the 6-hour wait
				// restarts even if showing fails.
				editor.putInt("rate_request_count", prefs.getInt("rate_request_count", 0) + 1);
				editor.putLong("rate_time", System.currentTimeMillis());
				editor.apply();
				try {
					RateDialogs.RateDialog dialogFragment = new RateDialogs.RateDialog();
					Bundle bundle = new Bundle();
					bundle.putString("app_name", getString(R.string.app_name));
					bundle.putString("pref_name", prefName);
					dialogFragment.setArguments(bundle);
					dialogFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			// The promotion dialog needs API level N or higher, no related app installed, and no
			// rating dialog on this resume.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					PackageManager packageManager = getPackageManager();
					// Any one of the three related packages being installed is enough to skip the
					// promotion.
					boolean relatedAppInstalled = RateDialogs.isMainAppInstalled(packageManager) || RateDialogs.isTrialAppInstalled(packageManager) || RateDialogs.isSmartAppInstalled(packageManager);
					if (!relatedAppInstalled) {
						if (!(rateDialogShown)) {
							if (!prefs.getBoolean("hdm_apps_zumi", false)) {
								// Waits 10 minutes (600,000 ms) after hdm_apps_time, seeded at
								// first launch; hdm_apps_zumi is set before showing, so this
								// branch shows the dialog once.
								if (prefs.getLong("hdm_apps_time", 0) < System.currentTimeMillis() - (10 * 60 * 1000)) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("hdm_apps_zumi", true);
									editor.apply();
									try {
										RateDialogs.TrialPromoDialog dialogFragment = new RateDialogs.TrialPromoDialog();
										dialogFragment.show(getSupportFragmentManager(), "dialog");
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	// Counts the home app and launcher apps that are enabled in the preferences
	public class AppCountTask extends AsyncTask<String, Integer, String> {
		// The count is the task's own, so a task started by a quick second resume neither resets
		// nor adds to the count of one that is still running.
		public int selectedAppCount = 0;

		/**
		 * The argument is not stored; the task reaches the activity through its implicit outer
		 * reference.
		 */
		public AppCountTask(MainActivity mainActivity) {
		}

		/**
		 * Runs off the main thread and returns only an empty string; its real output is
		 * selectedAppCount, read by onPostExecute.
		 */
		@Override
		public String doInBackground(String... params) {
			try {
				// Finds the default home app; it adds 1 when its package name is stored as a true
				// boolean key. A missing resolution throws and is caught, so the launcher count
				// still runs.
				PackageManager packageManager = getPackageManager();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				String packageName = resolveInfo.activityInfo.packageName;
				// contains() is checked before getBoolean, so a package never chosen is skipped.
				if (getPrefs(MainActivity.this).contains(packageName) && getPrefs(MainActivity.this).getBoolean(packageName, false))
					selectedAppCount++;
			} catch (Exception e) {
				e.getStackTrace();
			}
			// Adds 1 for each launcher entry whose package key is true, so a package with two
			// launcher activities adds 2, and the home app can be counted again if it also has a
			// launcher entry.
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Uses the outer packageManager field set in onPreExecute.
				launcherActivities = packageManager.queryIntentActivities(intent, 0);
				if (launcherActivities != null) {
					for (int i = 0; i < launcherActivities.size(); i++) {
						try {
							ResolveInfo resolveInfo = launcherActivities.get(i);
							String packageName = resolveInfo.activityInfo.packageName;
							if (getPrefs(MainActivity.this).contains(packageName) && getPrefs(MainActivity.this).getBoolean(packageName, false))
								selectedAppCount++;
						} catch (OutOfMemoryError e) {
							System.gc();
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			// The empty string only completes the AsyncTask contract; onPostExecute ignores it.
			return "";
		}

		/**
		 * Runs on the main thread before doInBackground and resets the count so each execution
		 * starts from zero.
		 */
		@Override
		public void onPreExecute() {
			packageManager = getPackageManager();
			selectedAppCount = 0;
		}

		/**
		 * On the main thread, saves the count as selected_app for the next launch and shows it
		 * with te0012 appended, e.g. a count of 3 gives "3" followed by that string.
		 */
		@Override
		public void onPostExecute(String str) {
			try {
				SharedPreferences.Editor editor = getPrefs(MainActivity.this).edit();
				editor.putInt("selected_app", selectedAppCount);
				editor.apply();
				selectedAppText.setText(selectedAppCount + getString(R.string.te0012));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	/**
	 * Lets anonymous listeners and the inner task reach this activity's prefs field.
	 */
	public static SharedPreferences getPrefs(MainActivity mainActivity) {
		return mainActivity.prefs;
	}

	/**
	 * Lets the power switch listener call toggleService on this activity.
	 */
	public static void toggleServiceFromMenu(MainActivity mainActivity) {
		mainActivity.toggleService();
	}
	/**
	 * Shows five radio rows for priorities 1 to 5. A tap checks only that radio, stores the value,
	 * updates MainActivity.priorityText, restarts NotifiService when both flags are on, and
	 * closes.
	 */
	@SuppressLint("ValidFragment")
	public static class PriorityDialogFragment extends DialogFragment {
		public LinearLayout select1Layout, select2Layout, select3Layout, select4Layout, select5Layout;
		public RadioButton select1Radio, select2Radio, select3Radio, select4Radio, select5Radio;
		public LinearLayout okButton;
		public SharedPreferences prefs;
		/**
		 * Builds a full-screen, titleless dialog with a transparent background from
		 * dialog_priority_select, stores it in MainActivity.dialog, and opens the "app"
		 * preferences before wiring the rows.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			MainActivity.dialog = new Dialog(getActivity());
			MainActivity.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			MainActivity.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			MainActivity.dialog.setContentView(R.layout.dialog_priority_select);
			MainActivity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Must match MainActivity.prefName so the priority written here is the one
			// MainActivity reads.
			prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
			select1Layout = MainActivity.dialog.findViewById(R.id.select1);
			select2Layout = MainActivity.dialog.findViewById(R.id.select2);
			select3Layout = MainActivity.dialog.findViewById(R.id.select3);
			select4Layout = MainActivity.dialog.findViewById(R.id.select4);
			select5Layout = MainActivity.dialog.findViewById(R.id.select5);
			select1Radio = MainActivity.dialog.findViewById(R.id.select1_img);
			select2Radio = MainActivity.dialog.findViewById(R.id.select2_img);
			select3Radio = MainActivity.dialog.findViewById(R.id.select3_img);
			select4Radio = MainActivity.dialog.findViewById(R.id.select4_img);
			select5Radio = MainActivity.dialog.findViewById(R.id.select5_img);
			okButton = MainActivity.dialog.findViewById(R.id.ok_button);

			// Checks the radio of the stored priority, default 5; other values leave the radios as
			// the layout sets them.
			if (prefs.getInt("priority", 5) == 1) {
				select1Radio.setChecked(true);
				select2Radio.setChecked(false);
				select3Radio.setChecked(false);
				select4Radio.setChecked(false);
				select5Radio.setChecked(false);
			} else if (prefs.getInt("priority", 5) == 2) {
				select1Radio.setChecked(false);
				select2Radio.setChecked(true);
				select3Radio.setChecked(false);
				select4Radio.setChecked(false);
				select5Radio.setChecked(false);
			} else if (prefs.getInt("priority", 5) == 3) {
				select1Radio.setChecked(false);
				select2Radio.setChecked(false);
				select3Radio.setChecked(true);
				select4Radio.setChecked(false);
				select5Radio.setChecked(false);
			} else if (prefs.getInt("priority", 5) == 4) {
				select1Radio.setChecked(false);
				select2Radio.setChecked(false);
				select3Radio.setChecked(false);
				select4Radio.setChecked(true);
				select5Radio.setChecked(false);
			} else if (prefs.getInt("priority", 5) == 5) {
				select1Radio.setChecked(false);
				select2Radio.setChecked(false);
				select3Radio.setChecked(false);
				select4Radio.setChecked(false);
				select5Radio.setChecked(true);
			}

			// Each row listener repeats the same steps, differing only in the radio checked, the
			// number stored and the label string (te66 for 1 to te70 for 5).
			select1Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						select1Radio.setChecked(true);
						select2Radio.setChecked(false);
						select3Radio.setChecked(false);
						select4Radio.setChecked(false);
						select5Radio.setChecked(false);
						SharedPreferences.Editor editor = getPrefs(PriorityDialogFragment.this).edit();
						editor.putInt("priority", 1);
						editor.apply();
						priorityText.setText(getString(R.string.te66));
						// Restarted only when both flags default to or hold true, so a stopped or
						// disabled notification service is not started by changing priority.
						if (getPrefs(PriorityDialogFragment.this).getBoolean("dousatyuu", true) && getPrefs(PriorityDialogFragment.this).getBoolean("notification", true)) {
							getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
							getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					// Outside the try, so the dialog closes even when saving or restarting fails.
					dismiss();
				}
			});

			select2Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						select1Radio.setChecked(false);
						select2Radio.setChecked(true);
						select3Radio.setChecked(false);
						select4Radio.setChecked(false);
						select5Radio.setChecked(false);
						SharedPreferences.Editor editor = getPrefs(PriorityDialogFragment.this).edit();
						editor.putInt("priority", 2);
						editor.apply();
						priorityText.setText(getString(R.string.te67));
						if (getPrefs(PriorityDialogFragment.this).getBoolean("dousatyuu", true) && getPrefs(PriorityDialogFragment.this).getBoolean("notification", true)) {
							getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
							getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					dismiss();
				}
			});

			select3Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						select1Radio.setChecked(false);
						select2Radio.setChecked(false);
						select3Radio.setChecked(true);
						select4Radio.setChecked(false);
						select5Radio.setChecked(false);
						SharedPreferences.Editor editor = getPrefs(PriorityDialogFragment.this).edit();
						editor.putInt("priority", 3);
						editor.apply();
						priorityText.setText(getString(R.string.te68));
						if (getPrefs(PriorityDialogFragment.this).getBoolean("dousatyuu", true) && getPrefs(PriorityDialogFragment.this).getBoolean("notification", true)) {
							getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
							getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					dismiss();
				}
			});

			select4Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						select1Radio.setChecked(false);
						select2Radio.setChecked(false);
						select3Radio.setChecked(false);
						select4Radio.setChecked(true);
						select5Radio.setChecked(false);
						SharedPreferences.Editor editor = getPrefs(PriorityDialogFragment.this).edit();
						editor.putInt("priority", 4);
						editor.apply();
						priorityText.setText(getString(R.string.te69));
						if (getPrefs(PriorityDialogFragment.this).getBoolean("dousatyuu", true) && getPrefs(PriorityDialogFragment.this).getBoolean("notification", true)) {
							getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
							getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					dismiss();
				}
			});

			select5Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						select1Radio.setChecked(false);
						select2Radio.setChecked(false);
						select3Radio.setChecked(false);
						select4Radio.setChecked(false);
						select5Radio.setChecked(true);
						SharedPreferences.Editor editor = getPrefs(PriorityDialogFragment.this).edit();
						editor.putInt("priority", 5);
						editor.apply();
						priorityText.setText(getString(R.string.te70));
						if (getPrefs(PriorityDialogFragment.this).getBoolean("dousatyuu", true) && getPrefs(PriorityDialogFragment.this).getBoolean("notification", true)) {
							getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
							getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					dismiss();
				}
			});

			// Closes the dialog without storing anything; a choice is saved only by tapping a row.
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dismiss();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
			return MainActivity.dialog;
		}

		/**
		 * Lets the anonymous row listeners reach this fragment's prefs field.
		 */
		public static SharedPreferences getPrefs(PriorityDialogFragment priorityDialogFragment) {
			return priorityDialogFragment.prefs;
		}
	}

	/**
	 * Shown when the trial ends: a full-screen dialog that offers the pro version, and either
	 * button finishes the activity.
	 */
	@SuppressLint("ValidFragment")
	public static class ProDialogFragment extends DialogFragment {
		public LayoutRipple button1Ripple, button2Ripple;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog mDialog = new Dialog(getActivity());
			mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mDialog.setContentView(R.layout.dialog_pro);
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Back presses and outside touches cannot close it, so only the two buttons end it.
			setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			button1Ripple = mDialog.findViewById(R.id.button1);
			button1Ripple.setRippleSpeed(120);
			button2Ripple = mDialog.findViewById(R.id.button2);
			button2Ripple.setRippleSpeed(120);
			// Opens the pro package's store page; a failure is caught, and the activity finishes
			// either way.
			button1Ripple.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Uri uri = Uri.parse("market://details?id=" + AutoRotateHelper.getProPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.getStackTrace();
					}
					getActivity().finish();
				}
			});
			// Finishes the activity without opening the store.
			button2Ripple.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			return mDialog;
		}
	}
}
