/*
 * Builds the settings screen from an XML resource and, on every start, fills in each preference's
 * title from the default shared preferences. Editable text entries show their stored value, or a
 * not-set string, as title and dialog title, and get a change listener from PreferenceValidator,
 * with plain text for all message keys. The pass and fail counters and the app version are shown
 * as titles, and check boxes are set from stored booleans that default to true. The lock entry
 * gets its own listener and may start lock task mode at once.
 */
package dk.dravavia.teststation.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import dk.dravavia.teststation.R;

import settings.LockTaskPreferenceListener;
import settings.PreferenceValidator;

/**
 * Represents the settings/configuration screen.
 */
public class SettingsFragment extends PreferenceFragment {

  public static final String TAG = "SettingsFragment";

  public SharedPreferences preferences;
  public String notSetText;

  /**
   * The cast needs the key to name an EditTextPreference in the settings XML, since an unknown key
   * makes findPreference return null and the next call fails. It also needs preferences and
   * notSetText, which onStart assigns first.
   */
  public final void initEditPreference(final String key,
                                       final Preference.OnPreferenceChangeListener listener) {
    final EditTextPreference preference = (EditTextPreference) findPreference(key);
    final String value = preferences.getString(key, notSetText);

    preference.setTitle(value);
    preference.setDialogTitle(value);
    preference.setOnPreferenceChangeListener(listener);
  }

  public final void loadEditPreference(final String key) {
    initEditPreference(key, PreferenceValidator.PLAIN_TEXT);
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings);
  }

  @Override
  public void onStart() {
    super.onStart();

    // These are assigned in onStart rather than onCreate, so the helper methods may only be called
    // after this point.
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    notSetText = getString(R.string.not_set);

    initEditPreference("device_uid_key", PreferenceValidator.DEVICE_UID);
    initEditPreference("server_ip_key", PreferenceValidator.DOMAIN_NAME);
    initEditPreference("sensor_id_key", PreferenceValidator.SENSOR_ID);
    initEditPreference("server_port_key", PreferenceValidator.INTEGER);
    initEditPreference("communication_interval_key", PreferenceValidator.COMMUNICATION_INTERVAL);

    findPreference("test_passed_counter_key").setTitle(String.valueOf(preferences.getInt("test_passed_counter_key", 0)));
    findPreference("test_failed_counter_key").setTitle(String.valueOf(preferences.getInt("test_failed_counter_key", 0)));

    final CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("app_lock_key");
    // Lock task mode starts whenever the stored flag is true, which is also the default when it
    // was never saved, and this code does not set the box's checked state.
    if (preferences.getBoolean("app_lock_key", true)) {
      getActivity().startLockTask();
    }

    checkBox.setOnPreferenceChangeListener(new LockTaskPreferenceListener(this));

    loadEditPreference("start_screen_caption_key");
    loadEditPreference("start_screen_message_key");
    loadEditPreference("not_found_message_key");
    loadEditPreference("test_success_message_key");
    loadEditPreference("test_failure_message_key");
    loadEditPreference("test_start_hold_device_message_key");
    loadEditPreference("test_press_button_message_key");
    loadEditPreference("test_not_received_alarm_message_key");
    loadEditPreference("test_device_id_message_key");
    loadEditPreference("test_device_exist_in_system_message_key");
    loadEditPreference("test_wait_for_flash_and_press_button_message_key");

    loadCheckBoxPreference("tx75d_key");
    loadCheckBoxPreference("tx75p_key");
    loadCheckBoxPreference("dect_key");
    loadCheckBoxPreference("button_ignore_key");

    // This stays "N/A" if the package manager cannot find this app's own package.
    String appVersion = "N/A";
    try {
      appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Ignore
    }

    findPreference("app_version").setTitle(appVersion);
  }

  public final void loadCheckBoxPreference(final String key) {
    final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
    // An unset key reads as true, so each of these boxes starts checked until a value is stored.
    checkBoxPreference.setChecked(preferences.getBoolean(key, true));
  }
}
