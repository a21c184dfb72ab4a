/*
 * Runnable that drives CommunicationService link control by kind. Kinds 0, 1, 2, 3 and 5 reset the
 * link. Kind 4 opens the TCP socket on the socket's own executor once the server address, port and
 * device id are set. Any other kind marks the link disconnected and feeds it the TCP establish
 * event; the 6 posted by TestStationCallbacks.scheduleReconnect is one such kind.
 */
package app.callbacks;

import android.text.TextUtils;

import dk.dravavia.teststation.network.CommunicationService;
import dk.dravavia.teststation.network.model.CommunicationEvent;
import dk.dravavia.teststation.network.tcp.TcpSocket;

import connection.SocketConnectTask;

public final class ServiceTask implements Runnable {

    public final CommunicationService service;
    public final int kind;

    public ServiceTask(CommunicationService service, int kind) {
        this.kind = kind;

        switch(kind) {
            case 5:
            case 2:
            case 1:
            case 0:
            case 6:
                this.service = service;
                break;
            default:
                this.service = service;
                break;
        }
    }

    @Override
    public final void run() {
        switch(kind) {
            case 5:
            case 3:
            case 2:
            case 1:
            case 0:
                CommunicationService.resetLink(service);
                break;
            case 4:
                // All three values must be present; otherwise nothing is scheduled and the link
                // stays as it is.
                if ( (service.serverAddress != null) && (service.serverPort != 0) && (!TextUtils.isEmpty(service.deviceUid)) ) {
                    // Open the socket on the socket's executor.
                    TcpSocket socket = service.tcpSocket;
                    socket.executor.execute(new SocketConnectTask(socket, service.serverAddress, service.serverPort, new TestStationCallbacks(service, 2)));
                }
                break;
            default:
                // The state is set before the event so the service handles TCP establishment
                // starting from the disconnected state.
                service.linkState = CommunicationService.CT_LINK_COMMUNICATION_STATE.TCP_DISCONNECTED;
                service.handleEvent(CommunicationEvent.TCP_ESTABLISH_EVT);
                break;
        }
    }
}
