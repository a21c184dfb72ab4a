/*
 * Shows a short Snackbar with the given string resource, anchored on the activity's view with id
 * contentFrameCl; PasswordConfirmListener posts it on the activity's handler to report an invalid
 * password.
 */
package app.listeners;

import android.support.design.widget.Snackbar;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.application.TestStationActivity;

public final class SnackbarRunnable implements Runnable {

    private final TestStationActivity activity;
    private final int messageResId;

    public SnackbarRunnable(final TestStationActivity activity, final int messageResId) {
        this.activity = activity;
        this.messageResId = messageResId;
    }

    @Override
    public final void run() {
        // The anchor view is looked up when run executes, not at construction.
        Snackbar.make(activity.findViewById(R.id.contentFrameCl), messageResId, Snackbar.LENGTH_SHORT).show();
    }

}
