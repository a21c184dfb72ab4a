/*
 * Declares nothing; SocketConnectTask casts instances to TestStationCallbacks to reach the
 * service.
 */
package dk.dravavia.teststation.util.callback;

public interface OnSocketConfigured { }
