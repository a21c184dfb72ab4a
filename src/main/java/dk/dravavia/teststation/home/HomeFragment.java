/*
 * Shows the home screen: a caption, a message and three device buttons, whose texts and visibility
 * come from the app's default shared preferences. onCreate fetches the preferences, and
 * onCreateView inflates the layout, wires the buttons and fills the views once. Between onStart
 * and onStop a held SettingsChangeListener is registered, and onPreferenceChanged refreshes only
 * the group of views whose key changed, so device flags and start-screen texts update
 * independently.
 */
package dk.dravavia.teststation.home;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import home.listeners.DeviceButtonListener;
import home.listeners.SettingsChangeListener;

import dk.dravavia.teststation.R;

public class HomeFragment extends Fragment {
    public final static int DEFAULT_VALUE = 0;
    /**
     * Set in onCreate, which runs before onCreateView, so the update methods can read it once the
     * views exist.
     */
    public SharedPreferences preferences;
    public ImageButton tx75dButton;
    public ImageButton tx75pButton;
    public ImageButton dectButton;
    public TextView captionView;
    public TextView messageView;
    /**
     * Held here because preferences keep their listeners only weakly, and so that onStop
     * unregisters the one onStart registered.
     */
    public final SettingsChangeListener settingsChangeListener = new SettingsChangeListener(this, 1);

    /**
     * Maps a changed key to the views it affects: any of the three device flags reruns all three
     * visibility checks, either start-screen text refreshes both texts, and any other key changes
     * nothing.
     */
    public void onPreferenceChanged(String key) {
        switch (key) {
            case "tx75d_key":
            case "tx75p_key":
            case "dect_key":
                updateDeviceVisibility();
                break;
            case "start_screen_caption_key":
            case "start_screen_message_key":
                updateStartScreen();
                break;
            default:
                break;
        }
    }

    /**
     * A missing key counts as enabled, so with no stored flags all three buttons show; GONE,
     * unlike INVISIBLE, also frees the button's space in the layout.
     */
    public final void updateDeviceVisibility() {
        /* Visibility according to device configuration */
        tx75dButton.setVisibility(preferences.getBoolean("tx75d_key", true) ?
            View.VISIBLE : View.GONE);

        tx75pButton.setVisibility(preferences.getBoolean("tx75p_key", true) ?
            View.VISIBLE : View.GONE);

        dectButton.setVisibility(preferences.getBoolean("dect_key", true) ?
            View.VISIBLE : View.GONE);
    }

    /**
     * Absent texts show the literal N/A rather than an empty view.
     */
    public final void updateStartScreen() {
        captionView.setText(preferences.getString(
            "start_screen_caption_key", "N/A"));

        messageView.setText(preferences.getString(
            "start_screen_message_key", "N/A"));
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Preferences */
        preferences = PreferenceManager
            .getDefaultSharedPreferences(getActivity());
    }

    /**
     * Instantiates the fragment's user interface.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView =
            inflater.inflate(R.layout.fragment_home, container, false);

        tx75dButton = fragmentView
            .findViewById(R.id.deviceTx75D);
        tx75dButton.setOnClickListener(new DeviceButtonListener(this, 0));

        tx75pButton = fragmentView
            .findViewById(R.id.deviceTx75P);
        tx75pButton.setOnClickListener(new DeviceButtonListener(this, 1));

        dectButton = fragmentView
            .findViewById(R.id.deviceDect);
        dectButton.setOnClickListener(new DeviceButtonListener(this, 2));

        captionView = fragmentView
            .findViewById(R.id.startCaptionTv);
        messageView = fragmentView
            .findViewById(R.id.startMessageTv);

        // The views are filled here because the change listener is only registered in onStart and
        // reports later changes, not the current values.
        updateStartScreen();
        updateDeviceVisibility();

        return fragmentView;
    }

    /**
     * Called when the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        preferences.registerOnSharedPreferenceChangeListener(
            settingsChangeListener);
    }

    /**
     * Called when the fragment becomes invisible.
     */
    @Override
    public void onStop() {
        // Pairs with the registration in onStart using the same held instance, so no preference
        // callbacks reach the fragment while it is stopped.
        preferences.unregisterOnSharedPreferenceChangeListener(
            settingsChangeListener);
        super.onStop();
    }
}
