/*
 * Decides whether a transmitter test round passes, using three listener callbacks: decoded
 * transmitters, raw transmitters and alarm responses. A transmitter that matches the expected
 * code, device type and alarm type starts a round when it is not already stored. Starting a round
 * resets the reference response, stores the transmitter, cancels any pending poll task and
 * schedules a timeout, which sets awaitingResponse. While awaiting, responses and repeat
 * transmitters are matched against the round. Once the needed pair is seen, cancelTimeout ends the
 * wait and notifyView reports to the view. All three callbacks do nothing while view is null.
 */
package dk.dravavia.teststation.test;

import android.support.annotation.Nullable;

import dk.dravavia.teststation.util.listener.AlarmResponseListener;
import dk.dravavia.teststation.util.listener.DeviceDataListener;

import testui.TestFragmentUpdater;
import testui.TestPresenterTask;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TestPresenter implements AlarmResponseListener, DeviceDataListener {

    /**
     * In extended mode TX_75P no longer accepts automatic alarms, and response levels are
     * offset before comparison.
     */
    public boolean extendedMode = false;
    /**
     * The code here clears this list before each add, so it holds at most the current round's
     * decoded transmitter; rawDevices works the same way for raw transmitters.
     */
    public ArrayList<Device> devices = new ArrayList<>();
    public ArrayList<DeviceRaw> rawDevices = new ArrayList<>();

    @Nullable
    public TestView view;
    public DeviceType deviceType;
    public int expectedCode;
    public boolean ignoreButton;
    public boolean immediateButton;
    public boolean awaitingResponse;
    public AlarmResponse alarmResponse;
    public Device device;
    public DeviceRaw rawDevice;

    /**
     * One thread runs the timeout, follow-up and poll tasks, so these tasks never overlap each
     * other.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> pollTask;
    public ScheduledFuture<?> timeoutTask;

    @Override
    public void onRawDeviceReceived(DeviceRaw rawDevice) {
        if (this.view == null) return;

        boolean result;
        try {
            // Serials above 50000 may sit 100 above the expected code, others 32 above; for
            // example, with expectedCode 1234 a serial of 1234 or 1266 matches. The &&
            // short-circuits, so the device type checks run only on a serial match.
            result = (rawDevice.serial > 50000
                    ? rawDevice.serial == this.expectedCode || rawDevice.serial - 100 == this.expectedCode
                    : rawDevice.serial == this.expectedCode || rawDevice.serial - 32 == this.expectedCode)
                    && isRawAlarmAccepted(rawDevice)
                    && this.matchesRawTransmitter(rawDevice);
        } catch (IllegalStateException e) {
            // A missing device type makes the checks throw, which counts here as no match.
            result = false;
        }
        if (!result) return; // Skip transmitters which don't match test criteria

        // While a round is open, only repeats of its transmitter matter: a low-battery repeat is
        // stored for the response to finish, and any other repeat finishes the round if a response
        // already came.
        if (this.awaitingResponse) {
            for (DeviceRaw raw : this.rawDevices) {
                if (!raw.equals(rawDevice)) continue;
                if (rawDevice.isLowBatteryFlagSet()) { // Check for low batt flag
                    this.rawDevice = rawDevice;
                    return;
                } else if (this.alarmResponse != null) {
                    this.cancelTimeout(); // We already received an "Accepted" response
                    this.notifyView();
                }
            }
        } else {
            // Discard duplicates
            boolean duplicate = false;
            for (DeviceRaw raw : this.rawDevices) {
                if (raw.equals(rawDevice)) {
                    duplicate = true;
                    break;
                }
            }
            // rawDevices still holds the last round's transmitter after the round ends, so the
            // same transmitter cannot restart a round; only a different one can.
            if (duplicate) return;

            // New transmitter received
            this.alarmResponse = null;
            // Dropping the old reference response makes the next response the one later responses
            // are compared with.
            this.rawDevices.clear();
            this.rawDevices.add(rawDevice);
            this.rawDevice = rawDevice;
            this.device = null; // A decoded transmitter from an earlier round no longer counts
            // Stops the 30-second follow-up that notifyView schedules, so it cannot fire during
            // the new round.
            if (this.pollTask != null) this.pollTask.cancel(true);
            // A low-battery transmitter gets 12000 ms for a response, others 5000 ms.
            if (rawDevice.isLowBatteryFlagSet()) {
                this.scheduleTimeout(12000); // 12 seconds
            } else {
                this.scheduleTimeout(5000); // Max 5 seconds to receive accepted
            }
        }
    }

    @Override
    public void onDeviceReceived(Device device) {
        if (this.view == null) return; // Ignore transmitters when there is no view

        boolean result;
        try {
            // Unlike raw serials, decoded serials have no above-50000 case; only the exact code or
            // the code plus 32 matches, e.g. 1266 for expectedCode 1234.
            result = (device.serial == this.expectedCode || device.serial - 32 == this.expectedCode)
                    && isAlarmAccepted(device);
            if (result) {
                // The exception is caught below, so a missing device type rejects the transmitter.
                if (this.deviceType == null) throw new IllegalStateException("Device type was not set (3)");
                // DECT accepts any transmitter type; any other device type is rejected.
                result = this.deviceType == DeviceType.TX_75D
                        ? device.transmitterType == TransmitterType.PS
                        : this.deviceType == DeviceType.TX_75P
                        ? device.transmitterType == TransmitterType.MIP
                        : this.deviceType == DeviceType.DECT;
            }
        } catch (IllegalStateException e) {
            result = false;
        }
        if (!result) return; // Skip transmitters which don't match test criteria

        // On the decoded path, only a low-battery repeat is kept, and it finishes the round once a
        // response has come; plain repeats change nothing.
        if (this.awaitingResponse) {
            for (Device d : this.devices) {
                if (d.equals(device)) {
                    if (device.isLowBatteryFlagSet()) { // Check for low batt flag
                        this.device = device;
                        if (this.alarmResponse != null) {
                            this.cancelTimeout(); // We already received an "Accepted" response
                            this.notifyView();
                        }
                    }
                    return;
                }
            }
        } else {
            // Discard duplicates
            boolean duplicate = false;
            for (Device d : this.devices) {
                if (d.equals(device)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) return;

            // New transmitter received
            this.alarmResponse = null;
            this.devices.clear();
            this.devices.add(device);
            this.device = device;
            // With rawDevice cleared, onAlarmResponse can finish this round only through the
            // decoded device and its low-battery flag.
            this.rawDevice = null; // A raw transmitter from an earlier round no longer counts
            if (this.pollTask != null) this.pollTask.cancel(true);
            if (device.isLowBatteryFlagSet()) {
                this.scheduleTimeout(12000); // 12 seconds
            } else {
                this.scheduleTimeout(5000); // Max 5 seconds to receive accepted
            }
        }
    }

    @Override
    public void onAlarmResponse(AlarmResponse response) {
        if (this.view == null || !this.awaitingResponse) return; // Ignore responses when there is no view or no transmitters
        switch (this.deviceType) {
            case TX_75D:
            case TX_75P:
                // The first response of a round becomes the reference; matchesLastResponse
                // compares it with itself, so it passes when its type and zone fit.
                if (this.alarmResponse == null) this.alarmResponse = response;
                if (this.matchesLastResponse(response)) {
                    // Wait until the transmitter is received with low batt flag
                    if (this.device != null) {
                        if (this.device.isLowBatteryFlagSet()) {
                            this.cancelTimeout();
                            this.notifyView();
                        }
                    } else if (this.rawDevice != null) {
                        this.cancelTimeout();
                        this.notifyView();
                    }
                } else {
                    // A response that does not match clears the reference, so the next response
                    // starts the comparison again.
                    this.alarmResponse = null;
                }
                break;
            case DECT:
                // DECT finishes on any matching response without waiting for a transmitter flag,
                // and a mismatch leaves the reference in place.
                if (this.alarmResponse == null) this.alarmResponse = response;
                if (this.matchesLastResponse(response)) {
                    this.cancelTimeout();
                    this.notifyView();
                }
                break;
        }
    }

    /**
     * Maps each device type to its accepted response type codes; 1171 is accepted for both TX_75D
     * and TX_75P. Throws when no device type is set.
     */
    public boolean matchesResponseType(AlarmResponse response) {
        if (this.deviceType == null) throw new IllegalStateException("Device type was not set (1)");
        switch (this.deviceType) {
            case DECT:
                return response.type == 71;
            case TX_75D:
                return response.type == 35 || response.type == 1171;
            case TX_75P:
                return response.type == 33 || response.type == 1171;
            default:
                return false;
        }
    }

    /**
     * Only TX_75D and TX_75P accept raw transmitters, and only of type W9, so raw transmitters
     * never start a DECT round.
     */
    public boolean matchesRawTransmitter(DeviceRaw rawDevice) {
        if (this.deviceType == null)
            throw new IllegalStateException("Device type was not set (2)");
        switch (this.deviceType) {
            case TX_75D:
            case TX_75P:
                return (rawDevice.transmitterType == TransmitterTypeCR.W9);
            default:
                return false;
        }
    }

    /**
     * In extended mode TX_75P drops AUTO and keeps NORMAL and LOW_BATT. A null alarm type is
     * always rejected.
     */
    public boolean isAlarmAccepted(Device device) {
        if (this.deviceType == null) throw new IllegalStateException("Device type was not set");
        if (device.alarmType == null) return false;
        switch (this.deviceType) {
            case DECT:
                return device.alarmType == AlarmType.NORMAL;
            case TX_75D:
                return device.alarmType == AlarmType.NORMAL
                        || device.alarmType == AlarmType.AUTO
                        || device.alarmType == AlarmType.LOW_BATT;
            case TX_75P:
                return this.extendedMode
                        ? device.alarmType == AlarmType.NORMAL
                        || device.alarmType == AlarmType.LOW_BATT
                        : device.alarmType == AlarmType.AUTO
                        || device.alarmType == AlarmType.NORMAL
                        || device.alarmType == AlarmType.LOW_BATT;
            default:
                return false;
        }
    }

    /**
     * Mirrors isAlarmAccepted for raw alarm types: extended TX_75P drops AUTOTX_POS, and DECT
     * accepts none.
     */
    public boolean isRawAlarmAccepted(DeviceRaw rawDevice) {
        if (this.deviceType == null) throw new IllegalStateException("Device type was not set");
        if (rawDevice.alarmType == null) return false;
        switch (this.deviceType) {
            case TX_75D:
                return rawDevice.alarmType == AlarmTypeCR.BUTTON_1P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_2P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_3P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_LONG
                        || rawDevice.alarmType == AlarmTypeCR.AUTOTX_POS;
            case TX_75P:
                return this.extendedMode
                        ? rawDevice.alarmType == AlarmTypeCR.BUTTON_1P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_2P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_3P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_LONG
                        : rawDevice.alarmType == AlarmTypeCR.BUTTON_1P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_2P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_3P
                        || rawDevice.alarmType == AlarmTypeCR.BUTTON_LONG
                        || rawDevice.alarmType == AlarmTypeCR.AUTOTX_POS;
            default:
                return false;
        }
    }

    public boolean matchesLastResponse(AlarmResponse response) {
        try {
            // With no reference response this throws NullPointerException, which the catch turns
            // into false.
            String lastId = this.alarmResponse.id;
            String id = response.id;
            if (!this.matchesResponseType(response)) return false;
            int serial = response.zone;
            // Zones above 50000 lose 100 only in extended mode.
            if (serial > 50000) {
                if (this.extendedMode) serial -= 100;
            } else {
                // Each pass subtracts 1000 until the value drops below 1000, for at most 20
                // passes; e.g. zone 3266 becomes 2266, 1266, then 266, and extended mode then
                // gives 234. Zone 1000 itself is left unchanged.
                if (serial > 1000)
                    for (int i = 0; i < 20; i++) if ((serial -= 1000) < 1000) break;
                if (this.extendedMode) serial -= 32;
            }
            // The response must also carry the same id as the reference.
            return serial == this.expectedCode && this.alarmResponse.id.equals(response.id);
        } catch (NullPointerException | IllegalStateException ignored) {
            return false; // No previous response or device type not set
        }
    }

    public void scheduleTimeout(long delay) {
        this.awaitingResponse = true;
        // awaitingResponse is set before scheduling, so callbacks already treat the round as open.
        this.timeoutTask = this.scheduler.schedule(new TestPresenterTask(this, 2), delay,
                TimeUnit.MILLISECONDS);
    }

    /**
     * On the first TX_75P pass, unless the button settings ignore the round or press at once, this
     * switches to extended mode and schedules follow-ups instead of reporting a pass. The next
     * pass reports it.
     */
    public void notifyView() {
        switch (this.deviceType) {
            case TX_75P:
                // When the button settings ignore the round or press at once, this branch is
                // skipped and TX_75P reports at once like the other types.
                if (!this.ignoreButton && !this.immediateButton) {
                    if (!this.extendedMode) {
                        // From now on, isAlarmAccepted and isRawAlarmAccepted reject automatic
                        // alarms, and matchesLastResponse subtracts the extended offsets.
                        this.extendedMode = true; // Toggle mode
                        // Updates are posted to the fragment's handler so they run on its looper
                        // thread, not on the scheduler thread.
                        if (this.view != null) {
                            ((TestFragment) this.view).handler.post(new TestFragmentUpdater(((TestFragment) this.view), 1));
                        }
                        if (this.view != null) {
                            ((TestFragment) this.view).handler.post(new TestFragmentUpdater(((TestFragment) this.view), 3));
                        }
                        // Schedules follow-ups at 15 and 30 seconds. Only the 30-second one is
                        // kept in pollTask, which a new transmitter cancels.
                        TestPresenter.this.scheduler.schedule(new TestPresenterTask(this, 1),
                                15L, TimeUnit.SECONDS);
                        TestPresenter.this.pollTask = TestPresenter.this.scheduler
                                .schedule(new TestPresenterTask(this, 0),
                                        30L, TimeUnit.SECONDS);
                    } else {
                        // extendedMode stays true here, so later rounds report directly too.
                        if (this.view != null) {
                            ((TestFragment) this.view)
                                    .onTestPassed(this.alarmResponse, this.deviceType, this.device,
                                            this.rawDevice);
                        }
                    }
                } else {
                    if (this.view != null) {
                        ((TestFragment) this.view)
                                .onTestPassed(this.alarmResponse, this.deviceType, this.device,
                                        this.rawDevice);
                    }
                }
                break;
            case DECT:
            case TX_75D:
                if (this.view != null) {
                    ((TestFragment) this.view)
                            .onTestPassed(this.alarmResponse, this.deviceType,
                                    this.device, this.rawDevice);
                }
                break;
        }
    }

    public void cancelTimeout() {
        // awaitingResponse is cleared first, so later callbacks see the round as closed.
        // cancel(true) may interrupt a timeout that is already running.
        this.awaitingResponse = false;
        if (this.timeoutTask != null) this.timeoutTask.cancel(true);
        this.timeoutTask = null;
    }

}
