/*
 * Runs the CT-link server script as a child process and the app inside Robolectric, and gives
 * tests blocking helpers to drive both. startServer collects every line the process prints into
 * serverLines from a daemon thread. Tests write lines to the process with send and poll its output
 * with count and awaitServer. startApp stores the link preferences, creates CommunicationService
 * and registers its binder before starting TestStationActivity, so the activity binds to that same
 * instance. The waiting helpers run the main looper between polls and give up after 30 seconds of
 * real time; stop must run after each test.
 */
package dk.dravavia.teststation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import dk.dravavia.teststation.application.TestStationActivity;
import dk.dravavia.teststation.network.CommunicationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test harness: the stand-in server from stubs/ in its own process, and the app started as Android
 * would (the service created and its binder registered for bindService).
 */
public final class Station {

    /**
     * Copy-on-write, because the reader thread appends while the test thread streams over the
     * list.
     */
    public final List<String> serverLines = new CopyOnWriteArrayList<>();
    public Process server;
    public int port;
    public CommunicationService service;
    public TestStationActivity activity;

    /**
     * Binding to port 0 lets the system choose a free port. The socket is closed before returning,
     * so nothing listens there until something binds it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void startServer(int port) throws IOException {
        // Starts the Java runtime of this JVM on the single source file, with stderr merged into
        // stdout so error output also lands in serverLines.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/CtLinkServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) serverLines.add(line);
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a server that never closes its output does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        awaitServer("listening on ");
        // The port is read from the first printed line, so the listening line must come first.
        // With port 0 this is the port the server chose.
        this.port = Integer.parseInt(serverLines.get(0).substring("listening on ".length()));
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores the link settings, as a person would in Settings, and starts the app. */
    public void startApp(String sensorId) {
        // commit() writes synchronously, so the service and activity read these values when they
        // start.
        preferences().edit()
                .putString("server_ip_key", "127.0.0.1")
                .putString("server_port_key", String.valueOf(port))
                .putString("device_uid_key", "STATION1")
                .putString("sensor_id_key", sensorId)
                .commit();
        TestStationActivity.showNextDisconnect = true;
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CommunicationService.class).create().get();
        // Robolectric hands this binder to any bindService call for the component, so the activity
        // gets the service created just above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CommunicationService.class), service.onBind(null));
        activity = Robolectric.setupActivity(TestStationActivity.class);
        idle();
    }

    public void startLinked(String sensorId) throws IOException {
        startServer(0);
        startApp(sensorId);
        await(() -> service.linkState == CommunicationService.CT_LINK_COMMUNICATION_STATE.CT_LINK_CONNECTED);
    }

    public void send(String line) throws IOException {
        OutputStream in = server.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public long count(String text) {
        // Substring match: a prefix such as "got REGISTRATION_REQUEST [525" counts every line that
        // contains it.
        return serverLines.stream().filter(line -> line.contains(text)).count();
    }

    public void awaitServer(String text) {
        await(() -> count(text) > 0);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances Android's clock, running what falls due on the main and service loopers. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until another thread has posted a delayed task on the looper, so that advancing reaches it. */
    public void awaitDelayedTask(Looper looper) {
        // A next task time later than now means a delayed task is pending, not just work that is
        // already due.
        await(() -> shadowOf(looper).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    }

    public void await(BooleanSupplier condition) {
        await(condition, false);
    }

    /** Waits with Android's clock in step with real time, so the app's own timers run too. */
    public void awaitLive(BooleanSupplier condition) {
        await(condition, true);
    }

    private void await(BooleanSupplier condition, boolean live) {
        long start = System.currentTimeMillis();
        long last = start;
        while (last < start + 30000) {
            // In live mode the Android clock moves by the real time since the last pass. A 20 ms
            // sleep plus the check advances it by about 20 ms.
            if (live) advance(System.currentTimeMillis() - last);
            last = System.currentTimeMillis();
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; server printed " + serverLines);
    }

    public Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.contentFrameCl);
    }

    public void stop() throws InterruptedException {
        if (service != null && service.tcpSocket != null) {
            // Ends the read loop while the service can still take its reconnect request.
            service.tcpSocket.close();
            Thread.sleep(300);
            service.onDestroy();
        }
        // The null checks let stop run after a setup that failed part way. waitFor ensures the
        // process has ended before the next test.
        if (server != null) server.destroyForcibly().waitFor();
    }
}
