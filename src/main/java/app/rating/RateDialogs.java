/*
 * Checks whether related apps are installed and defines the rating dialogs as a small hierarchy.
 * FeedbackDialog builds the alert and opens the store page of getStorePackage(). Each subclass
 * only changes the message or the target package, or adds a step before the store opens. The
 * messages read fragment arguments, so "app_name" must be set before a FeedbackDialog or
 * RateDialog is shown, and RateDialog also needs "pref_name".
 */
package app.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.gartenia.android.autorotatecontrolfree.R;

/**
 * The rate, feedback and related-app dialogs. Each one offers a store page or closes.
 */
public class RateDialogs {
    /**
     * Related-app packages; the install checks and TrialPromoDialog's store link use them.
     */
    public static final String MAIN_APP_PACKAGE = "example.samplepublisher.relatedapp";
    public static final String TRIAL_APP_PACKAGE = "example.samplepublisher.relatedapp.trial";
    public static final String SMART_APP_PACKAGE = "example.samplepublisher.relatedapp.smart";

    public static boolean isMainAppInstalled(PackageManager packageManager) {
        return isInstalled(packageManager, MAIN_APP_PACKAGE);
    }

    public static boolean isTrialAppInstalled(PackageManager packageManager) {
        return isInstalled(packageManager, TRIAL_APP_PACKAGE);
    }

    public static boolean isSmartAppInstalled(PackageManager packageManager) {
        return isInstalled(packageManager, SMART_APP_PACKAGE);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so
     * returning normally means the package is present.
     */
    public static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks for a review of the app that the "app_name" argument names; its button opens this
     * app's store page.
     */
    public static class FeedbackDialog extends DialogFragment implements DialogInterface.OnClickListener {
        public CharSequence getMessage() {
            return getString(R.string.feedback_message, getArguments().getString("app_name"));
        }

        public String getStorePackage() {
            // By default the store button opens this app's own page.
            return getActivity().getPackageName();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getMessage());
            // Only the store button has a listener; close just dismisses.
            builder.setPositiveButton(R.string.to_store, this);
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // If no activity can open the market: link, the exception is caught so the tap
                // does not crash.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getStorePackage())));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Asks for a rating. Rating stores "rate_zumi" in the preferences that "pref_name" names,
     * which ends the prompts.
     */
    public static class RateDialog extends FeedbackDialog {
        @Override
        public CharSequence getMessage() {
            return getString(R.string.rate_message, getArguments().getString("app_name"));
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The flag is written before the store opens, so it stays set even if opening the
            // store fails.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(getArguments().getString("pref_name"), Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean("rate_zumi", true);
            editor.apply();
            super.onClick(dialog, which);
        }
    }

    /**
     * Offers the related app's free trial.
     */
    public static class TrialPromoDialog extends FeedbackDialog {
        @Override
        public CharSequence getMessage() {
            return getString(R.string.promo_message);
        }

        @Override
        public String getStorePackage() {
            // Sends the store button to the trial package instead of this app.
            return TRIAL_APP_PACKAGE;
        }
    }
}
