/*
 * Opens a TCP connection and plugs the new socket into the shared TcpSocket and the communication
 * service. run creates a socket, connects with a 3000 ms limit, wraps its streams in buffers and
 * marks the TcpSocket running. It then records the local address and port on the service, tells
 * the connection listener, fires the connected event, and finally hands the service's socket to
 * its executor for dispatching. An IOException raised in these steps asks the socket's callback to
 * schedule a reconnect instead.
 */
package connection;

import app.callbacks.DispatchTask;
import app.callbacks.TestStationCallbacks;

import dk.dravavia.teststation.network.CommunicationService;
import dk.dravavia.teststation.network.model.CommunicationEvent;
import dk.dravavia.teststation.network.tcp.TcpSocket;
import dk.dravavia.teststation.util.callback.OnSocketConfigured;
import dk.dravavia.teststation.util.listener.ConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnectTask implements Runnable {

    public final TcpSocket tcpSocket;
    public final String host;
    public final int port;
    public final OnSocketConfigured callback;
    
    public SocketConnectTask(final TcpSocket tcpSocket, final String host, final int port,
                             final OnSocketConfigured callback) {
        super();
        this.tcpSocket = tcpSocket;
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            tcpSocket.socket = new Socket();
            // Connection attempts that take longer than 3000 ms throw SocketTimeoutException, an
            // IOException, and so end in the reconnect branch.
            tcpSocket.socket.connect(new InetSocketAddress(host, port), 3000);
            // Read timeout is disabled (0)
            tcpSocket.socket.setSoTimeout(0);

            tcpSocket.inputStream = new BufferedInputStream(tcpSocket.socket.getInputStream());

            tcpSocket.outputStream = new BufferedOutputStream(tcpSocket.socket.getOutputStream());

            final String clientAddress = tcpSocket.socket.getLocalAddress().toString().replace("/", "");
            final int clientPort = tcpSocket.socket.getLocalPort();

            // Set after both streams exist and before the listener and connected event fire.
            tcpSocket.running = true;

            // The callback must be a TestStationCallbacks whose target is the
            // CommunicationService; a wrong type throws ClassCastException, which the IOException
            // handler does not catch.
            final CommunicationService service =
                    (CommunicationService) ((TestStationCallbacks) callback).target;
            service.clientAddress = clientAddress;
            service.clientPort = clientPort;

            final ConnectionListener connectionListener = service.connectionListener;
            if (connectionListener != null) {
                connectionListener.onConnected();
            }

            service.handleEvent(CommunicationEvent.TCP_CONNECTED_EVT);

            // Dispatching starts last, once the streams are ready and listeners have been told.
            final TcpSocket serviceSocket = service.tcpSocket;
            serviceSocket.executor.execute(new DispatchTask(serviceSocket));
        } catch (final IOException exception) {
            // Without a callback on the socket, a failed connect is dropped and no retry is
            // scheduled.
            if (tcpSocket.callback != null) {
                ((TestStationCallbacks)tcpSocket.callback).scheduleReconnect();
            }
        }
    }
}
