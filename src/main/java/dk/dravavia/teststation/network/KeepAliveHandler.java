/*
 * Holds the phone-status values and the schedule for keep-alive ticks. The constructor reads each
 * value from the given shared preferences and registers itself, so later edits update the fields
 * in place. CommunicationService reads these fields when building phone-status packets, and fills
 * in the endpoints and keepAliveTask once the link is connected. The sequence counter starts at 1
 * and is advanced and reset by the service.
 */
package dk.dravavia.teststation.network;

import android.content.SharedPreferences;

import dk.dravavia.teststation.util.listener.KeepAliveListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Responsible for keep-alive ticks.
 */
public class KeepAliveHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Single-thread scheduler, so scheduled ticks never overlap; the service shuts it down and
     * nulls it on destroy.
     */
    public ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> keepAliveTask;
    public KeepAliveListener listener;
    public final SharedPreferences preferences;
    public int communicationInterval;
    /**
     * Atomic so it can be shared with the service, which resets it to 1 on reconnect and wraps it
     * to 2 past 0xFFFF.
     */
    public AtomicInteger sequenceCounter;

    /** Client address and port. */
    public String clientAddress;
    public int clientPort;

    /** Server address and port. */
    public String serverAddress;
    public int serverPort;

    public String deviceUid;
    public String gsmState;
    public String signalStrength;
    public String softwareVersion;
    public byte batteryLevel;
    public boolean powerStatus;

    /**
     * Constructor.
     */
    public KeepAliveHandler( SharedPreferences preferences ) {
        this.preferences = preferences;

        /* Retrieve current values */
        deviceUid = preferences.getString(
            "device_uid_key", null );
        gsmState = preferences.getString(
            "gsm_key", "N/A" );
        signalStrength = preferences.getString(
            "signal_strength_key", "N/A" );
        softwareVersion = preferences.getString(
            "software_version_key", "N/A" );

        // The int is narrowed to a byte: the default 100 fits, but values above 127 wrap, so 200
        // becomes -56.
        batteryLevel = ( byte ) preferences.getInt(
            "battery_level_key", 100 );
        powerStatus = preferences.getBoolean(
            "power_status_key", false );

        // Stored as a string preference, hence the parse; 15 when absent, used by the service as
        // seconds.
        communicationInterval =
            Integer.parseInt( preferences.getString(
                "communication_interval_key",
                String.valueOf( 15 ) ) );

        sequenceCounter = new AtomicInteger( 1 );

        /* Subscription for changes */
        preferences.registerOnSharedPreferenceChangeListener( this );
    }

    /**
     * Called whenever a shared preference has changed.
     * @param preferences Shared preferences.
     * @param key Shared preference key.
     */
    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences preferences, String key ) {
        // Only the fields change here; a running keep-alive task keeps its old interval until the
        // service schedules a new one.
        switch ( key ) {
            case "device_uid_key":
                // Falls back to null, not N/A, when the key is removed, matching the constructor.
                deviceUid = preferences.getString( key, null );
                break;
            case "gsm_key":
                gsmState = preferences.getString( key, "N/A" );
                break;
            case "signal_strength_key":
                signalStrength = preferences.getString( key, "N/A" );
                break;
            case "software_version_key":
                softwareVersion = preferences.getString( key, "N/A" );
                break;
            case "battery_level_key":
                batteryLevel =
                    ( byte ) preferences.getInt( key, 100 );
                break;
            case "power_status_key":
                powerStatus =
                    preferences.getBoolean( key, false );
                break;
            case "communication_interval_key":
                communicationInterval = Integer.parseInt(
                    preferences.getString(
                        "communication_interval_key",
                        String.valueOf( 15 ) ) );
                break;
            default:
                break;
        }
    }
}
