/*
 * Checks the password typed into the dialog's passwordTiet field when OK is pressed. A match
 * clears this app's preferred-activity choices in the package manager and then posts the switch to
 * the settings screen on the activity's handler. Any other input posts a snackbar with the
 * invalid-password message and leaves the screen as it is.
 */
package app.listeners;

import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.view.View;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.application.TestStationActivity;

public final class PasswordConfirmListener implements DialogInterface.OnClickListener {

    private final TestStationActivity activity;
    private final View view;

    public PasswordConfirmListener(final TestStationActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        final TextInputEditText inputEditText = view.findViewById(R.id.passwordTiet);
        final String typedPassword = inputEditText.getText().toString();
        // The comparison is exact and case-sensitive on the untrimmed text, so surrounding spaces
        // make it fail.
        if (typedPassword.equals("87935000")) {
            activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
            activity.handler.post(new ScreenSwitchRunnable(activity, ScreenSwitchRunnable.OPEN_SETTINGS_FRAGMENT));
        } else {
            activity.handler.post(new SnackbarRunnable(activity, R.string.invalid_password));
        }
    }

}
