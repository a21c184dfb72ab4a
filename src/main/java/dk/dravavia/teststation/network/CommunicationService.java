/*
 * Runs a bound Android service that keeps a TCP link to a server and walks it through
 * registration, connect, setup and keep-alive exchanges driven by handleEvent. onCreate reads the
 * device UID and server address and port from the default shared preferences, starts two handler
 * threads, builds the KeepAliveHandler, PacketDispatcher and TcpSocket, and fires the first
 * TCP_ESTABLISH_EVT. linkState is the state every step reads: each event is acted on only in the
 * state that expects it and is otherwise ignored. Changes to the UID, server address, port or
 * interval restart the link, and received devices and alarm responses are handed to optional
 * listeners.
 */
package dk.dravavia.teststation.network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import app.callbacks.DispatchTask;
import app.callbacks.ServiceTask;
import app.callbacks.TestStationCallbacks;

import dk.dravavia.teststation.network.model.CommunicationEvent;
import dk.dravavia.teststation.network.model.DataType;
import dk.dravavia.teststation.network.model.Flag;
import dk.dravavia.teststation.network.model.Packet;
import dk.dravavia.teststation.network.model.Type;
import dk.dravavia.teststation.network.tcp.TcpSocket;
import dk.dravavia.teststation.test.AlarmResponse;
import dk.dravavia.teststation.test.Device;
import dk.dravavia.teststation.test.DeviceRaw;
import dk.dravavia.teststation.util.listener.AlarmResponseListener;
import dk.dravavia.teststation.util.listener.ConnectionListener;
import dk.dravavia.teststation.util.listener.DeviceDataListener;
import dk.dravavia.teststation.util.listener.KeepAliveListener;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements three listener interfaces so the one instance reacts to preference changes, receives
 * devices and alarm responses through the PacketListener methods below, and takes keep-alive ticks
 * in onKeepAlive.
 */
