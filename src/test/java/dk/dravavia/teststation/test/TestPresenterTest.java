/*
 * Checks, under Robolectric so that Android classes such as Parcel and the fragment work on the
 * JVM, which transmitters, raw transmitters and alarm responses a TestPresenter keeps for each
 * device type. Each test builds presenters through presenter(), which gives it a view, a device
 * type and the sensor id it expects, and records it so tearDown can stop its timeout afterwards.
 * The device, raw and response helpers fill the builders with fixed defaults, so each test sets
 * only the fields it checks. accepts and acceptsRaw feed one message in and report, by object
 * identity, whether the presenter kept it.
 */
package dk.dravavia.teststation.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The presenter's rules for which transmitters and alarm responses pass a device test.
 */
@RunWith(RobolectricTestRunner.class)
public class TestPresenterTest {

    /**
     * Every presenter made by presenter(), so tearDown can stop its scheduled timeout and
     * scheduler and no task from one test runs on into the next.
     */
    private final List<TestPresenter> presenters = new ArrayList<>();

    @After
    public void tearDown() {
        for (TestPresenter presenter : presenters) {
            presenter.cancelTimeout();
            presenter.scheduler.shutdownNow();
        }
    }

    /**
     * The sensor id becomes expectedCode, the number that transmitter serials and response zones
     * are matched against. A fresh TestFragment is the view, and the presenter is recorded for
     * tearDown.
     */
    private TestPresenter presenter(DeviceType deviceType, int sensorId) {
        TestPresenter presenter = new TestPresenter();
        presenter.view = new TestFragment();
        presenter.deviceType = deviceType;
        presenter.expectedCode = sensorId;
        presenters.add(presenter);
        return presenter;
    }

    /**
     * The serial is narrowed to a short, so values above 32767 would wrap: 40000 would become
     * -25536. The decoded fixtures stay at small values such as 234, 266 and 267.
     */
    private static Device device(int serial, TransmitterType transmitterType, AlarmType alarmType) {
        Device.Builder builder = new Device.Builder();
        builder.number = 1;
        builder.serial = (short) serial;
        builder.transmitterType = transmitterType;
        builder.alarmType = alarmType;
        return new Device(builder);
    }

    /**
     * Unlike device(), the raw serial stays an int, so serials above 50000, such as 50334, keep
     * their value. The number and the W9 transmitter type are fixed.
     */
    private static DeviceRaw raw(int serial, AlarmTypeCR alarmType) {
        DeviceRaw.Builder builder = new DeviceRaw.Builder();
        builder.number = 0x0A000001;
        builder.serial = serial;
        builder.transmitterType = TransmitterTypeCR.W9;
        builder.alarmType = alarmType;
        return new DeviceRaw(builder);
    }

    /**
     * The type is narrowed to a short; every type used here, 1171 the largest, fits.
     */
    private static AlarmResponse response(String id, int zone, int type) {
        AlarmResponse.Builder builder = new AlarmResponse.Builder();
        builder.id = id;
        builder.zone = zone;
        builder.type = (short) type;
        return builder.build();
    }

    /**
     * Identity and not equals, so the result is true only if this very object ended up in
     * presenter.device.
     */
    private boolean accepts(TestPresenter presenter, Device device) {
        presenter.onDeviceReceived(device);
        return presenter.device == device;
    }

    private boolean acceptsRaw(TestPresenter presenter, DeviceRaw raw) {
        presenter.onRawDeviceReceived(raw);
        return presenter.rawDevice == raw;
    }

