package testui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.test.TestFragment;

/**
 * Mode selects one UI update; view changes must run on the UI thread.
 */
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
        final TestFragment fragment = this.fragment;
        // Mode 0 shows the spinner, 1 the success icon and 2 the repeat message; any other value
        // shows the press-button message.
        switch (mode) {
            case 0:
                // Hiding one view while showing the other keeps only one visible.
                fragment.successIcon.setVisibility(View.INVISIBLE);
                fragment.spinner.setVisibility(View.VISIBLE);

                break;

            default:
                final TextView messageView = fragment.messageView;
                final SharedPreferences preferences = fragment.preferences;
                final String pressButtonMessage = fragment.getString(R.string.push_button_test_alarm);

                // A stored preference overrides the built-in string, which serves only as the
                // fallback.
                messageView.setText(preferences.getString("test_press_button_message_key", pressButtonMessage));
                break;

            case 1:
                fragment.spinner.setVisibility(View.INVISIBLE);
                fragment.successIcon.setVisibility(View.VISIBLE);

                break;

            case 2:
                final TextView messageView1 = fragment.messageView;
                final SharedPreferences preferences1 = fragment.preferences;
                final String repeatMessageTwo = fragment.getString(R.string.repeat_push_button);

                messageView1.setText(preferences1.getString("test_not_received_alarm_message_key", repeatMessageTwo));
                break;
        }
    }
}
