/*
 * Runs the on-screen device test. It loads settings into a TestPresenter and binds to
 * CommunicationService so the presenter receives alarm responses and device data. It posts the
 * opening status and messages to the main thread and schedules a poll 30 seconds after each start.
 * onCreateView attaches the view and resets results, onStart binds and schedules, onDestroyView
 * detaches and cancels, and onStop unbinds. Results come back through onTestPassed and
 * onTestFailed, which raise saved counters and hand over to the host activity, which must be a
 * TestStationView.
 */
package dk.dravavia.teststation.test;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.listeners.PacketHandlerRunnable;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.application.TestStationView;
import dk.dravavia.teststation.network.CommunicationService;

import testui.ResponseTextUpdater;
import testui.TestFragmentUpdater;
import testui.TestPresenterTask;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TestFragment extends Fragment implements TestView, ServiceConnection {


    /**
     * Tied to the main looper, so runnables posted here run on the UI thread no matter which
     * thread posts them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final TestPresenter presenter = new TestPresenter();

    public ImageView successIcon;

    public TextView titleView;

    public TextView messageView;

    public ProgressBar spinner;

    public SharedPreferences preferences;


    public TestFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String id = preferences.getString("sensor_id_key", "-1");
        // The stored id must be integer text. A non-numeric value makes parseInt throw
        // NumberFormatException; a missing key gives -1.
        presenter.expectedCode = Integer.parseInt(id);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.process, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_process, container, false);

        successIcon = v.findViewById(R.id.successIv);
        spinner = v.findViewById(R.id.spinnerPb);
        titleView = v.findViewById(R.id.titleTv);
        messageView = v.findViewById(R.id.messageTv);

        // The presenter outlives view re-creation, so after attaching this view the lines below
        // discard any timeout, devices and results left by an earlier view, and each view starts a
        // fresh test.
        presenter.view = this;
        presenter.cancelTimeout();
        presenter.devices.clear();
        presenter.alarmResponse = null;
        presenter.device = null;
        presenter.ignoreButton = preferences.getBoolean("button_ignore_key", false);
        presenter.immediateButton = preferences.getBoolean("button_immediate_key", false);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Detaches the presenter before the views go away; cancel(true) also interrupts a poll
        // that is already running.
        presenter.view = null;
        ScheduledFuture pollTask = presenter.pollTask;
        if (pollTask != null)
            pollTask.cancel(true);
        presenter.cancelTimeout();

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancelTest) {
            // Returns true whether or not a view is attached, so the cancel item is always
            // consumed. Navigating requires the attached fragment's activity to be a
            // TestStationView.
            if (presenter.view != null)
                ((TestStationView) ((TestFragment) presenter.view).getActivity()).navigateHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        CommunicationService s = ((CommunicationService.Binder) service).getService();
        // Both listener slots point at the same presenter. Nothing here clears them when the
        // service disconnects.
        s.alarmResponseListener = presenter;
        s.deviceDataListener = presenter;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(getActivity(), CommunicationService.class);
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later on the
        // main thread, so the listeners are not yet set when onStart returns.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);

        if (getArguments() != null) {
            Bundle b = getArguments();
            // A missing key reads as 0, which matches no DeviceType, so deviceType becomes null
            // and neither the DECT nor the TX_75P branch below applies.
            int deviceTypeCode = b.getInt("device_type_bundle");
            presenter.deviceType = DeviceType.byCode.get(deviceTypeCode);
        }

        if (presenter.view != null) {
            TestFragment view = (TestFragment) presenter.view;
            view.handler.post(new ResponseTextUpdater(view, true));
        }
        if (presenter.view != null) {
            TestFragment view = (TestFragment) presenter.view;
            view.handler.post(new TestFragmentUpdater(view, 0));
        }

        if (presenter.view != null) {
            DeviceType deviceType = presenter.deviceType;
            TestFragment f = (TestFragment) presenter.view;
            String string;
            // && binds tighter than ||. DECT always gets the flash-and-press message, TX_75P gets
            // it only when the immediate-button setting is on, and every other type gets the hold
            // message. A stored preference string overrides the default resource text.
            if (deviceType == DeviceType.DECT || deviceType == DeviceType.TX_75P && f
                    .preferences
                    .getBoolean("button_immediate_key",
                            false))
                string = f
                        .preferences
                        .getString("test_wait_for_flash_and_press_button_message_key",
                                f.getString(R.string.hold_device_to_idt_and_press_button));
            else
                string = f
                        .preferences
                        .getString("test_start_hold_device_message_key",
                                f.getString(R.string.hold_device_to_idt));
            f.handler.post(new PacketHandlerRunnable(f, string));
        }

        // The first poll runs 30 seconds after the test screen starts; one from an earlier start
        // is cancelled, so only one runs.
        if (presenter.pollTask != null)
            presenter.pollTask.cancel(true);
        presenter.pollTask =
                presenter.scheduler.schedule(new TestPresenterTask(presenter, 0),
                        30, TimeUnit.SECONDS);

        // Only DECT tests start out waiting for a response; for other types awaitingResponse keeps
        // whatever value it already had.
        if (presenter.deviceType == DeviceType.DECT)
            presenter.awaitingResponse = true;
    }

    @Override
    public void onStop() {
        getActivity().unbindService(this);
        super.onStop();
    }

    public void onTestPassed(AlarmResponse alarmResponse,
                             DeviceType deviceType,
                             Device device,
                             DeviceRaw deviceRaw) {
        // A missing counter reads as 0, so the first pass stores 1. apply updates the in-memory
        // value at once and writes to disk in the background.
        int counter = preferences.getInt("test_passed_counter_key", 0) + 1;
        preferences.edit().putInt("test_passed_counter_key", counter).apply();

        ((TestStationView) getActivity()).showAlarm(alarmResponse, deviceType, device, deviceRaw);
    }

    /**
     * Counts the failure, then has the host show the failure screen.
     */
    public void onTestFailed() {
        int counter = preferences.getInt("test_failed_counter_key", 0) + 1;
        preferences.edit().putInt("test_failed_counter_key", counter).apply();

        ((TestStationView) getActivity()).showFailure();
    }
}