public class CommunicationService extends Service implements
    SharedPreferences.OnSharedPreferenceChangeListener,
    PacketListener,
    KeepAliveListener {

    /**
     * Also used as the name of both handler threads created in onCreate.
     */
    public static final String TAG = CommunicationService.class
        .getSimpleName();
    /**
     * One binder per service; getService hands bound clients in the same process this instance, so
     * they can set the public listener fields directly.
     */
    public final Binder binder = new Binder();

    public HandlerThread senderThread;
    public HandlerThread receiverThread;
    /**
     * Each handler posts to its own thread's looper; the state machine schedules its delayed
     * ServiceTasks on senderHandler, so they run off the main thread.
     */
    public Handler senderHandler;
    public Handler receiverHandler;

    /** Class used for the client Binder. */
    public class Binder extends android.os.Binder {
        public CommunicationService getService() {
            return CommunicationService.this;
        }
    }

    public TcpSocket tcpSocket;
    public KeepAliveHandler keepAliveHandler;
    public PacketDispatcher packetDispatcher;
    /**
     * Each listener may be null; the callbacks below then drop the received object.
     */
    public @Nullable DeviceDataListener deviceDataListener;
    public @Nullable AlarmResponseListener alarmResponseListener;
    public @Nullable ConnectionListener connectionListener;

    /**
     * deviceUid goes into the connect and setup requests; registeredUid is read from the same key
     * but defaults to the text not set instead of null at creation.
     */
    public String deviceUid;
    public String registeredUid;

    /**
     * Client endpoint placed in every request; it is copied into the keep-alive handler when the
     * link reaches CT_LINK_CONNECTED.
     */
    public String clientAddress;
    public int clientPort;

    public String serverAddress;
    public int serverPort;

    /**
     * CT-link states during communication between phone and server.
     */
    public enum CT_LINK_COMMUNICATION_STATE {
        /**
         * Each code equals the constant's ordinal as a byte, so byCode.get(3) yields
         * CT_LINK_CONNECTED and a code outside 0 to 5 yields null.
         */
        TCP_DISCONNECTED((byte) 0),
        TCP_CONNECTED((byte) 1),
        CT_LINK_REGISTERED((byte) 2),
        CT_LINK_CONNECTED((byte) 3),
        CT_LINK_CONFIGURED((byte) 4),
        CT_LINK_ALIVE((byte) 5);

        public static final SparseArray<CT_LINK_COMMUNICATION_STATE> byCode =
            new SparseArray<>();

        static {
            // Filled in the static initializer, which runs after all constants are constructed, so
            // every constant is present before the first lookup.
            for (CT_LINK_COMMUNICATION_STATE type : values()) {
                byCode.put(type.code, type);
            }
        }

        public final byte code;

        CT_LINK_COMMUNICATION_STATE(byte code) {
            this.code = code;
        }
    }

    /**
     * Current CT-link communication state.
     */
    public CT_LINK_COMMUNICATION_STATE linkState;

    /**
     * Return the communication channel to the service.
     */
    @Nullable
    @Override
    public IBinder onBind( Intent intent ) {
        // Returns the same binder for every intent, so all clients share one service instance.
        return binder;
    }

    /**
     * Called when the service is first created.
     * Creates the sender and receiver threads from which the service can do
     * work.
     * Creates {@link SharedPreferences} and selects specific values from them.
     * Creates a new {@link KeepAliveHandler} and starts establishing the
     * link to the server.
     */
    @Override
    public void onCreate() {
        // Both threads are started before getLooper is called below; on a thread that is not yet
        // running getLooper returns null and the handler could not be built.
        senderThread = new HandlerThread( TAG, 5 );
        senderThread.start();

        receiverThread = new HandlerThread( TAG, 5 );
        receiverThread.start();

        senderHandler = new Handler( senderThread.getLooper() );
        receiverHandler = new Handler( receiverThread.getLooper() );

        SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences( this );

        this.deviceUid =
            preferences.getString( "device_uid_key", null );

        /* Server details */
        serverAddress =
            preferences.getString( "server_ip_key", null );

        // The port is stored as a string, so it is parsed here; with no stored value 8888 is used,
        // and a non-numeric value makes parseInt throw NumberFormatException.
        serverPort = Integer
            .parseInt( preferences.getString( "server_port_key",
                String.valueOf( 8888 ) ) );

        registeredUid =
            preferences.getString( "device_uid_key", "not set" );

        /* Keep-alive handler reading the phone status from preferences */
        keepAliveHandler = new KeepAliveHandler( preferences );
        /* Add listener for keep-alive ticks */
        keepAliveHandler.listener = new TestStationCallbacks( this, 0 );
        /* Dispatcher of received packets */
        packetDispatcher = new PacketDispatcher( this );
        /* Register shared preferences listener */
        preferences.registerOnSharedPreferenceChangeListener( this );
        /* Let connect w/ socket */
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The socket is given a dedicated single-thread executor and the packet dispatcher created
        // above, so the dispatcher has to exist first.
        tcpSocket = new TcpSocket( executor, packetDispatcher );
        tcpSocket.callback = new TestStationCallbacks( this, 1 );
        // Must be set before handleEvent runs: linkState starts as null, and switching on a null
        // enum throws NullPointerException.
        linkState = CT_LINK_COMMUNICATION_STATE.TCP_DISCONNECTED;
        handleEvent( CommunicationEvent.TCP_ESTABLISH_EVT );
    }

    /**
     * Drives the link as a state machine: in TCP_DISCONNECTED, TCP_CONNECTED_EVT sends a
     * registration request and moves to TCP_CONNECTED; a registration response there sends a
     * connect request and moves to CT_LINK_REGISTERED; a server ACK sends a setup request and
     * moves to CT_LINK_CONFIGURED; the next ACK moves to CT_LINK_CONNECTED and starts keep-alive
     * ticks. In CT_LINK_CONNECTED each tick sends an alive request, an alive response moves to
     * CT_LINK_ALIVE with a phone-status packet, and an ACK there returns to CT_LINK_CONNECTED.
     * Each request also posts a ServiceTask on the sender thread five seconds later.
     */
    public final void handleEvent( CommunicationEvent event ) {
        switch ( linkState ) {
            case TCP_DISCONNECTED:
                // Tears down any previous link before reconnecting: the keep-alive task is
                // cancelled with interruption, the sequence counter goes back to 1, the old socket
                // is closed, and a ServiceTask with index 4 is posted to the sender thread. The
                // state stays TCP_DISCONNECTED, so nothing further happens until TCP_CONNECTED_EVT
                // arrives.
                if ( event == CommunicationEvent.TCP_ESTABLISH_EVT ) {
                    /* Close CT-link connection */
                    if ( keepAliveHandler != null ) {
                        if ( keepAliveHandler.keepAliveTask != null )
                            keepAliveHandler.keepAliveTask.cancel( true );
                        if ( keepAliveHandler.sequenceCounter != null )
                            keepAliveHandler.sequenceCounter.set( 1 );
                    }

                    if ( tcpSocket != null )
                        tcpSocket.close();

                    senderHandler.post( new ServiceTask( this, 4 ) );
                }

                if ( event == CommunicationEvent.TCP_CONNECTED_EVT ) {
                    // The state moves before the request is built, so it stays TCP_CONNECTED even
                    // if building or sending throws.
                    linkState = CT_LINK_COMMUNICATION_STATE.TCP_CONNECTED;

                    try {
                        Packet.Builder builder = new Packet.Builder();
                        builder.registrationRequestPayload();
                        // Ports are narrowed to short, which keeps the low 16 bits: 8888 stays
                        // 8888, while 50000 becomes -15536, the same bit pattern 0xC350.
                        builder.setServerAddress( serverAddress, ( short ) serverPort );
                        builder.setClientAddress( clientAddress, ( short ) clientPort );

                        tcpSocket.send( builder.build().toBytes() );
                        /* Set 5 second message timer */
                        senderHandler.postDelayed( new ServiceTask( this, 2 ), 5000L );
                    } catch ( Exception e ) {
                        /* Ignored */
                    }
                }
                break;

            case TCP_CONNECTED:
                if ( event ==
                    CommunicationEvent.REGISTRATION_RESPONSE_RECEIVED_EVT ) {
                    // deviceUid is read when the registration response arrives, so the value
                    // current at that moment is the one sent in the connect request.
                    linkState = CT_LINK_COMMUNICATION_STATE.CT_LINK_REGISTERED;

                    /* Register with server */
                    try {
                        Packet.Builder builder = new Packet.Builder();
                        builder.connectRequestPayload( ( short ) 0, deviceUid );
                        builder.setServerAddress( serverAddress, ( short ) serverPort );
                        builder.setClientAddress( clientAddress, ( short ) clientPort );

                        tcpSocket.send( builder.build().toBytes() );
                        /* Set 5 second message timer */
                        senderHandler.postDelayed( new ServiceTask( this, 5 ), 5000L );
                    } catch ( UnsupportedEncodingException e ) {
                        /* Ignored */
                    }
                }
                break;

            case CT_LINK_REGISTERED:
                if ( event ==
                    CommunicationEvent.SERVER_ACK_RECEIVED_EVT ) {
                    // A server ACK in CT_LINK_REGISTERED answers the connect request and leads to
                    // CT_LINK_CONFIGURED, where the setup request is sent; the next ACK is then
                    // handled by the CT_LINK_CONFIGURED case.
                    linkState = CT_LINK_COMMUNICATION_STATE.CT_LINK_CONFIGURED;

                    try {
                        Packet.Builder builder = new Packet.Builder();
                        builder.setupRequestPayload( ( short ) 1, deviceUid );
                        builder.setServerAddress( serverAddress, ( short ) serverPort );
                        builder.setClientAddress( clientAddress, ( short ) clientPort );

                        tcpSocket.send( builder.build().toBytes() );
                        /* Set 5 second message timer */
                        senderHandler.postDelayed( new ServiceTask( this, 3 ), 5000L );
                    } catch ( UnsupportedEncodingException e ) {
                        /* Ignored */
                    }
                }
                break;

            case CT_LINK_CONNECTED:
                // On each tick a 4-byte ALIVE_REQUEST payload is built: the flag byte 0, the USHORT
                // tag 4, then 525 as a little-endian short, giving bytes 00 04 0D 02.
                if ( event == CommunicationEvent.KEEP_ALIVE_TICK_RECEIVED_EVT ) {
                    Packet.Builder builder = new Packet.Builder();
                    // array() yields all 4 bytes, since every byte has been written.
                    byte[] payload = builder.payload = ByteBuffer.allocate( 4 )
                        .order( ByteOrder.LITTLE_ENDIAN )
                        .put( Flag.ENCRYPTION_DISABLED.code )
                        .put( DataType.USHORT.code )
                        .putShort( ( short ) 525 ).array();
                    // The header records the payload length, 4, so it matches the buffer built
                    // above.
                    builder.headerBuilder.initialize( Type.ALIVE_REQUEST,
                        ( short ) payload.length );
                    // Addresses come from the copies the keep-alive handler received on entering
                    // CT_LINK_CONNECTED, not from the service fields.
                    builder.setServerAddress( keepAliveHandler.serverAddress,
                        ( short ) keepAliveHandler.serverPort );
                    builder.setClientAddress( keepAliveHandler.clientAddress,
                        ( short ) keepAliveHandler.clientPort );

                    tcpSocket.send( builder.build().toBytes() );
                    /* Set 5 second message timer */
                    senderHandler.postDelayed( new ServiceTask( this, 0 ), 5000L );
                }
                // An alive response moves to CT_LINK_ALIVE and is answered with a phone-status
                // packet built from the keep-alive handler's preference values.
                if ( event == CommunicationEvent.ALIVE_RESPONSE_RECEIVED_EVT ) {
                    linkState = CT_LINK_COMMUNICATION_STATE.CT_LINK_ALIVE;

                    /* Next sequence number; wraps to 2 after 0xFFFF */
                    keepAliveHandler.sequenceCounter.incrementAndGet();
                    if ( keepAliveHandler.sequenceCounter.get() > 0xFFFF )
                        keepAliveHandler.sequenceCounter.set( 2 );

                    byte[] packetBytes;
                    try {
                        Packet.Builder builder = new Packet.Builder();
                        // The cast keeps the low 16 bits, so counts above 0x7FFF go out negative:
                        // 40000 is sent as -25536, bit pattern 0x9C40.
                        builder.sequence =
                            ( short ) keepAliveHandler.sequenceCounter.get();
                        builder.deviceUid = keepAliveHandler.deviceUid;
                        builder.gsmState = keepAliveHandler.gsmState;
                        builder.signalStrength = keepAliveHandler.signalStrength;
                        builder.batteryLevel = keepAliveHandler.batteryLevel;
                        builder.powerStatus = keepAliveHandler.powerStatus;
                        builder.softwareVersion = keepAliveHandler.softwareVersion;
                        builder.setServerAddress( keepAliveHandler.serverAddress,
                            ( short ) keepAliveHandler.serverPort );
                        builder.setClientAddress( keepAliveHandler.clientAddress,
                            ( short ) keepAliveHandler.clientPort );
                        builder.phoneStatusPayload();
                        packetBytes = builder.build().toBytes();
                    } catch ( UnsupportedEncodingException e ) {
                        // If a string cannot be encoded, a single zero byte is sent instead of the
                        // phone-status packet, and the timer below is still posted.
                        packetBytes = new byte[]{ 0 };
                    }

                    tcpSocket.send( packetBytes );
                    /* Set 5 second message timer */
                    senderHandler.postDelayed( new ServiceTask( this, 1 ), 5000L );
                }
                break;

            case CT_LINK_CONFIGURED:
                if ( event ==
                    CommunicationEvent.SERVER_ACK_RECEIVED_EVT ) {
                    // Entering CT_LINK_CONNECTED starts the keep-alive cycle after copying the
                    // current endpoints into the handler, which the tick and phone-status packets
                    // then use.
                    linkState = CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED;

                    /* Start sending keep-alive ticks */
                    if ( keepAliveHandler != null ) {
                        keepAliveHandler.clientAddress = clientAddress;
                        keepAliveHandler.clientPort = clientPort;
                        keepAliveHandler.serverAddress = serverAddress;
                        keepAliveHandler.serverPort = serverPort;
                        // Initial delay 0 gives a first tick at once, then one every
                        // communicationInterval seconds after the previous run ends, 15 by
                        // default; scheduleWithFixedDelay rejects an interval of 0 or less with
                        // IllegalArgumentException.
                        keepAliveHandler.keepAliveTask =
                            keepAliveHandler.scheduler.scheduleWithFixedDelay(
                                new DispatchTask( keepAliveHandler ),
                                0L, keepAliveHandler.communicationInterval,
                                TimeUnit.SECONDS );
                    }
                }
                break;

            case CT_LINK_ALIVE:
                if ( event ==
                    CommunicationEvent.SERVER_ACK_RECEIVED_EVT ) {
                    // A server ACK while alive returns to CT_LINK_CONNECTED, where the next tick
                    // and alive response repeat the cycle.
                    linkState = CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reset the link to its initial state.
     */
    public static void resetLink( CommunicationService service ) {
        // The state is forced first because handleEvent acts on TCP_ESTABLISH_EVT only in
        // TCP_DISCONNECTED; from any other state the event would be ignored.
        service.linkState = CT_LINK_COMMUNICATION_STATE.TCP_DISCONNECTED;
        service.handleEvent( CommunicationEvent.TCP_ESTABLISH_EVT );
    }

    /**
     * Stops the keep-alive ticks, closes the connection with the server and
     * quits the handler threads.
     */
    @Override
    public void onDestroy() {
        /* Stop listening for preference changes */
        PreferenceManager.getDefaultSharedPreferences( this )
            .unregisterOnSharedPreferenceChangeListener( this );
        /* Close keep-alive enquiries */
        if ( keepAliveHandler != null ) {
            // The handler registered itself in its constructor, so it is unregistered through its
            // own preferences reference before its task is cancelled and its scheduler shut down.
            keepAliveHandler.preferences
                .unregisterOnSharedPreferenceChangeListener( keepAliveHandler );
            if ( keepAliveHandler.keepAliveTask != null )
                keepAliveHandler.keepAliveTask.cancel( true );
            keepAliveHandler.scheduler.shutdown();
            keepAliveHandler.scheduler = null;
            keepAliveHandler = null;
        }

        /* Close connection with server */
        if ( tcpSocket != null ) {
            tcpSocket.close();
            tcpSocket = null;
        }

        // removeCallbacksAndMessages(null) drops every pending post, including the delayed
        // ServiceTasks, so none of them runs after teardown; the threads are quit only afterwards.
        senderHandler.removeCallbacksAndMessages( null );
        senderHandler = null;
        receiverHandler.removeCallbacksAndMessages( null );
        receiverHandler = null;

        senderThread.quit();
        receiverThread.quit();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences preferences, String key ) {
        // Each of the four handled keys restarts the link through resetLink, so the next exchange
        // uses the new value; other keys are ignored here, though KeepAliveHandler tracks some of
        // them itself.
        switch ( key ) {
            case "device_uid_key":
                // A UID change overwrites both UID fields, with null when the key has been
                // removed.
                deviceUid = registeredUid =
                    preferences.getString( key, null );

                /* Reset link */
                resetLink( this );
                break;
            case "server_ip_key":
                serverAddress =
                    preferences.getString( key, null );

                /* Reset link */
                resetLink( this );
                break;
            case "server_port_key":
                serverPort = Integer.parseInt(
                    preferences.getString( key,
                        String.valueOf( 8888 ) ) );

                /* Reset link */
                resetLink( this );
                break;
            // The interval itself is read by KeepAliveHandler; restarting cancels the running
            // task, and the next move from CT_LINK_CONFIGURED to CT_LINK_CONNECTED schedules a new
            // one with the interval current at that time.
            case "communication_interval_key":
                resetLink( this );
                break;
            default:
                break;
        }
    }


    /**
     * Format the content of the device raw and pass it on to the
     * registered listener.
     *
     * @param device Device raw.
     */
    @Override
    public void onRawDeviceReceived( DeviceRaw device ) {
        String raw = String.format( Locale.ENGLISH,
            "%n" +
            "id: %1$d.%2$d.%3$d.%4$d%n" +
            "position: %5$d%n" +
            "transmitter type: %6$d%n" +
            "alarm type: %7$d%n" +
            "battery state: %8$d%n" +
            "location: %9$s",
            ( device.number >> 24 ) & 0xFF,
            ( device.number >> 16 ) & 0xFF,
            ( device.number >>  8 ) & 0xFF,
            (  device.number & 0xFF ),
            device.serial,
            device.transmitterType != null ?
                device.transmitterType.code : ( byte ) 0xFF,
            device.alarmType != null ?
                device.alarmType.code : ( byte ) 0xFF,
            ( device.flags & 0x20 ) > 0 ? 1 : 0,
            device.label
        );

        /* Call registered listener */
        if ( deviceDataListener != null )
            deviceDataListener.onRawDeviceReceived( device );
    }

    /**
     * Format the content of the device and pass it on to the registered
     * listener.
     *
     * @param device Device.
     */
    @Override
    public void onDeviceReceived( Device device ) {
        String d = String.format( Locale.ENGLISH,
            "%n" +
            "id: %1$d%n" +
            "position: %2$d%n" +
            "transmitter type: %3$d%n" +
            "alarm type: %4$d%n" +
            "domain: %5$d%n" +
            "repeater: %6$d%n" +
            "psBit: %7$d%n" +
            "location: %8$s",
            device.number,
            device.serial,
            device.transmitterType != null ?
                device.transmitterType.code : ( byte ) 0xFF,
            device.alarmType != null ?
                device.alarmType.code : ( byte ) 0xFF,
            device.level,
            device.status,
            device.channel,
            device.label
        );

        /* Call registered listener */
        if ( deviceDataListener != null )
            deviceDataListener.onDeviceReceived( device );
    }

    /**
     * Format the content of the alarm response and pass it on to the
     * registered listener.
     *
     * @param response Alarm response.
     */
    @Override
    public void onAlarmResponse( AlarmResponse response ) {
        /* Format date and time */
        String alarmTime;

        // The compact timestamp is parsed and then reformatted with the same formatter, using the
        // new pattern. If parsing fails, or an empty response has no time, the raw value is shown
        // unchanged.
        SimpleDateFormat sdf =
            new SimpleDateFormat( "yyyyMMddHHmmss", Locale.ENGLISH );
        try {
            Date date = sdf.parse( response.alarmTime );
            sdf.applyPattern( "yyyy-MM-dd HH:mm:ss" );
            alarmTime = sdf.format( date );
        } catch ( ParseException | NullPointerException e ) {
            alarmTime = response.alarmTime;
        }

        String d = String.format( Locale.ENGLISH,
            "%n" +
            "id: %1$s%n" +
            "zone: %2$d%n" +
            "type: %3$d%n" +
            "alarm number: %4$d%n" +
            "alarm time: %5$s%n" +
            "zone name: %6$s%n" +
            "customer id: %7$s%n" +
            "customer name: %8$s%n" +
            "customer address: %9$s%n" +
            "customer phone: %10$s%n" +
            "customer info: %11$s%n" +
            "customer area: %12$s%n" +
            "zone priority: %13$d%n" +
            "zone sound: %14$d%n" +
            "zone callback: %15$s%n" +
            "callback number: %16$s%n",
            response.id,
            response.zone,
            response.type,
            response.alarmNumber,
            alarmTime,
            response.zoneName,
            response.customerId,
            response.customerName,
            response.customerAddress,
            response.customerPhone,
            response.customerInfo,
            response.customerArea,
            response.zonePriority,
            response.zoneSound,
            response.zoneCallback,
            response.callbackNumber
        );

        /* Call registered listener */
        if ( alarmResponseListener != null )
            alarmResponseListener.onAlarmResponse( response );
    }

    /**
     * Process keep-alive tick.
     */
    @Override
    public void onKeepAlive() {
        // Ticks are acted on only in CT_LINK_CONNECTED; in every other state, CT_LINK_ALIVE
        // included, handleEvent ignores them, so no alive request is sent until a server ACK
        // returns the link to CT_LINK_CONNECTED.
        handleEvent( CommunicationEvent.KEEP_ALIVE_TICK_RECEIVED_EVT );
    }
}
