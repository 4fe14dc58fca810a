package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple results of one decode, as raised by the ResultCollector. The order of the list is
 * the order in which they were added, which for a joined group is not defined.
 */
public class ComplexResult {

    private List<SimpleResult> simpleResults = new ArrayList<SimpleResult>();

    public ComplexResult() {
    }

    /**
     * Returns the live list, so results are added to it directly.
     */
    public List<SimpleResult> getSimpleResults() {
        return simpleResults;
    }
}
