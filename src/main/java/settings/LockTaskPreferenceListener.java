/*
 * Turns Android lock task mode on or off whenever the linked preference changes.
 */
package settings;

import android.preference.Preference;

import dk.dravavia.teststation.settings.SettingsFragment;

public final class LockTaskPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    public LockTaskPreferenceListener(final SettingsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // newValue must be a Boolean, as a switch or checkbox preference supplies; otherwise the
        // cast throws.
        if ((boolean) newValue) {
            fragment.getActivity().startLockTask();
        } else {
            fragment.getActivity().stopLockTask();
        }

        // Returning true lets Android store the new value.
        return true;
    }
}
