/*
 * General result codes; sendTerminalResponse writes value() as the first byte of the RESULT
 * object.
 */
package com.android.bip.core;

/**
 * General results of a terminal response.
 */
public enum ResultCode {
    OK(0x00),
    PRFRMD_WITH_MISSING_INFO(0x02),
    NETWORK_CRNTLY_UNABLE_TO_PROCESS(0x21),
    BEYOND_TERMINAL_CAPABILITY(0x30),
    BIP_ERROR(0x3A);

    private final int mCode;

    ResultCode(int code) {
        mCode = code;
    }

    public int value() {
        return mCode;
    }
}
