/*
 * Decoded OPEN CHANNEL, handed by CatService to StkBIPManager.handleOpenChannel. It carries how
 * and over what bearer to connect, the buffer size asked for, the network access name, the
 * transport level and the remote address. The example passes 1024, "internet" and the loopback
 * address.
 */
package com.android.bip.core;

import java.net.InetAddress;

public class OpenChannelParams extends CommandParams {
    BearerMode mBearerMode;
    BearerDescription mBearerDesc;
    int mBufferSize;
    String mNetworkAccessName;
    TransportLevel mTransportLevel;
    InetAddress mDataDestinationAddress;

    public OpenChannelParams(CommandDetails cmdDet, BearerMode bearerMode,
                             BearerDescription bearerDesc, int bufferSize,
                             String networkAccessName, TransportLevel transportLevel,
                             InetAddress dataDestinationAddress) {
        super(cmdDet);
        mBearerMode = bearerMode;
        mBearerDesc = bearerDesc;
        mBufferSize = bufferSize;
        mNetworkAccessName = networkAccessName;
        mTransportLevel = transportLevel;
        mDataDestinationAddress = dataDestinationAddress;
    }
}
