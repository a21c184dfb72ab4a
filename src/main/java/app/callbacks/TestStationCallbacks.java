/*
 * Callback object whose single target is either a CommunicationService or a TestStationActivity,
 * chosen by the constructor. Keep-alive ticks and read-loop failures go to the service, and
 * navigation drawer selections go to the activity. Each method casts target to the type it needs,
 * so an instance built for one side must only be registered for that side's callbacks.
 */
package app.callbacks;

import android.support.design.R;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;

import app.listeners.ScreenSwitchRunnable;

import dk.dravavia.teststation.application.TestStationActivity;
import dk.dravavia.teststation.network.CommunicationService;
import dk.dravavia.teststation.network.model.CommunicationEvent;
import dk.dravavia.teststation.util.callback.EventCallback;
import dk.dravavia.teststation.util.callback.OnSocketConfigured;
import dk.dravavia.teststation.util.listener.KeepAliveListener;

/**
 * Shared callback target: wraps either a CommunicationService or a TestStationActivity.
 */
public final class TestStationCallbacks implements KeepAliveListener, EventCallback, OnSocketConfigured, NavigationView.OnNavigationItemSelectedListener {

    public final Object target;

    /**
     * The mode argument is not stored; any value gives the same service-backed instance.
     */
    public TestStationCallbacks(CommunicationService service, int mode) {
        this.target = service;
    }

    /**
     * @see KeepAliveHandler
     */
    @Override
    public void onKeepAlive() {
        CommunicationService service = (CommunicationService) target;
        service.handleEvent(CommunicationEvent.KEEP_ALIVE_TICK_RECEIVED_EVT);
    }

    /**
     * Called when the TCP read loop fails.
     * @see TcpSocket
     */
    public void scheduleReconnect() {
        CommunicationService service = (CommunicationService) target;
        // The listener is null while the settings screen is open, so no disconnect screen appears
        // then.
        if (service.connectionListener != null) {
            service.connectionListener.onDisconnected();
        }

        // Re-establish the connection after a delay.
        service.senderHandler.removeCallbacksAndMessages(null);
        // Clearing first leaves at most one pending reconnect. Ten seconds later, kind 6 reaches
        // ServiceTask's default branch and restarts TCP establishment.
        service.senderHandler.postDelayed(new ServiceTask(service, 6), 10000L);

        service.receiverHandler.removeCallbacksAndMessages(null);
    }

    public TestStationCallbacks(TestStationActivity context) {
        this.target = context;
    }

    /**
     * OnNavigationItemSelectedListener listener callback
     * @see NavigationView
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The activity's service must already be bound, since both handled items dereference
        // context.service.
        TestStationActivity context = (TestStationActivity) target;
        int id = menuItem.getItemId();

        context.drawerLayout.closeDrawer(GravityCompat.START);

        boolean consumed;
        switch (id) {
            case R.id.home:
                context.service.connectionListener = context;
                context.showHome();
                consumed = true;
                break;
            case dk.dravavia.teststation.R.id.settings:
                // In settings, disconnects no longer switch screens. showNextDisconnect is re-armed
                // so the next disconnect after returning is shown.
                context.service.connectionListener = null;
                TestStationActivity.showNextDisconnect = true;

                // The screen switch runs through the activity's main-thread handler.
                context.handler.post(new ScreenSwitchRunnable(context,
                        ScreenSwitchRunnable.SHOW_PASSWORD_DIALOG));
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        // True marks the item as handled; any other id returns false.
        return consumed;
    }
}
