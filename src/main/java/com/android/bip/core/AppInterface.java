package com.android.bip.core;

/**
 * The proactive command types the toolkit service knows (ETSI TS 102 223).
 */
public interface AppInterface {
    enum CommandType {
        REFRESH(0x01),
        SET_UP_EVENT_LIST(0x05),
        OPEN_CHANNEL(0x40),
        CLOSE_CHANNEL(0x41),
        RECEIVE_DATA(0x42),
        SEND_DATA(0x43),
        GET_CHANNEL_STATUS(0x44);

        private final int mValue;

        CommandType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * @return the command type with this value, or null when there is none
         */
        public static CommandType fromInt(int value) {
            for (CommandType e : CommandType.values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return null;
        }
    }
}
