/*
 * Callback for receiving a single alarm response object.
 */
package dk.dravavia.teststation.util.listener;

import dk.dravavia.teststation.test.AlarmResponse;

public interface AlarmResponseListener {

    void onAlarmResponse(AlarmResponse alarmResponse);
}
