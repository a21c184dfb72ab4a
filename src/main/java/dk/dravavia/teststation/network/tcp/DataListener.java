package dk.dravavia.teststation.network.tcp;

/**
 * Receives the data read by a {@link TcpSocket}.
 */
public interface DataListener {
}
