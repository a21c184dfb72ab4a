package app.callbacks;

import dk.dravavia.teststation.application.TestStationView;
import dk.dravavia.teststation.network.KeepAliveHandler;
import dk.dravavia.teststation.network.tcp.TcpSocket;
import dk.dravavia.teststation.result.failure.FailureFragment;
import dk.dravavia.teststation.result.failure.FailurePresenter;
import dk.dravavia.teststation.result.failure.FailureView;
import dk.dravavia.teststation.result.success.SuccessFragment;
import dk.dravavia.teststation.result.success.SuccessPresenter;
import dk.dravavia.teststation.result.success.SuccessView;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Runnable for the keep-alive tick, the TCP read loop and the result screens' return to home.
 */
public final class DispatchTask implements Runnable {

    /**
     * The target's type is fixed by the constructor used, and kind tells run which cast is valid.
     */
    public final Object target;
    public final int kind;

    public DispatchTask(SuccessPresenter presenter) {
        kind = 3;
        target = presenter;
    }

    public DispatchTask(FailurePresenter presenter) {
        kind = 2;
        target = presenter;
    }

    public DispatchTask(TcpSocket socket) {
        kind = 1;
        target = socket;
    }

    public DispatchTask(KeepAliveHandler handler) {
        kind = 0;
        target = handler;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                ((KeepAliveHandler) target).listener.onKeepAlive();
                break;
            case 1:
                TcpSocket tcp = (TcpSocket)target;
                Socket socket = tcp.socket;

                int read;
                // The loop starts only on a connected socket. Otherwise the task ends without
                // scheduling a reconnect.
                if ( (socket != null) && (socket.isConnected()) ) {
                    try {
                        while (tcp.running) {
                            // New bytes are appended after the ones already held, so the total
                            // never exceeds the 2048-byte buffer.
                            read = tcp.inputStream.read(tcp.buffer, tcp.bufferEnd,
                                    tcp.buffer.length - tcp.bufferEnd);
                            // -1 marks the end of the stream: the server closed the connection.
                            if (read == -1)
                                throw new EOFException();

                            tcp.bufferEnd = tcp.bufferEnd + read;
                            tcp.parsePackets();

                            // Move any unparsed bytes to the start of the buffer.
                            if (tcp.bufferEnd > tcp.bufferStart) {
                                // Example: 300 bytes held and 120 consumed, so 180 bytes move to
                                // index 0 and bufferEnd becomes 180.
                                tcp.bufferEnd = tcp.bufferEnd - tcp.bufferStart;
                                System.arraycopy(tcp.buffer, tcp.bufferStart, tcp.buffer, 0, tcp.bufferEnd);
                            } else
                                tcp.bufferEnd = 0;

                            // A 100 ms pause between reads.
                            Thread.sleep(100L);
                        }
                    } catch (IOException | NullPointerException | InterruptedException e) {
                        // A read error, the end of the stream, a missing stream or an interrupt
                        // ends the loop. The callback must be a TestStationCallbacks for the
                        // reconnect to be scheduled.
                        if (tcp.callback != null)
                            ((TestStationCallbacks) tcp.callback).scheduleReconnect();
                    }
                }
                break;
            case 2:
                FailurePresenter failure = (FailurePresenter)target;
                FailureView failureView = failure.view;
                // The presenter's view can be null once detached. In that case no screen change
                // happens.
                if (failureView != null)
                    ((TestStationView) ((FailureFragment) failureView).getActivity()).showHome();
                break;
            // Covers kind 3, the SuccessPresenter constructor.
            default:
                SuccessPresenter success = (SuccessPresenter)target;
                SuccessView successView = success.view;
                if (successView != null)
                    ((TestStationView) ((SuccessFragment) successView).getActivity()).showHome();
        }
    }
}
