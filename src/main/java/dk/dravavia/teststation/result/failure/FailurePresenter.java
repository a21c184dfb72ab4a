/*
 * Holds the failure screen's single-thread scheduler and a view reference that the fragment sets
 * and clears.
 */
package dk.dravavia.teststation.result.failure;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Test failed presenter.
 */
public class FailurePresenter {
  public final ScheduledExecutorService scheduler;
  public FailureView view;

  public FailurePresenter() {
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
  }

}
