/*
 * Single activity that hosts the screens as fragments and binds to CommunicationService. Every
 * screen change is wrapped in a runnable and posted to a main-looper handler, so callers on
 * network threads can trigger it. onStart starts and binds the service, and onServiceConnected
 * registers this activity as the service's connection listener. The static showNextDisconnect flag
 * limits disconnect screens to one per connection.
 */
package dk.dravavia.teststation.application;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import app.listeners.PacketHandlerRunnable;
import app.listeners.ResultDisplayRunnable;
import app.listeners.ScreenSwitchRunnable;

import app.callbacks.TestStationCallbacks;

import dk.dravavia.teststation.R;
import dk.dravavia.teststation.network.CommunicationService;
import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.test.DeviceType;

public class TestStationActivity extends AppCompatActivity implements TestStationView, ServiceConnection {

	/**
	 * Static, so every activity instance shares it. It is cleared after a disconnect screen is
	 * shown and set again by onConnected or when settings opens.
	 */
	public static boolean showNextDisconnect = true;

	/**
	 * Bound to the main looper, so posted runnables always run on the UI thread, whatever thread
	 * posts them.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	public Toolbar toolbar;

	public ImageView backgroundView;

	public DrawerLayout drawerLayout;

	/**
	 * Null until onServiceConnected runs; the drawer handler dereferences it.
	 */
	public CommunicationService service;


	/**
	 * TestStationView
	 * @see ScreenSwitchRunnable
   */
	@Override
	public void showHome() {
		handler.post(new ScreenSwitchRunnable(this, ScreenSwitchRunnable.SHOW_HOME_FRAGMENT));
	}

	@Override
	public void showFailure() {
		handler.post(new ScreenSwitchRunnable(this, ScreenSwitchRunnable.OPEN_FAILURE_FRAGMENT));
	}

	@Override
	public void showAlarm(AlarmResponse alarmResponse, DeviceType deviceType, Device device, DeviceRaw deviceRaw) {
		handler.post(new ResultDisplayRunnable(this, alarmResponse, device, deviceRaw, deviceType));
	}

	/**
	 * TestStationView
	 * @see PacketHandlerRunnable
   */
	@Override
	public void startDeviceTest(DeviceType deviceType) {
		handler.post(new PacketHandlerRunnable(this, deviceType));
	}

	/**
	 * TestStationView
   */
	@Override
	public void navigateHome() {
		showHome();
	}

	/**
	 * Activity lifecycle
   */
	@Override
	public void onCreate(Bundle savedState) {

		// Immersive sticky full-screen flags hide the status and navigation bars while keeping the
		// layout stable.
		int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(visibility);

		super.onCreate(savedState);

		setContentView(R.layout.activity_teststation);
		backgroundView = findViewById(R.id.backgroundIv);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowTitleEnabled(false);

		drawerLayout = findViewById(R.id.drawerLayout);

		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.open_settings, R.string.close_settings);
		actionBarDrawerToggle.setDrawerSlideAnimationEnabled(false);
		// Menu icon as the drawer toggle
		actionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);

		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		actionBarDrawerToggle.syncState();

		NavigationView navigationView = findViewById(R.id.navigationView);
		// Drawer selections go to an activity-backed TestStationCallbacks.
		navigationView.setNavigationItemSelectedListener(new TestStationCallbacks(this));

		// The home screen is requested on every creation, and it is posted rather than shown
		// directly.
		showHome();
	}

	/**
	 * Back button dispatcher
   */
    @Override
    public void onBackPressed() {
        // With the drawer closed, the press is consumed without calling super, so back never
        // leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
    }

	/**
	 * Replaces the fragment in the content frame
   */
	public final void showFragment(Fragment fragment) {
		// commitAllowingStateLoss lets the switch go through even when it runs after the
		// activity's state has been saved.
		getFragmentManager().beginTransaction().replace(R.id.contentFrameCl, fragment).commitAllowingStateLoss();
	}

	/**
	 * Service lifecycle
   */
	@Override
	public void onStart() {
		super.onStart();
		Intent serviceIntent = new Intent(this, CommunicationService.class);
		// Starting the service before binding keeps it running after onStop unbinds it.
		startService(serviceIntent);
		bindService(serviceIntent, this, BIND_AUTO_CREATE);
	}

	/**
	 * Service lifecycle
	 * @see CommunicationService
   */
	@Override
	public void onServiceConnected(ComponentName comp, IBinder binder) {
		service = ((CommunicationService.Binder)binder).getService();
		// From here on, service disconnects and connects call back into this activity.
		service.connectionListener = this;
	}

	/**
	 * Service lifecycle
   */
	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	/**
	 * Service lifecycle
	 * @see CommunicationService
   */
	@Override
	public void onStop() {
		unbindService(this);
		super.onStop();
	}

	/**
	 * @see ConnectionListener
   */
	@Override
	public void onDisconnected() {
		// Example: two disconnects with no connect between them show the no-connection screen only
		// for the first.
		if (!showNextDisconnect)
			return;
		showNextDisconnect = false;
		handler.post(new ScreenSwitchRunnable(this, ScreenSwitchRunnable.OPEN_NO_CONNECTION_FRAGMENT));
	}

	@Override
	public void onConnected() {
		showNextDisconnect = true;
		// The flag is re-armed before the switch is posted, so the next disconnect is shown again.
		handler.post(new ScreenSwitchRunnable(this, 5));
	}
}
