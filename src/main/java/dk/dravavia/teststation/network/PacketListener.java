/*
 * Joins the alarm-response and device-data callbacks into the one listener type that receives
 * parsed packets.
 */
package dk.dravavia.teststation.network;

import dk.dravavia.teststation.util.listener.AlarmResponseListener;
import dk.dravavia.teststation.util.listener.DeviceDataListener;

public interface PacketListener extends AlarmResponseListener, DeviceDataListener {
}
