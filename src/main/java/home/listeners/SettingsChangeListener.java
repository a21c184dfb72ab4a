/*
 * Forwards shared preference changes to the home fragment.
 */
package home.listeners;

import android.content.SharedPreferences;

import dk.dravavia.teststation.home.HomeFragment;

public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final int mode;
    public final HomeFragment fragment;

    public SettingsChangeListener(HomeFragment home, int mode) {
        this.mode = mode;
        this.fragment = home;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The switch has only a default branch, so for every mode value the changed key is passed
        // unchanged to the fragment.
        switch (mode) {
            default:
                fragment.onPreferenceChanged(key);
                break;
        }
    }
}
