/*
 * Switches the activity between its screens: run reads the action code given to the constructor
 * and shows the home, settings, no-connection or failure fragment, or opens the password dialog in
 * front of the settings screen. The home and settings cases reset backgrounds to white with a
 * fully opaque image, the failure case uses the red gradient at alpha 25, and the no-connection
 * case leaves the background as it is. The dialog wires in PasswordCancelListener and
 * PasswordConfirmListener, and the latter posts OPEN_SETTINGS_FRAGMENT back through this class
 * when the password matches.
 */
package app.listeners;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.application.TestStationActivity;
import dk.dravavia.teststation.home.HomeFragment;
import dk.dravavia.teststation.noconnection.NoConnectionFragment;
import dk.dravavia.teststation.result.failure.FailureFragment;
import dk.dravavia.teststation.settings.SettingsFragment;

public final class ScreenSwitchRunnable implements Runnable {

    private final TestStationActivity activity;
    private final int action;

    /**
     * Action codes for the constructor. An unknown code falls to the default case, which shows the
     * home fragment without touching the background.
     */
    public static final int SHOW_HOME_FRAGMENT = 0;
    public static final int SHOW_PASSWORD_DIALOG = 1;
    public static final int OPEN_SETTINGS_FRAGMENT = 2;

    public static final int OPEN_NO_CONNECTION_FRAGMENT = 3;
    public static final int OPEN_FAILURE_FRAGMENT = 4;

    public ScreenSwitchRunnable(final TestStationActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case SHOW_HOME_FRAGMENT:
                activity.drawerLayout.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
                activity.backgroundView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
                activity.backgroundView.setImageAlpha(255);
                activity.showFragment(new HomeFragment());
                break;

            case SHOW_PASSWORD_DIALOG:
                // The drawer layout is passed only so the inflated view gets layout parameters;
                // with attachToRoot false the view is not added there, and the dialog holds it.
                final View view = activity.getLayoutInflater().inflate(R.layout.layout_password_input, activity.drawerLayout, false);
                // Cancelling the dialog, for example with the back key, runs
                // PasswordCancelListener. The OK button runs PasswordConfirmListener with the
                // inflated view, so it can read the typed password.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.password_protection)
                        .setMessage(R.string.password_protection_message)
                        .setView(view)
                        .setOnCancelListener(new PasswordCancelListener(activity))
                        .setPositiveButton(android.R.string.ok, new PasswordConfirmListener(activity, view))
                        .create()
                        .show();
                break;

            case OPEN_SETTINGS_FRAGMENT:
                // Unlike the home case, only the background view is reset to white; the drawer
                // layout keeps whatever background it had.
                activity.backgroundView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white));
                activity.backgroundView.setImageAlpha(255);
                activity.showFragment(new SettingsFragment());
                break;

            case OPEN_NO_CONNECTION_FRAGMENT:
                activity.showFragment(new NoConnectionFragment());
                break;

            case OPEN_FAILURE_FRAGMENT:
                activity.showFragment(new FailureFragment());
                // Same red gradient and alpha 25 that ResultDisplayRunnable uses for a result with
                // the low-battery flag set.
                activity.drawerLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_gradient_red));
                activity.backgroundView.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_gradient_red));
                activity.backgroundView.setImageAlpha(25);
                break;

            default:
                activity.showFragment(new HomeFragment());
                break;
        }
    }

}
