package com.android.bip.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A channel on which the card is a TCP server on a local port.
 */
public class StkBIPServerConnection extends StkBIPConnection {
    Thread listener;
    /**
     * 0 CLOSED, 1 LISTEN, 2 ESTABLISHED.
     */
    volatile int linkState = 0;
    /**
     * The client's socket; unconnected until a client comes.
     */
    volatile Socket socket = new Socket();
    volatile ServerSocket serverSocket;
    volatile OutputStream writer;
    /**
     * Bytes received from the client.
     */
    final ByteArrayOutputStream byteArrayWriter = new ByteArrayOutputStream();
    /**
     * Bytes the card stored for sending.
     */
    final ByteArrayOutputStream storeSendData = new ByteArrayOutputStream();
    int lastReadPosition = 0;

    public StkBIPServerConnection(int bearerType, int bufferSize,
                                  TransportLevel uiccTerminalIface) {
        super(bearerType, bufferSize, uiccTerminalIface);
    }

    private static final int LISTENER_END_WAIT = 1000;

    /**
     * Closes the client and listening sockets, which ends the listener thread, and waits for it
     * to end: a socket closed while the thread is blocked on it is released only then.
     */
    void terminateStreams() {
        close(socket);
        close(serverSocket);
        if (listener != null) {
            try {
                listener.join(LISTENER_END_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
