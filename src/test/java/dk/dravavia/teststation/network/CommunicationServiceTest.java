/*
 * Tests the service's link handling against the server script through Station, and its packet
 * decoding in isolation. The link tests read the server's printed lines to check which requests
 * arrived and how often. Where the service waits on timers, they drive Android's clock with
 * advance or awaitLive. The last test builds raw packets with the packet helper and feeds them
 * straight to the service's dispatcher, with no network involved.
 */
package dk.dravavia.teststation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.listeners.PacketHandlerRunnable;

import dk.dravavia.teststation.Station;
import dk.dravavia.teststation.home.HomeFragment;
import dk.dravavia.teststation.network.CommunicationService.CT_LINK_COMMUNICATION_STATE;
import dk.dravavia.teststation.network.model.Packet;
import dk.dravavia.teststation.network.model.Type;
import dk.dravavia.teststation.noconnection.NoConnectionFragment;
import dk.dravavia.teststation.test.AlarmResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {

    private final Station station = new Station();

    @After
    public void tearDown() throws Exception {
        station.stop();
    }

    @Test
    public void linkRegistersConnectsSetsUpAndKeepsAlive() throws Exception {
        station.startLinked("1234");

        // Each set-up request arrives exactly once. The first bracketed value reads 0, 1 and then
        // 2 for connect, setup and phone status.
        assertEquals(1, station.count("got REGISTRATION_REQUEST [525"));
        assertEquals(1, station.count("got CONNECT_REQUEST [0, STATION1]"));
        assertEquals(1, station.count("got SETUP_REQUEST [1, STATION1]"));
        // The first keep-alive tick runs at once: alive request, phone status, server ack.
        station.awaitServer("got PHONE_STATUS_NOTIFICATION [2, STATION1");
        station.await(() -> station.count("sent SERVER_ACKNOWLEDGEMENT") == 3
                && station.service.linkState == CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED);
        assertEquals(1, station.count("got ALIVE_REQUEST [525]"));
        assertTrue(station.screen() instanceof HomeFragment);
    }

    @Test
    public void refusedConnectionShowsNoConnectionAndReconnectsAfterTenSeconds() throws Exception {
        // A free port with nothing bound to it, so every connection attempt is refused until
        // startServer binds it.
        station.port = Station.freePort();
        station.startApp("1234");
        // The first refusal may come before the activity listens; the retry 10 s later is shown.
        station.awaitDelayedTask(station.service.senderThread.getLooper());
        station.advance(10000);
        station.await(() -> station.screen() instanceof NoConnectionFragment);
        station.awaitDelayedTask(station.service.senderThread.getLooper());

        station.startServer(station.port);
        // Nine seconds after the retry was scheduled, no connection has been made; the final
        // second reaches it, so the retry waits ten seconds.
        station.advance(9000);
        assertEquals(0, station.count("connected"));
        station.advance(1000);
        station.await(() -> station.service.linkState == CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED
                && station.screen() instanceof HomeFragment);
    }

    @Test
    public void changedUidRestartsTheLink() throws Exception {
        station.startLinked("1234");

        Station.preferences().edit().putString("device_uid_key", "STATION2").commit();
        // Waits with the clock running, so timers the service sets while restarting the link can
        // fire.
        station.awaitLive(() -> station.count("got SETUP_REQUEST [1, STATION2]") > 0
                && station.service.linkState == CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED);
    }

    @Test
    public void alarmRequestIsAcknowledgedThenAccepted() throws Exception {
        station.startLinked("1234");

        station.send("req Fire 42");
        station.awaitServer("got CLIENT_ACKNOWLEDGEMENT [1, Fire, 0]");
        // The acknowledgement goes out at once, while the response is left as a delayed task on
        // the receiver looper; 500 ms of Android time releases it.
        station.awaitDelayedTask(station.service.receiverThread.getLooper());
        assertEquals(0, station.count("got ALARM_RESPONSE"));
        station.advance(500);
        station.awaitServer("got ALARM_RESPONSE [1, Fire, 42, 0]");
    }

    @Test
    public void serverClosingTheLinkShowsNoConnection() throws Exception {
        // Keep-alive ticks far apart, so that only the read loop can notice the closed link.
        Station.preferences().edit().putString("communication_interval_key", "600").commit();
        station.startLinked("1234");
        station.await(() -> station.count("sent SERVER_ACKNOWLEDGEMENT") == 3
                && station.service.linkState == CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED);

        // Ending the server process closes the link from its side.
        station.server.destroyForcibly().waitFor();
        station.await(() -> station.screen() instanceof NoConnectionFragment);
    }

    @Test
    public void destroyedServiceLeavesSettingChangesAlone() throws Exception {
        station.startLinked("1234");
        station.stop();
        // Passes as long as committing a changed setting after stop throws nothing.
        Station.preferences().edit().putString("server_port_key", "9999").commit();
    }

    private static byte[] packet(Type type, int... payload) {
        Packet.Builder builder = new Packet.Builder();
        builder.payload = new byte[payload.length];
        // Each int is cast to a byte, which keeps only its low eight bits.
        for (int i = 0; i < payload.length; i++) builder.payload[i] = (byte) payload[i];
        // The header gets the type and the payload length, which is the number of ints given.
        builder.headerBuilder.initialize(type, (short) payload.length);
        return builder.build().toBytes();
    }

    @Test
    public void malformedPacketsAreDroppedOrHandedOnEmpty() {
        // A bare service with no Station, so no server is started and each handler runs
        // synchronously on the test thread.
        CommunicationService service = Robolectric.buildService(CommunicationService.class).create().get();
        List<AlarmResponse> responses = new ArrayList<>();
        service.alarmResponseListener = responses::add;
        try {
            // A type code outside the table.
            byte[] unknown = packet(Type.ALIVE_RESPONSE, 0, 0x04, 0x0D, 0x02);
            unknown[11] = 0x7F;
            new PacketHandlerRunnable(service.packetDispatcher, unknown).run();

            // An alarm response whose type is an int where a short is read.
            new PacketHandlerRunnable(service.packetDispatcher, packet(Type.ALARM_RESPONSE,
                    0, 0x8A, 1, 'A', 0x88, 234, 0, 0, 0, 0x08, 35, 0, 0, 0)).run();
            // The mis-sized alarm response still reaches the listener, with a null id.
            assertEquals(1, responses.size());
            assertNull(responses.get(0).id);

            // Raw device data whose radio protocol is a short where a byte is read.
            new PacketHandlerRunnable(service.packetDispatcher, packet(Type.DEVICE_RAW_DATA,
                    0, 0x84, 0, 0, 0x04, 1, 0)).run();
        } finally {
            // In finally, so the service is destroyed even when an assertion fails.
            service.onDestroy();
        }
    }
}
