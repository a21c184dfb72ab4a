/*
 * Tests each device test from the home screen button to the result screen, with the server script
 * supplying device data and alarm responses on request. Each test starts a linked app with sensor
 * id 234 and presses a device button through press. It then writes lines to the server with send
 * and waits for the screen the presenter moves to. The assertions read the labels and the pass and
 * fail counters kept in shared preferences.
 */
package dk.dravavia.teststation.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.Station;
import dk.dravavia.teststation.home.HomeFragment;
import dk.dravavia.teststation.result.failure.FailureFragment;
import dk.dravavia.teststation.result.success.SuccessFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each device test as a person runs it: a home screen button, the transmitter and the alarm system
 * played by the stand-in server, and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTestFlowTest {

    private final Station station = new Station();

    @Before
    public void setUp() throws Exception {
        station.startLinked("234");
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
    }

    private TestFragment press(int button) {
        station.activity.findViewById(button).performClick();
        station.idle();
        // The cast fails if the button did not open a TestFragment.
        TestFragment fragment = (TestFragment) station.screen();
        // Data sent before the presenter becomes the device data listener would miss it, so tests
        // send only after this wait.
        station.await(() -> station.service.deviceDataListener == fragment.presenter);
        return fragment;
    }

    private String text(int id) {
        return ((TextView) station.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tx75dPassesOnItsTransmitterAndAlarmResponse() throws Exception {
        TestFragment fragment = press(R.id.deviceTx75D);
        assertEquals(View.VISIBLE, fragment.spinner.getVisibility());
        assertEquals("Hold the device to the IDT", text(R.id.messageTv));

        // Device data first, then the matching alarm response. Both are needed for a pass, as the
        // failure test shows.
        station.send("dev 234 5 1");
        station.send("alarm 0A000001 3234 35 Anna 5551234");
        station.await(() -> station.screen() instanceof SuccessFragment);

        assertEquals("The device is OK", text(R.id.successTv));
        assertEquals("0A000001", text(R.id.deviceIdTv));
        assertEquals("Low", text(R.id.batteryTv));
        assertEquals("Found in the database", text(R.id.extraInfoTv));
        assertEquals("Anna, 5551234", text(R.id.userDataTv));
        // Nothing in this class sets the passed counter, so one pass leaves it at 1.
        assertEquals(1, Station.preferences().getInt("test_passed_counter_key", 0));

        SuccessFragment success = (SuccessFragment) station.screen();
        station.activity.findViewById(R.id.okBtn).performClick();
        station.idle();
        assertTrue(station.screen() instanceof HomeFragment);
        // The screen's return-home thread ends with it.
        assertTrue(success.presenter.scheduler.isShutdown());
    }

    @Test
    public void tx75pPassesAfterItsExtendedButtonRound() throws Exception {
        TestFragment fragment = press(R.id.deviceTx75P);
        assertEquals("Hold the device to the IDT", text(R.id.messageTv));

        station.send("raw 234 6");
        station.send("alarm 0A000001 234 33");
        // The first round only shows the success icon and switches the presenter to extended mode
        // with a new prompt. The second round, with 266 in place of 234, ends the test.
        station.await(() -> fragment.successIcon.getVisibility() == View.VISIBLE);
        assertEquals("Push the button to send a test alarm", text(R.id.messageTv));
        assertTrue(fragment.presenter.extendedMode);

        station.send("raw 266 1");
        station.send("alarm 0A000001 266 33");
        station.await(() -> station.screen() instanceof SuccessFragment);
        assertEquals("Full", text(R.id.batteryTv));
        assertEquals("Not found in the database", text(R.id.extraInfoTv));
    }

    @Test
    public void tx75pWithTheImmediateButtonPassesInOneRound() throws Exception {
        // With the immediate button set, the prompt asks for a button press and one round is
        // enough.
        Station.preferences().edit().putBoolean("button_immediate_key", true).commit();
        press(R.id.deviceTx75P);
        assertEquals("Hold the device to the IDT, wait for the flash and press the button", text(R.id.messageTv));

        station.send("raw 234 1");
        station.send("alarm 0A000001 234 1171");
        station.await(() -> station.screen() instanceof SuccessFragment);
    }

    @Test
    public void dectPassesOnItsAlarmResponseAlone() throws Exception {
        press(R.id.deviceDect);
        assertEquals("Hold the device to the IDT, wait for the flash and press the button", text(R.id.messageTv));

        // DECT needs no device data line: the alarm response alone passes, and the battery label
        // is hidden.
        station.send("alarm D1 234 71 Bo");
        station.await(() -> station.screen() instanceof SuccessFragment);
        assertEquals(View.INVISIBLE, station.activity.findViewById(R.id.batteryTv).getVisibility());
        assertEquals("Bo", text(R.id.userDataTv));
    }

    @Test
    public void transmitterWithoutAlarmResponseFails() throws Exception {
        press(R.id.deviceTx75D);
        // Device data with no alarm response ends on the failure screen and counts one failed
        // test.
        station.send("dev 234");
        station.await(() -> station.screen() instanceof FailureFragment);

        assertEquals("The device is defective", text(R.id.failureMessageTv));
        assertEquals(1, Station.preferences().getInt("test_failed_counter_key", 0));
        FailureFragment failure = (FailureFragment) station.screen();
        station.activity.findViewById(R.id.okBtn).performClick();
        station.idle();
        assertTrue(station.screen() instanceof HomeFragment);
        assertTrue(failure.presenter.scheduler.isShutdown());
    }

    @Test
    public void cancelFromTheMenuReturnsHome() throws Exception {
        press(R.id.deviceTx75D);
        // Cancel is triggered as a toolbar menu action, the same handler a tap on the item runs.
        station.activity.toolbar.getMenu().performIdentifierAction(R.id.cancelTest, 0);
        station.idle();
        assertTrue(station.screen() instanceof HomeFragment);
    }
}
