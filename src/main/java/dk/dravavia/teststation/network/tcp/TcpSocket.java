package dk.dravavia.teststation.network.tcp;

import android.support.annotation.Nullable;

import app.callbacks.TestStationCallbacks;

import app.listeners.PacketHandlerRunnable;

import dk.dravavia.teststation.network.PacketDispatcher;
import dk.dravavia.teststation.util.callback.EventCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Wraps a TCP socket connection.
 */
public class TcpSocket {

  public final byte[] buffer;
  public final DataListener listener;

  public ExecutorService executor;
  public BufferedInputStream inputStream;
  public BufferedOutputStream outputStream;
  public Socket socket;
  public volatile boolean running;

  public int bufferEnd;
  public int bufferStart;

  @Nullable
  public EventCallback callback;

  public TcpSocket(final ExecutorService executor, final DataListener listener) {
    this.executor = executor;
    this.listener = listener;
    this.buffer = new byte[2048];
    this.running = true;
    this.bufferEnd = 0;
    this.bufferStart = 0;
  }


  /**
   * Splits the buffered data into length-prefixed packets and dispatches each complete one.
   */
  public final void parsePackets() {

    // Parsing always restarts at index 0, so each call rescans the whole filled range up to
    // bufferEnd.
    bufferStart = 0;
    //We can start processing the data if there are at least 2 bytes
    while ((bufferEnd - bufferStart) >= 2) {

      //Read first 2 bytes LITTLE_ENDIAN that hold the length of the payload (without this 2-byte length info)
      final int length = (buffer[bufferStart + 1] & 0xff) << 8 | (buffer[bufferStart] & 0xff);

      //We dont have enough data to continue parsing
      if ((bufferEnd - bufferStart) < (length + 2)) {
        // An incomplete packet stays in the buffer, and bufferStart is left pointing at its length
        // prefix.
        return;
      }

      //Copy the data contained in the buffer between the indices
      final byte[] data = new byte[length + 2];
      // The copy keeps the 2-byte prefix. For leading bytes 0x05 0x00 the length is 5 and the
      // packet is 7 bytes.
      System.arraycopy(buffer, bufferStart, data, 0, length + 2);

      ((PacketDispatcher) listener).executor.execute(new PacketHandlerRunnable((PacketDispatcher) listener, data));

      //Shift to the next position
      bufferStart += (length + 2);
    }
  }

  /**
   * References are nulled even when a close throws, so a later send ends in its reconnect branch.
   */
  public void close() {
    running = false;
    bufferEnd = 0;
    bufferStart = 0;
    try {
      if (inputStream != null)
        inputStream.close();
      if (outputStream != null)
        outputStream.close();
      if (socket != null)
        socket.close();
    } catch (IOException ignore) {
    } finally {
      outputStream = null;
      inputStream = null;
      socket = null;
    }
  }

  /**
   * Any write failure, including one after close, is dropped and a reconnect is scheduled if a
   * callback is set.
   */
  public void send(final byte[] rawBuffer) {
    try {
      outputStream.write(rawBuffer);
      outputStream.flush();
    } catch (IOException | NullPointerException ignore) {
      if (callback != null)
        ((TestStationCallbacks) callback).scheduleReconnect();
    }
  }

}
