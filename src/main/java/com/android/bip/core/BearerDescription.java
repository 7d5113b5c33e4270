/*
 * Bearer type and raw parameters; OpenChannelResponseData echoes both, writing null parameters as
 * none.
 */
package com.android.bip.core;

public class BearerDescription {
    int bearerType;
    byte[] parameters;

    public BearerDescription(int bearerType, byte[] parameters) {
        this.bearerType = bearerType;
        this.parameters = parameters;
    }
}
