package com.android.bip.core;

/**
 * The UICC/terminal interface transport level of OPEN CHANNEL: 1 UDP and 2 TCP with the card as
 * client of a remote server, 3 TCP with the card as server on a local port.
 */
public class TransportLevel {
    byte transportProtocol;
    int portNumber;

    public TransportLevel(int transportProtocol, int portNumber) {
        this.transportProtocol = (byte) transportProtocol;
        this.portNumber = portNumber;
    }

    public boolean isUDPRemoteClient() {
        return transportProtocol == 1;
    }

    public boolean isTCPRemoteClient() {
        return transportProtocol == 2;
    }

    public boolean isRemoteClient() {
        return isUDPRemoteClient() || isTCPRemoteClient();
    }

    public boolean isServer() {
        return transportProtocol == 3;
    }
}
