package testui;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.test.TestFragment;

/**
 * Sets view text, so it must run on the UI thread.
 */
public final class ResponseTextUpdater implements Runnable {

    public final TestFragment fragment;
    public final boolean received;

    public ResponseTextUpdater(final TestFragment fragment, final boolean received) {
        super();

        this.fragment = fragment;
        this.received = received;
    }

    @Override
    public final void run() {
        final TestFragment fragment = this.fragment;
        final boolean received = this.received;

        // true selects the wait-for-response text and false the received text.
        fragment.titleView.setText(received ? R.string.wait_for_server_response : R.string.alarm_successfully_received);
    }
}