    @Test
    public void transmitterSerialIsTheSensorIdOrAnOffsetAboveIt() {
        // With sensor 234 the accepted serials are 234 itself and 234 + 32 = 266; 267 is refused.
        assertTrue(accepts(presenter(DeviceType.TX_75D, 234), device(234, TransmitterType.PS, AlarmType.NORMAL)));
        assertTrue(accepts(presenter(DeviceType.TX_75D, 234), device(266, TransmitterType.PS, AlarmType.NORMAL)));
        assertFalse(accepts(presenter(DeviceType.TX_75D, 234), device(267, TransmitterType.PS, AlarmType.NORMAL)));
        // Raw serials above 50000 sit 100 above the sensor id instead of 32.
        assertTrue(acceptsRaw(presenter(DeviceType.TX_75D, 50234), raw(50334, AlarmTypeCR.BUTTON_1P)));
        // 50234 + 32 = 50266 is refused, because above 50000 only the offset of 100 counts.
        assertFalse(acceptsRaw(presenter(DeviceType.TX_75D, 50234), raw(50266, AlarmTypeCR.BUTTON_1P)));
        // Below 50000 a raw serial uses the same offset of 32 as a decoded one: 234 + 32 = 266.
        assertTrue(acceptsRaw(presenter(DeviceType.TX_75D, 234), raw(266, AlarmTypeCR.BUTTON_1P)));
    }

    @Test
    public void responseZoneLosesItsThousandsAndInTheExtendedRoundThirtyTwo() {
        TestPresenter presenter = presenter(DeviceType.TX_75D, 234);
        presenter.alarmResponse = response("A", 234, 35);
        // A response with the same id and zone as the stored one matches. Zone 3234 also matches,
        // because dropping the thousands leaves 234.
        assertTrue(presenter.matchesLastResponse(response("A", 234, 35)));
        assertTrue(presenter.matchesLastResponse(response("A", 3234, 35)));
        assertFalse(presenter.matchesLastResponse(response("A", 235, 35)));
        assertFalse(presenter.matchesLastResponse(response("B", 234, 35)));

        // In the extended round, zone 1266 loses its thousands to give 266, and 266 - 32 = 234
        // matches. A plain 234 now fails.
        presenter.extendedMode = true;
        assertTrue(presenter.matchesLastResponse(response("A", 1266, 35)));
        assertFalse(presenter.matchesLastResponse(response("A", 234, 35)));
    }

    @Test
    public void eachDeviceTypeTakesItsOwnResponseTypes() {
        TestPresenter tx75d = presenter(DeviceType.TX_75D, 234);
        TestPresenter tx75p = presenter(DeviceType.TX_75P, 234);
        TestPresenter dect = presenter(DeviceType.DECT, 234);
        // TX_75D takes types 35 and 1171 but not 33, TX_75P takes 33 and 1171 but not 35, and DECT
        // takes 71 but not 1171.
        assertTrue(tx75d.matchesResponseType(response("A", 234, 35)));
        assertTrue(tx75d.matchesResponseType(response("A", 234, 1171)));
        assertFalse(tx75d.matchesResponseType(response("A", 234, 33)));
        assertTrue(tx75p.matchesResponseType(response("A", 234, 33)));
        assertTrue(tx75p.matchesResponseType(response("A", 234, 1171)));
        assertFalse(tx75p.matchesResponseType(response("A", 234, 35)));
        assertTrue(dect.matchesResponseType(response("A", 234, 71)));
        assertFalse(dect.matchesResponseType(response("A", 234, 1171)));
    }

    @Test
    public void eachDeviceTypeTakesItsOwnTransmittersAndAlarmTypes() {
        // TX_75D takes a PS transmitter with an AUTO alarm but refuses ALIVE and any MIP. TX_75P
        // takes MIP. DECT refuses the PS and raw fixtures here.
        assertTrue(accepts(presenter(DeviceType.TX_75D, 234), device(234, TransmitterType.PS, AlarmType.AUTO)));
        assertFalse(accepts(presenter(DeviceType.TX_75D, 234), device(234, TransmitterType.PS, AlarmType.ALIVE)));
        assertFalse(accepts(presenter(DeviceType.TX_75D, 234), device(234, TransmitterType.MIP, AlarmType.NORMAL)));
        assertTrue(accepts(presenter(DeviceType.TX_75P, 234), device(234, TransmitterType.MIP, AlarmType.AUTO)));
        assertFalse(accepts(presenter(DeviceType.DECT, 234), device(234, TransmitterType.PS, AlarmType.LOW_BATT)));
        assertFalse(acceptsRaw(presenter(DeviceType.DECT, 234), raw(234, AlarmTypeCR.BUTTON_1P)));

        // The extended round wants the button: automatic alarms no longer count.
        TestPresenter extended = presenter(DeviceType.TX_75P, 234);
        extended.extendedMode = true;
        assertFalse(accepts(extended, device(234, TransmitterType.MIP, AlarmType.AUTO)));
        assertFalse(acceptsRaw(extended, raw(234, AlarmTypeCR.AUTOTX_POS)));
        // A long press is still a button press, so the extended round keeps it.
        assertTrue(acceptsRaw(extended, raw(234, AlarmTypeCR.BUTTON_LONG)));
    }

