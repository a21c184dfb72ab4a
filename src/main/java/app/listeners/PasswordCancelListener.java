/*
 * Makes the activity the service's connection listener again when the password dialog is
 * cancelled, so connection callbacks go to the activity.
 */
package app.listeners;

import android.content.DialogInterface;

import dk.dravavia.teststation.application.TestStationActivity;

public final class PasswordCancelListener implements DialogInterface.OnCancelListener {

    private final TestStationActivity activity;

    public PasswordCancelListener(final TestStationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        activity.service.connectionListener = activity;
    }

}
