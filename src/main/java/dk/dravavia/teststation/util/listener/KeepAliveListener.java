/*
 * Single no-argument callback signalling a keep-alive event.
 */
package dk.dravavia.teststation.util.listener;

public interface KeepAliveListener {

    void onKeepAlive();
}
