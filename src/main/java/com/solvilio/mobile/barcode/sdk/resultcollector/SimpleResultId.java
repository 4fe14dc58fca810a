/*
 * Key of a response part, made of its ResultType and numeric id, used to detect duplicates and to
 * index cached parts in hash maps; its hash is computed once in the constructor.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

public class SimpleResultId {

    public SimpleResultId(ResultType type, Integer resultId) {
        this.type = type;
        this.resultId = resultId;

        this.hashCode = type.hashCode() ^ resultId.hashCode();
    }

    public ResultType getType() {
        return type;
    }

    private ResultType type;
    public int getResultId() {
        return resultId;
    }

    private int resultId;
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimpleResultId)) return false;
        return equals((SimpleResultId) obj, this);
    }

    /**
     * Two ids match when their numbers are equal and their types have equal getValue() codes.
     */
    public static boolean equals(SimpleResultId a, SimpleResultId b)
    {
        return a.resultId == b.resultId && a.type.getValue() == b.type.getValue();
    }


    private int hashCode;
    @Override
    public int hashCode() {
        return hashCode;
    }
}
