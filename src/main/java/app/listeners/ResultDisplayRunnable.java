/*
 * Shows the success screen for a finished test and colours the background by battery state. run
 * packs the alarm response, device, raw device and device type code into the bundle of a new
 * SuccessFragment and shows it through the activity. It then sets the drawer and background view
 * to a green gradient when the reported data has no low-battery flag, or red when it has one. Both
 * views end dimmed to an image alpha of 25.
 */
package app.listeners;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.application.TestStationActivity;
import dk.dravavia.teststation.result.success.SuccessFragment;
import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.DeviceType;

public final class ResultDisplayRunnable implements Runnable {
    private final TestStationActivity activity;

    /**
     * Any of these three may be null. Each is put in the bundle as it is, and only a non-null
     * device or raw device changes the background.
     */
    private final AlarmResponse alarmResponse;
    private final Device device;
    private final DeviceRaw deviceRaw;
    private final DeviceType deviceType;

    public ResultDisplayRunnable(final TestStationActivity activity, final AlarmResponse alarmResponse, final Device device, final DeviceRaw deviceRaw, final DeviceType deviceType) {
        this.activity = activity;

        this.alarmResponse = alarmResponse;
        this.device = device;
        this.deviceRaw = deviceRaw;
        this.deviceType = deviceType;
    }

    @Override
    public final void run() {
        final Fragment fragment = new SuccessFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("alarm_bundle", alarmResponse);
        bundle.putParcelable("device_bundle", device);
        bundle.putParcelable("device_raw_bundle", deviceRaw);
        // deviceType must not be null, because its code is read here.
        bundle.putInt("device_type_bundle", deviceType.code);
        fragment.setArguments(bundle);
        activity.showFragment(fragment);

        // set background depending on test result
        int drawable = R.drawable.shape_gradient_red;

        // A device colours the background on its own: red when its low-battery flag is set, green
        // otherwise.
        if (device != null) {
            final int deviceDrawable = device.isLowBatteryFlagSet() ? R.drawable.shape_gradient_red : R.drawable.shape_gradient_green;

            activity.drawerLayout.setBackground(ContextCompat.getDrawable(activity, deviceDrawable));
            activity.backgroundView.setBackground(ContextCompat.getDrawable(activity, deviceDrawable));
        }

        // The raw device is applied second, so its colour wins when both are present. drawable
        // starts red and turns green only when the raw device's flag is clear.
        if (deviceRaw != null) {
            if (!deviceRaw.isLowBatteryFlagSet()) drawable = R.drawable.shape_gradient_green;

            activity.drawerLayout.setBackground(ContextCompat.getDrawable(activity, drawable));
            activity.backgroundView.setBackground(ContextCompat.getDrawable(activity, drawable));
        }

        // This runs even when neither result object is present; the previous background then stays
        // but is dimmed to alpha 25 of 255.
        activity.backgroundView.setImageAlpha(25);
    }

}
