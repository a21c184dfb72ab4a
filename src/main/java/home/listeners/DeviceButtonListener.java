/*
 * Click listener for the home screen's device buttons; it starts a device test on the hosting
 * activity.
 */
package home.listeners;

import android.view.View;

import dk.dravavia.teststation.application.TestStationView;
import dk.dravavia.teststation.home.HomeFragment;
import dk.dravavia.teststation.test.DeviceType;

public final class DeviceButtonListener implements View.OnClickListener {

    public final int deviceIndex;
    public final HomeFragment fragment;

    public DeviceButtonListener(HomeFragment home, int deviceIndex) {
        this.deviceIndex = deviceIndex;
        this.fragment = home;
    }

    @Override
    public final void onClick(View v) {
        // Index 0 maps to TX_75D and 1 to TX_75P; any other index, negative ones included, falls
        // through to DECT. The fragment's activity must implement TestStationView or the cast
        // fails.
        switch (deviceIndex) {
            case 0:
                ((TestStationView) fragment.getActivity()).startDeviceTest(DeviceType.TX_75D);
                break;
            case 1:
                ((TestStationView) fragment.getActivity()).startDeviceTest(DeviceType.TX_75P);
                break;
            default:
                ((TestStationView) fragment.getActivity()).startDeviceTest(DeviceType.DECT);
                break;
        }
    }
}
