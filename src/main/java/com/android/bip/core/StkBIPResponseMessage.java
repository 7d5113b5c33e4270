package com.android.bip.core;

/**
 * A terminal response that CatService encodes and sends to the card.
 */
public class StkBIPResponseMessage {
    CommandDetails mCmdDet;
    ResultCode resCode;
    boolean hasAdditionalInfo;
    int AdditionalInfo;
    ResponseData data;
}
