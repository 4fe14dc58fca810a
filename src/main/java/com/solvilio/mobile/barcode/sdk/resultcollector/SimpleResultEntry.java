/*
 * Holds one cached simple result for the result collector: a SimpleResult keyed by result type and
 * response id, plus the id sets that link it to other results of the same decode. Callers fill the
 * sets through the add methods as ids are parsed. The completed-event counter is only read and
 * written from outside; the entry never changes it itself.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * A cached simple result with the result and image ids it contains and refers to, and the simple
 * results it waits for. ComplexResultEntry reads the sets directly when it groups entries.
 */
class SimpleResultEntry {

    /**
     * Ids that this entry's own data carries, as opposed to referredResultIds, which holds ids it
     * only points at. Because these are sets, adding the same id twice keeps one copy.
     */
    HashSet<Integer> containedResultIds = new HashSet<Integer>();
    HashSet<Integer> referredResultIds = new HashSet<Integer>();
    HashSet<Integer> containedImageIds = new HashSet<Integer>();
    HashSet<Integer> referredImageIds = new HashSet<Integer>();
    HashSet<SimpleResultId> expectedSimpleResults = new HashSet<SimpleResultId>();

    private SimpleResult result;
    /**
     * Starts at 0 and changes only through the setter, so counting raised events is the caller's
     * job.
     */
    private int numRaisedCompletedEvents = 0;

    /**
     * The type and responseId together form the SimpleResultId. A null arrivedAtUtc makes the
     * wrapped result report isArrived() as false.
     */
    SimpleResultEntry(ResultType type, int responseId, Object data, Date arrivedAtUtc) {
        this.result = new SimpleResult(new SimpleResultId(type, responseId), data, arrivedAtUtc);
    }

    SimpleResult getResult() {
        return result;
    }

    int getNumRaisedCompletedEvents() {
        return numRaisedCompletedEvents;
    }

    void setNumRaisedCompletedEvents(int numRaisedCompletedEvents) {
        this.numRaisedCompletedEvents = numRaisedCompletedEvents;
    }

    void addContainedResultId(int resultId) {
        containedResultIds.add(resultId);
    }

    void addContainedResultIds(Collection<Integer> resultIds) {
        containedResultIds.addAll(resultIds);
    }

    void addReferredResultIds(Collection<Integer> resultIds) {
        referredResultIds.addAll(resultIds);
    }

    void addContainedImageId(int imageId) {
        containedImageIds.add(imageId);
    }

    void addReferredImageId(int imageId) {
        referredImageIds.add(imageId);
    }

    void addReferredImageIds(Collection<Integer> imageIds) {
        referredImageIds.addAll(imageIds);
    }

    void addExpectedSimpleResult(SimpleResultId simpleResultId) {
        expectedSimpleResults.add(simpleResultId);
    }
}
