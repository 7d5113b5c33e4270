/*
 * Decoded SET UP EVENT LIST; CatService scans its event values.
 */
package com.android.bip.core;

public class SetEventListParams extends CommandParams {
    int[] mEventList;

    public SetEventListParams(CommandDetails cmdDet, int[] eventList) {
        super(cmdDet);
        mEventList = eventList;
    }
}
