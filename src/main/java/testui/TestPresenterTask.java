/*
 * Carries out one timed step of the test presenter, chosen by mode. Mode 0 reports failure to the
 * view, and mode 1 has the view show the repeat-button message through its handler. Any other mode
 * settles the wait: if an alarm response is present, it stops the timeout and notifies the view;
 * if not, it cancels polling and the timeout and fails the test.
 */
package testui;

import dk.dravavia.teststation.test.TestFragment;
import dk.dravavia.teststation.test.TestPresenter;
import dk.dravavia.teststation.test.TestView;

import java.util.concurrent.ScheduledFuture;

public final class TestPresenterTask implements Runnable {

    public final int mode;
    public final TestPresenter presenter;

    public TestPresenterTask(final TestPresenter presenter, final int mode) {
        super();

        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                if (presenter.alarmResponse != null) {
                    presenter.cancelTimeout();
                    presenter.notifyView();
                } else  {
                    final ScheduledFuture pollTask = presenter.pollTask;

                    if (pollTask != null) {
                        // cancel(true) may interrupt a poll that is already running.
                        pollTask.cancel(true);
                    }

                    presenter.cancelTimeout();

                    final TestView testView = presenter.view;

                    // A null view skips only the UI update; a non-null view must be a TestFragment
                    // or the cast fails.
                    if (testView != null) {
                        ((TestFragment) testView).onTestFailed();
                    }
                }

                break;

            case 1:
                final TestView currentView = presenter.view;

                if (currentView != null) {
                    final TestFragment view = (TestFragment) currentView;
                    // Posting through the fragment's handler runs the text change on that
                    // handler's thread.
                    view.handler.post(new TestFragmentUpdater(view, 2));
                }

                break;

            case 0:
                final TestView testView = presenter.view;

                if (testView != null) {
                    final TestFragment fragment = (TestFragment)testView;
                    fragment.onTestFailed();
                }

                break;
        }
    }
}
