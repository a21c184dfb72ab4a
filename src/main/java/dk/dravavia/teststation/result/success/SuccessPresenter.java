/*
 * Holds the pass screen's state. This is the single-thread scheduler made with the presenter, the
 * device data copied from the fragment's arguments on each start, and the view reference, which
 * the fragment sets in onCreateView and clears in onDestroyView.
 */
package dk.dravavia.teststation.result.success;

import android.support.annotation.Nullable;

import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.DeviceType;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Success presenter.
 */
public class SuccessPresenter {
  public final ScheduledExecutorService scheduler;
  public DeviceType deviceType;
  @Nullable
  public Device device;
  @Nullable
  public DeviceRaw deviceRaw;
  @Nullable
  public AlarmResponse alarmResponse;
  @Nullable
  public SuccessView view;

  public SuccessPresenter() {
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
  }
}