    @Test
    public void duplicatesAreDroppedAndALowBatteryRepeatIsKept() {
        TestPresenter presenter = presenter(DeviceType.TX_75D, 234);
        Device first = device(234, TransmitterType.PS, AlarmType.NORMAL);
        // The first matching transmitter starts the wait for its response, with a timeout of at
        // most 5 s.
        presenter.onDeviceReceived(first);
        assertTrue(presenter.awaitingResponse);
        assertTrue(presenter.timeoutTask.getDelay(TimeUnit.MILLISECONDS) <= 5000);

        // A repeat while waiting is kept only with the low battery flag.
        presenter.onDeviceReceived(device(234, TransmitterType.PS, AlarmType.AUTO));
        assertSame(first, presenter.device);
        Device lowBattery = device(234, TransmitterType.PS, AlarmType.LOW_BATT);
        presenter.onDeviceReceived(lowBattery);
        assertSame(lowBattery, presenter.device);

        // Once the wait is over, the same transmitter again is a duplicate.
        presenter.cancelTimeout();
        // The wait has ended, and the test expects this repeat of serial 234 to start no new wait.
        presenter.onDeviceReceived(device(234, TransmitterType.PS, AlarmType.NORMAL));
        assertFalse(presenter.awaitingResponse);

        // A transmitter that arrives with low battery gets 12 s for its response.
        TestPresenter low = presenter(DeviceType.TX_75D, 234);
        low.onDeviceReceived(lowBattery);
        // More than the 5 s that the ordinary wait above gets.
        assertTrue(low.timeoutTask.getDelay(TimeUnit.MILLISECONDS) > 5000);
    }

    @Test
    public void aMismatchedResponseIsDroppedSoTheNextOneCounts() {
        TestPresenter presenter = presenter(DeviceType.TX_75D, 234);
        presenter.onDeviceReceived(device(234, TransmitterType.PS, AlarmType.NORMAL));
        // Zone 235 does not match sensor 234, so the presenter does not keep the response. It
        // keeps waiting, and the next response is judged afresh.
        presenter.onAlarmResponse(response("A", 235, 35));
        assertNull(presenter.alarmResponse);
        AlarmResponse matching = response("A", 234, 35);
        presenter.onAlarmResponse(matching);
        // Stored, and still awaiting, as the assertion after it shows.
        assertSame(matching, presenter.alarmResponse);
        assertTrue(presenter.awaitingResponse);
    }

    @Test
    public void aRawTransmitterIsJudgedWithoutAnEarlierDecodedOne() {
        TestPresenter presenter = presenter(DeviceType.TX_75P, 234);
        presenter.onDeviceReceived(device(234, TransmitterType.MIP, AlarmType.NORMAL));
        presenter.cancelTimeout();
        // The raw transmitter replaces the decoded one, which the test expects to be cleared.
        presenter.onRawDeviceReceived(raw(234, AlarmTypeCR.BUTTON_1P));
        assertNull(presenter.device);
        // Its response passes the round at once, with no wait for the decoded one's low battery.
        presenter.onAlarmResponse(response("A", 234, 33));
        assertTrue(presenter.extendedMode);
    }

    @Test
    public void aRawTransmitterAboveTheShortRangeKeepsItsSerialInAParcel() {
        DeviceRaw raw = raw(50334, AlarmTypeCR.BUTTON_1P);
        Parcel parcel = Parcel.obtain();
        raw.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        // Compares with equals, since the parcel yields a new object.
        assertEquals(raw, DeviceRaw.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
