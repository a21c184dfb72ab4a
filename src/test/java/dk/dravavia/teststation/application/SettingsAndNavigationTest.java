/*
 * Tests the drawer, the password-guarded settings screen and the home screen against a linked app
 * that Station builds for each test. The helpers act as a user would: drawerItem triggers a drawer
 * menu action, passwordDialog opens the settings entry and returns the dialog it shows, and
 * typePassword fills the field and presses OK. Each helper runs the main looper afterwards, so the
 * screen change is finished before the assertions. change calls a preference's listener directly
 * to see whether a value is accepted.
 */
package dk.dravavia.teststation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.Station;
import dk.dravavia.teststation.home.HomeFragment;
import dk.dravavia.teststation.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer, the password dialog, the settings screen and the home screen's refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndNavigationTest {

    private final Station station = new Station();

    @Before
    public void setUp() throws Exception {
        // Set before the app starts, so the settings screen has a non-zero passed counter to show
        // as "3".
        Station.preferences().edit().putInt("test_passed_counter_key", 3).commit();
        station.startLinked("234");
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
    }

    private void drawerItem(int id) {
        NavigationView navigationView = station.activity.findViewById(R.id.navigationView);
        // performIdentifierAction runs the same handler a tap on the item would.
        navigationView.getMenu().performIdentifierAction(id, 0);
        station.idle();
    }

    private AlertDialog passwordDialog() {
        drawerItem(R.id.settings);
        // getLatestDialog returns the most recently shown dialog, which is expected to be the
        // password dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void typePassword(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.passwordTiet)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        station.idle();
    }

    private static boolean change(Preference preference, Object value) {
        // Calls the change listener directly and returns its verdict; nothing here saves the
        // value.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static boolean shows(View view, String text) {
        // Exact text match over the whole tree, including views that are not visible.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void settingsOpenOnlyBehindThePassword() {
        typePassword(passwordDialog(), "1234");
        // A wrong password keeps the home screen and shows the error text inside its frame.
        assertTrue(shows(station.activity.findViewById(R.id.contentFrameCl), "Invalid password"));
        assertTrue(station.screen() instanceof HomeFragment);

        Dialog cancelled = passwordDialog();
        // While the dialog is up, the activity is not the service's connection listener;
        // cancelling restores it.
        assertNull(station.service.connectionListener);
        cancelled.cancel();
        station.idle();
        assertSame(station.activity, station.service.connectionListener);

        typePassword(passwordDialog(), "87935000");
        assertTrue(station.screen() instanceof SettingsFragment);
    }

    @Test
    public void settingsScreenShowsValuesValidatesThemAndLocksTheTask() {
        typePassword(passwordDialog(), "87935000");
        SettingsFragment settings = (SettingsFragment) station.screen();
        ActivityManager activityManager = station.activity.getSystemService(ActivityManager.class);

        assertEquals("STATION1", settings.findPreference("device_uid_key").getTitle());
        assertEquals("127.0.0.1", settings.findPreference("server_ip_key").getTitle());
        // Unset preferences are titled "Not set".
        assertEquals("Not set", settings.findPreference("communication_interval_key").getTitle());
        assertEquals("Not set", settings.findPreference("test_success_message_key").getTitle());
        assertEquals("3", settings.findPreference("test_passed_counter_key").getTitle());
        assertEquals("0", settings.findPreference("test_failed_counter_key").getTitle());
        assertEquals("1.0", settings.findPreference("app_version").getTitle());
        assertTrue(((CheckBoxPreference) settings.findPreference("tx75d_key")).isChecked());

        Preference server = settings.findPreference("server_ip_key");
        assertFalse(change(server, "not a host!"));
        assertTrue(change(server, "alarms.example.com"));
        assertEquals("alarms.example.com", server.getTitle());
        Preference port = settings.findPreference("server_port_key");
        assertFalse(change(port, "88x8"));
        // An accepted port is shown without leading zeros, so "0080" becomes the title "80".
        assertTrue(change(port, "0080"));
        assertEquals("80", port.getTitle());

        // Opening settings locks the task, and turning the lock preference off leaves lock task
        // mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        change(settings.findPreference("app_lock_key"), false);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
    }

    @Test
    public void homeRefreshesWhenItsSettingsChange() {
        Station.preferences().edit()
                .putBoolean("tx75d_key", false)
                .putString("start_screen_caption_key", "Welcome")
                .commit();
        // No navigation is needed: idling the looper is enough for the home screen to apply the
        // changed preferences.
        station.idle();
        assertEquals(View.GONE, station.activity.findViewById(R.id.deviceTx75D).getVisibility());
        assertEquals(View.VISIBLE, station.activity.findViewById(R.id.deviceDect).getVisibility());
        assertTrue(shows(station.activity.findViewById(R.id.contentFrameCl), "Welcome"));
    }

    @Test
    public void homeItemGoesHomeAndBackOnlyClosesTheDrawer() {
        typePassword(passwordDialog(), "87935000");
        drawerItem(R.id.home);
        assertTrue(station.screen() instanceof HomeFragment);
        assertSame(station.activity, station.service.connectionListener);

        station.activity.drawerLayout.openDrawer(GravityCompat.START);
        station.idle();
        // The first back press only closes the open drawer; the second still leaves the activity
        // running.
        station.activity.onBackPressed();
        station.idle();
        assertFalse(station.activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        station.activity.onBackPressed();
        assertFalse(station.activity.isFinishing());
    }
}
