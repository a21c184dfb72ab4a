/*
 * Checks edits to text preferences and, when an edit is accepted, copies the new value into the
 * preference's title and dialog title. The shared instances pick a rule by kind: free text,
 * integer or domain name. onPreferenceChange returns whether Android should save the value.
 */
package settings;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.util.PatternsCompat;

public final class PreferenceValidator implements Preference.OnPreferenceChangeListener {

    /**
     * Kinds 0 and 2 accept any text, kinds 1, 3 and 4 need an integer, and kind 5 or any unknown
     * kind needs a domain name.
     */
    public static final PreferenceValidator PLAIN_TEXT = new PreferenceValidator(0);
    public static final PreferenceValidator INTEGER = new PreferenceValidator(1);
    public static final PreferenceValidator DEVICE_UID = new PreferenceValidator(2);
    public static final PreferenceValidator SENSOR_ID = new PreferenceValidator(3);
    public static final PreferenceValidator COMMUNICATION_INTERVAL = new PreferenceValidator(4);
    public static final PreferenceValidator DOMAIN_NAME = new PreferenceValidator(5);

    public final int kind;

    public PreferenceValidator(final int value) {
        super();
        kind = value;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        int result;
        switch(kind) {
            // Reached for kind 5 and any value outside 0 to 4. The whole value must match the
            // domain-name pattern, so "example.com" is accepted and "bad host" is rejected.
            default:
                final String host = (String) newValue;
                if (PatternsCompat.DOMAIN_NAME.matcher(host).matches()) {
                    preference.setTitle(host);
                    ((EditTextPreference) preference).setDialogTitle(host);
                    result = 1;
                } else {
                    result = 0;
                }
                break;

            case 0:
            case 2:
                final String title = (String) newValue;
                preference.setTitle(title);
                ((EditTextPreference) preference).setDialogTitle(title);
                result = 1;
                break;

            case 1:
            case 3:
            case 4:
                try {
                    // The title shows the parsed number, so "007" displays as "7" while the stored
                    // value stays the raw string.
                    final int number = Integer.parseInt((String) newValue);
                    preference.setTitle(String.valueOf(number));
                    ((EditTextPreference) preference).setDialogTitle(String.valueOf(number));
                    result = 1;
                } catch (final NumberFormatException exception) {
                    // Non-numeric or out-of-range input such as "12a" leaves the title unchanged
                    // and rejects the change.
                    result = 0;
                }
                break;
        }

        // Returning false makes Android discard the edit.
        return result != 0;
    }
}
