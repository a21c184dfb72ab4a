/*
 * Applies one view change to the test fragment, chosen by mode. Mode 0 shows the spinner in place
 * of the success icon, mode 1 swaps them back, mode 2 shows the repeat-button message, and any
 * other mode shows the press-button message. TestPresenterTask posts mode 2 through the fragment's
 * handler.
 */
package testui;

import android.view.View;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.test.TestFragment;

public final class TestFragmentUpdater implements Runnable {

    public final int mode;
    public final TestFragment fragment;

    public TestFragmentUpdater(final TestFragment fragment, final int mode) {
        super();

        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                fragment.successIcon.setVisibility(View.INVISIBLE);
                fragment.spinner.setVisibility(View.VISIBLE);

                break;

            default:
                // The message comes from shared preferences and falls back to the built-in string
                // resource when the key is unset.
                fragment.messageView.setText(fragment.preferences.getString(
                        "test_press_button_message_key",
                        fragment.getString(R.string.push_button_test_alarm)));
                break;

            case 1:
                fragment.spinner.setVisibility(View.INVISIBLE);
                fragment.successIcon.setVisibility(View.VISIBLE);

                break;

            case 2:
                fragment.messageView.setText(fragment.preferences.getString(
                        "test_not_received_alarm_message_key",
                        fragment.getString(R.string.repeat_push_button)));
                break;
        }
    }
}
