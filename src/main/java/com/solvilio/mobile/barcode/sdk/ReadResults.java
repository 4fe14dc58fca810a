package com.solvilio.mobile.barcode.sdk;

import java.util.List;

/**
 * The read results parsed from one complex result, with the result XML they came from.
 */
public class ReadResults {

    private List<ReadResult> results;
    private String xml;

    ReadResults(List<ReadResult> results, String xml) {
        this.results = results;
        this.xml = xml;
    }

    public int getCount() {
        return results.size();
    }

    public ReadResult getResultAt(int index) {
        return results.get(index);
    }

    /**
     * The whole result XML, or null when the results came from a plain read string.
     */
    public String getXml() {
        return xml;
    }
}
