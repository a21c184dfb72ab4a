/*
 * Shows the pass screen for a tested device. The fragment builds its views in onCreateView. In
 * onStart it queues a delayed DispatchTask on the presenter's single-thread scheduler and, when
 * arguments are present, copies the device type, device, raw device and alarm response from them
 * into the SuccessPresenter. Those values fill the texts: the success message, the alarm's id, a
 * battery line, whether the customer is known, and the customer's name and phone. Message texts
 * come from the default shared preferences, falling back to bundled strings, and onDestroy shuts
 * the scheduler down.
 */
package dk.dravavia.teststation.result.success;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callbacks.DispatchTask;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.DeviceType;

import result.ResultButtonClickListener;

import java.util.concurrent.TimeUnit;

/**
 * Shown when a device passes the test.
 */
public class SuccessFragment extends Fragment implements SuccessView {

  public static final int DEFAULT_STATE = 0;

  public final SuccessPresenter presenter;

  public SharedPreferences preferences;

  public TextView successView;
  public TextView deviceIdView;
  public TextView userDataView;
  public TextView batteryView;
  public TextView batteryTextView;
  public TextView extraInfoView;

  @ColorInt
  public int greenColor;
  @ColorInt
  public int yellowColor;

  public SuccessFragment() {
    this.presenter = new SuccessPresenter();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Resolved once here and used later by setBatteryState to colour the battery text.
    greenColor = ContextCompat.getColor(getActivity(), R.color.green_light);
    yellowColor = ContextCompat.getColor(getActivity(), R.color.yellow_dark);

    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_success, container, false);

    deviceIdView = view.findViewById(R.id.deviceIdTv);
    successView = view.findViewById(R.id.successTv);
    batteryView = view.findViewById(R.id.battery);
    batteryTextView = view.findViewById(R.id.batteryTv);
    extraInfoView = view.findViewById(R.id.extraInfoTv);
    userDataView = view.findViewById(R.id.userDataTv);

    final TextView deviceIdMessageView = view.findViewById(R.id.deviceId);
    // This label is set once when the view is built, while the other texts are set again on each
    // start.
    deviceIdMessageView.setText(preferences.getString("test_device_id_message_key", getString(R.string.device_id)));

    view.findViewById(R.id.okBtn).setOnClickListener(new ResultButtonClickListener(this));

    // The presenter.view checks in onStart depend on this being non-null only between onCreateView
    // and onDestroyView.
    presenter.view = this;

    return view;
  }

  @Override
  public void onDestroyView() {
    presenter.view = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // The return home is of no use once the screen is gone, so the scheduler's thread ends here.
    presenter.scheduler.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Run the dispatch task after 30 seconds
    final DispatchTask task = new DispatchTask(presenter);
    presenter.scheduler.schedule(task, 30, TimeUnit.SECONDS);

    // Nothing to show without arguments
    if (getArguments() == null) {
      return;
    }

    // Bundle.getInt yields 0 when the key is absent, and that 0 is then looked up like any other
    // code.
    presenter.deviceType = DeviceType.byCode.get(getArguments().getInt("device_type_bundle"));
    presenter.device = (Device) getArguments().getParcelable("device_bundle");
    presenter.deviceRaw = (DeviceRaw) getArguments().getParcelable("device_raw_bundle");
    presenter.alarmResponse = (AlarmResponse) getArguments().getParcelable("alarm_bundle");

    if (presenter.view != null) {
      successView.setText(preferences.getString("test_success_message_key", getString(R.string.device_is_ok)));
    }

    if (presenter.alarmResponse != null && presenter.view != null) {
      deviceIdView.setText(presenter.alarmResponse.id);
    }

    // A DECT device hides both battery views, and any other type, including a null one, takes the
    // else branch.
    if (presenter.deviceType == DeviceType.DECT) {
      if (presenter.view != null) {
        batteryTextView.setVisibility(View.INVISIBLE);
        batteryView.setVisibility(View.INVISIBLE);
      }
    } else {
      if (presenter.device != null && presenter.view != null) {
        setBatteryState(presenter.device.isLowBatteryFlagSet());
      }
      // When both device and deviceRaw are present, the raw device's flag is applied last and
      // decides the shown state.
      if (presenter.deviceRaw != null && presenter.view != null) {
        setBatteryState(presenter.deviceRaw.isLowBatteryFlagSet());
      }
    }
    if (presenter.alarmResponse != null && presenter.view != null) {
      // A non-empty customer name alone is taken to mean the device is found in the system, and
      // the phone is not checked here.
      extraInfoView.setText(
              (!TextUtils.isEmpty(presenter.alarmResponse.customerName)
                      ? preferences.getString("test_device_exist_in_system_message_key", getString(R.string.found_in_database))
                      : preferences.getString("not_found_message_key", getString(R.string.not_found_in_database))));
    }

    if (presenter.alarmResponse != null && presenter.view != null) {

      final String name = presenter.alarmResponse.customerName;
      final String phoneNumber = presenter.alarmResponse.customerPhone;

      final String userData;
      // With name "A" and a null phone the text is "A", and with an empty name and phone "5" it is
      // "5". The two are joined with a comma only when both are non-empty.
      if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber)) {
        userData = (new StringBuilder()).append(name != null ? name : "")
                .append(phoneNumber != null ? phoneNumber : "").toString();
      } else {
        userData = name + ", " + phoneNumber;
      }

      userDataView.setText(userData);
    }
  }

  /**
   * A low flag shows the low-battery string in yellow, otherwise the full string in green. It uses
   * the views and colours, so it must run after onCreate and onCreateView.
   */
  public void setBatteryState(final boolean lowBattery) {
    batteryTextView.setText(lowBattery ? R.string.low_battery : R.string.full);
    batteryTextView.setTextColor(lowBattery ? yellowColor : greenColor);
  }
}
