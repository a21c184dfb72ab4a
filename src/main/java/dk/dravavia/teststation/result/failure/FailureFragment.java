/*
 * Shows the failure screen. The message comes from the default shared preferences, falling back to
 * a bundled string, and the OK button gets a click listener bound to this fragment. A
 * FailurePresenter created with the fragment owns a single-thread scheduler: each onStart queues a
 * DispatchTask on it with a delay, and onDestroy shuts that scheduler down. The presenter's view
 * reference is set when the view is built and cleared when it is torn down.
 */
package dk.dravavia.teststation.result.failure;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callbacks.DispatchTask;

import dk.dravavia.teststation.R;

import result.ResultButtonClickListener;

import java.util.concurrent.TimeUnit;

/**
 * Shown when a device fails the test.
 */
public class FailureFragment extends Fragment implements FailureView {

  public static final int DEFAULT_STATE = 0;

  public final FailurePresenter presenter;
  public SharedPreferences preferences;
  public TextView messageView;

  public FailureFragment() {
    this.presenter = new FailurePresenter();
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Loaded here, before onStart, because onStart reads the failure message from it.
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle
          savedInstanceState) {

    final View view = inflater.inflate(R.layout.fragment_failure, container, false);
    messageView = view.findViewById(R.id.failureMessageTv);

    view.findViewById(R.id.okBtn).setOnClickListener(new ResultButtonClickListener(this));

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
    // Each onStart queues a new task, and a task queued by an earlier start is not cancelled here.
    presenter.scheduler.schedule(task, 30, TimeUnit.SECONDS);

    // Read on every start, so a message changed in settings shows the next time this screen
    // starts.
    messageView.setText(preferences.getString("test_failure_message_key",
            getString(R.string.defective_device_info)));
  }
}
