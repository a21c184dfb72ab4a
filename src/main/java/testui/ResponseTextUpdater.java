/*
 * Sets the test screen's title to either a waiting-for-server message or an alarm-received
 * message, chosen when the updater is constructed.
 */
package testui;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.test.TestFragment;

public final class ResponseTextUpdater implements Runnable {

    public final TestFragment fragment;
    public final boolean awaitingResponse;

    public ResponseTextUpdater(final TestFragment fragment, final boolean awaitingResponse) {
        super();

        this.fragment = fragment;
        this.awaitingResponse = awaitingResponse;
    }

    @Override
    public final void run() {
        // true shows the waiting text; false shows the success text.
        fragment.titleView.setText(awaitingResponse ? R.string.wait_for_server_response
                : R.string.alarm_successfully_received);
    }
}
