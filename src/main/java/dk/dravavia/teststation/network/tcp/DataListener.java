package dk.dravavia.teststation.network.tcp;

import dk.dravavia.teststation.network.model.Packet;

/**
 * Receives the data read by a {@link TcpSocket}.
 */
public interface DataListener {

    void dataReceived(Packet packet);
}
