/*
 * Notified when a connection opens or closes; SocketConnectTask calls onConnected.
 */
package dk.dravavia.teststation.util.listener;

public interface ConnectionListener {

    void onConnected();

    void onDisconnected();
}
