/*
 * Screen actions that fragments and callbacks invoke on the hosting activity, plus the connection
 * callbacks inherited from ConnectionListener. TestStationActivity implements each one by posting
 * work to its main handler.
 */
package dk.dravavia.teststation.application;

import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.DeviceType;
import dk.dravavia.teststation.util.listener.ConnectionListener;

public interface TestStationView extends ConnectionListener {
	void showHome();

	void showFailure();

	void showAlarm(AlarmResponse alarmResponse, DeviceType deviceType, Device device, DeviceRaw deviceRaw);

	void startDeviceTest(DeviceType deviceType);

	void navigateHome();
}
