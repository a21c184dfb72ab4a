/*
 * Receives device data either as a raw record or as a parsed Device.
 */
package dk.dravavia.teststation.util.listener;

import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;

public interface DeviceDataListener {

    void onRawDeviceReceived(DeviceRaw deviceRaw);

    void onDeviceReceived(Device device);
}
