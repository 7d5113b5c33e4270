package com.android.bip.core;

/**
 * Tags of the COMPREHENSION-TLV objects in terminal responses and envelopes; written with bit
 * 0x80 set when comprehension is required.
 */
public enum ComprehensionTlvTag {
    COMMAND_DETAILS(0x01),
    DEVICE_IDENTITIES(0x02),
    RESULT(0x03),
    EVENT_LIST(0x19),
    BEARER_DESCRIPTION(0x35),
    CHANNEL_DATA(0x36),
    CHANNEL_DATA_LENGTH(0x37),
    CHANNEL_STATUS(0x38),
    BUFFER_SIZE(0x39);

    private final int mValue;

    ComprehensionTlvTag(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
