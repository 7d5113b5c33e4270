package com.android.bip.core;

/**
 * The COMMAND DETAILS object of a proactive command, echoed in its terminal response.
 */
public class CommandDetails {
    public int commandNumber;
    public int typeOfCommand;
    public int commandQualifier;

    public CommandDetails(int commandNumber, int typeOfCommand, int commandQualifier) {
        this.commandNumber = commandNumber;
        this.typeOfCommand = typeOfCommand;
        this.commandQualifier = commandQualifier;
    }
}
