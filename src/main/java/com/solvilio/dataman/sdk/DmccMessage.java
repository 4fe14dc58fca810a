/*
 * Holds one DMCC message as mutable fields: command ID, message type, status-code request type,
 * response ID, response status code, a text payload and a byte stream for binary data. A new
 * instance starts with IDs of -1, Unknown types, status NO_ERROR, an empty payload and an empty
 * stream. The setters overwrite these values one at a time, in any order.
 */
package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;

class DmccMessage {
    private int mCommandId = -1;
    private DmccMessageType mType = DmccMessageType.Unknown;
    private DmccMessageStatusCodeRequestType mStatusCodeRequestType = DmccMessageStatusCodeRequestType.Unknown;
    private int mResponseId = -1;
    private DmccResponseStatusCode mResponseStatusCode = DmccResponseStatusCode.NO_ERROR;
    private String mPayLoad = "";
    /**
     * getBinaryData hands out this stream itself, so bytes written through the returned reference
     * land in this message. setBinaryData replaces the reference with the caller's stream.
     */
    private ByteArrayOutputStream mBinaryData = new ByteArrayOutputStream();

    int getCommandId() {
        return mCommandId;
    }

    void setCommandId(int commandId) {
        mCommandId = commandId;
    }

    DmccMessageType getType() {
        return mType;
    }

    void setType (DmccMessageType type) { mType = type; }

    DmccMessageStatusCodeRequestType getStatusCodeRequestType() {
        return mStatusCodeRequestType;
    }

    void setStatusCodeRequestType (DmccMessageStatusCodeRequestType statusCodeRequestType) { mStatusCodeRequestType = statusCodeRequestType; }

    int getResponseId() {
        return mResponseId;
    }

    void setResponseId (int responseId) {
        mResponseId = responseId;
    }

    DmccResponseStatusCode getResponseStatusCode() {
        return mResponseStatusCode;
    }

    void setResponseStatusCode (DmccResponseStatusCode responseStatusCode) {
        mResponseStatusCode = responseStatusCode;
    }

    /**
     * Sets the status code matching the given numeric value, or INVALID_STATUS_CODE if none matches.
     */
    void setResponseStatusCode (int responseStatusCode) {
        // Searches the enum constants in declaration order, so if two constants share a value, the
        // first one wins. A number that no constant returns from getValue falls through to
        // INVALID_STATUS_CODE.
        for (DmccResponseStatusCode value : DmccResponseStatusCode.values()) {
            if (value.getValue() == responseStatusCode) {
                mResponseStatusCode = value;
                return;
            }
        }

        mResponseStatusCode = DmccResponseStatusCode.INVALID_STATUS_CODE;
    }

    String getPayLoad() {
        return mPayLoad;
    }

    void setPayLoad(String payLoad) {
        mPayLoad = payLoad;
    }

    ByteArrayOutputStream getBinaryData() {
        return mBinaryData;
    }

    void setBinaryData (ByteArrayOutputStream binaryData) {
        mBinaryData = binaryData;
    }
}
