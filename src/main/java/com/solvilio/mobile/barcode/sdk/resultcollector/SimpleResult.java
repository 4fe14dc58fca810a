package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.Date;

/**
 * One result as it arrived from the reader: its type and id, the data and the arrival time. The
 * data is a Bitmap for IMAGE and a String for every other type.
 */
public class SimpleResult {

    private SimpleResultId resultId;
    private Object data;
    private Date arrivedAtUtc;

    public SimpleResult(SimpleResultId resultId, Object data, Date arrivedAtUtc) {
        this.resultId = resultId;
        this.data = data;
        this.arrivedAtUtc = arrivedAtUtc;
    }

    public SimpleResultId getResultId() {
        return resultId;
    }

    public Object getData() {
        return data;
    }

    /**
     * Only for the string types; an IMAGE result throws ClassCastException here.
     */
    public String getDataAsString() {
        return (String) data;
    }

    public Date getArrivedAtUtc() {
        return arrivedAtUtc;
    }

    /**
     * A result counts as arrived once it has an arrival time.
     */
    public boolean isArrived() {
        return arrivedAtUtc != null;
    }
}
