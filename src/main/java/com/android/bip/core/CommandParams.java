/*
 * Base of every decoded command; getCommandType maps typeOfCommand through fromInt, giving null
 * for unlisted types.
 */
package com.android.bip.core;

/**
 * A decoded proactive command.
 */
public class CommandParams {
    CommandDetails cmdDet;

    public CommandParams(CommandDetails cmdDet) {
        this.cmdDet = cmdDet;
    }

    public AppInterface.CommandType getCommandType() {
        return AppInterface.CommandType.fromInt(cmdDet.typeOfCommand);
    }
}
