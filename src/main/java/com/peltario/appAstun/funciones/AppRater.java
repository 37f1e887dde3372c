/*
 * Decides when to ask the user to rate the app, keeping its state in a private SharedPreferences
 * file: a launch count, the time of the first launch and a do-not-show-again flag. app_launched is
 * meant to be called once per launch. Once at least 5 launches and 5 days since the first launch
 * have passed, it shows showRateDialog and passes along the same editor. Rating or refusing sets
 * the flag for good. Sharing or cancelling only resets the count to 0, so the dialog returns 5
 * launches later; the first-launch time is never reset, so the day check then passes at once.
 */
package com.peltario.appAstun.funciones;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.peltario.appAstun.R;

public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 5;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 5;//Min number of launches

    private final static String PREFERENCES_KEY = "apprater";

    private final static String PREFERENCES_DONTSHOWAGAIN = "dontshowagain";
    private final static String PREFERENCES_LAUNCHCOUNT = "launch_count";
    private final static String PREFERENCES_DATEFIRSTLAUNCH = "date_firstlaunch";


    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFERENCES_KEY, Context.MODE_PRIVATE);
        // After the flag is set, nothing is counted or written again.
        if (prefs.getBoolean(PREFERENCES_DONTSHOWAGAIN, false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(PREFERENCES_LAUNCHCOUNT, 0) + 1;
        editor.putLong(PREFERENCES_LAUNCHCOUNT, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(PREFERENCES_DATEFIRSTLAUNCH, 0);
        // A stored 0 means no first launch has been recorded, so the first call saves the current
        // time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREFERENCES_DATEFIRSTLAUNCH, date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The day limit is computed in int arithmetic: 5 * 24 * 60 * 60 * 1000 = 432,000,000
            // ms, which fits below the int maximum before it is added to the long timestamp.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // show() does not wait for the user, so the commit below still saves the new
                // count. The button handlers later commit again through the same editor.
                showRateDialog(mContext, editor);
            }
        }

        editor.commit();
    }



    /**
     * A null editor is allowed; the dialog then works but no button changes the stored
     * preferences.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
    {
        final String aplicacionPackage = mContext.getApplicationContext().getPackageName();
        // The market: URI opens the store app; urlWeb is the fallback when nothing handles that
        // scheme, and it is also the link placed in the share text.
        final String valUrl = "market://details?id=" + aplicacionPackage;
        final String urlWeb = "http://play.google.com/store/apps/details?id=" + aplicacionPackage;
        final String compartir = mContext.getString(R.string.apprater_share) + " " + urlWeb;

        new AlertDialog.Builder(mContext)
            .setTitle(R.string.apprater_title)
            .setMessage(R.string.apprater_message)
            .setPositiveButton(R.string.apprater_btnvalorar,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (editor != null) {
                                editor.putBoolean(PREFERENCES_DONTSHOWAGAIN, true);
                                editor.commit();
                            }
                            try
                            {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(valUrl)));
                            }
                            catch(ActivityNotFoundException e)
                            {
                                //Si no se encuentra el market se intenta navegar a la página de la app en play store
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb)));
                            }
                            dialog.dismiss();
                        }
                    })
            .setNegativeButton(R.string.apprater_btnno,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (editor != null) {
                                editor.putBoolean(PREFERENCES_DONTSHOWAGAIN, true);
                                editor.commit();
                            }
                            dialog.dismiss();
                        }
                    })
            .setNeutralButton(R.string.apprater_btncompartir,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (editor != null)
                            {
                                // Sharing does not set the flag; restarting the launch count only
                                // postpones the next prompt.
                                editor.putLong(PREFERENCES_LAUNCHCOUNT, 0);
                                editor.commit();
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, compartir);
                            sendIntent.setType("text/plain");
                            mContext.startActivity(sendIntent);
                            dialog.dismiss();
                        }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Runs only on cancel (back key or a touch outside the dialog), not after a button
                // press, so that case also restarts the count.
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (editor != null) {
                        editor.putLong(PREFERENCES_LAUNCHCOUNT, 0);
                        editor.commit();
                    }
                }
            })
            .create().show();
    }
}
