/*
 * Gathers the separate responses a DataManSystem reports for a read and hands them to a
 * ResultCollectorListener as grouped ComplexResults. These responses are read strings, XML
 * results, images, image graphics, statistics, training data and code quality data. Device
 * callbacks go through responseArrived, which drops types that are not collected and moves parsing
 * to the supplied executor. parseAndStoreResponse then caches each SimpleResultEntry under
 * results_lock, regroups the whole cache, and emits every group that ComplexResultEntry reports
 * complete. A Timer task purges entries that are too old or beyond the cache length, and reports
 * undelivered ones as dropped. Listener events are always raised outside results_lock.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.graphics.Bitmap;
import android.util.Log;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class ResultCollector implements DataManSystem.OnCodeQualityDataArrivedListener,
        DataManSystem.OnImageArrivedListener, DataManSystem.OnImageGraphicsArrivedListener,
        DataManSystem.OnXmlResultArrivedListener, DataManSystem.OnReadStringArrivedListener,
        DataManSystem.OnXmlStatisticsArrivedListener, DataManSystem.OnTrainingResultArrivedListener {

    /**
     * Receives complete groups of parts. It also receives parts that were discarded, either
     * because their type is not collected or because they left the cache without ever being
     * delivered.
     */
    public interface ResultCollectorListener
    {
        void onComplexResultArrived(ComplexResult result);

        void onSimpleResultDropped(SimpleResult result);
    }

    public int getResultCacheLength() {
        return resultCacheLength;
    }

    /**
     * The new length applies at once: the purge below trims the cache to it and also removes
     * expired entries, raising dropped events for those never delivered.
     */
    public void setResultCacheLength(int resultCacheLength) {
        this.resultCacheLength = resultCacheLength;


        this.removeAllExpiredCacheItems();
    }

    public long getResultTimeOut() {
        return resultTimeOut;
    }

    /**
     * Restarts the periodic purge task, so the new timeout becomes the delay before its first run
     * as well as the age limit in milliseconds.
     */
    public void setResultTimeOut(long resultTimeOut) {
        this.resultTimeOut = resultTimeOut;

        this.updateResultTimeOutTimer();
    }

    public void clearCachedResults() {
        this.removeAllCacheItems();
    }

    /**
     * Same effect as clearCachedResults: every cached part is removed, and each one not yet
     * delivered in a completed group is reported as dropped.
     */
    public void emptyResultQueue() {
        this.removeAllCacheItems();
    }

    private ResultCollectorListener listener;
    /**
     * Maximum number of cached parts; when exceeded, the purge removes entries from the front of
     * the list, which holds the oldest.
     */
    private int resultCacheLength = 1024;
    /**
     * Age in milliseconds after which a cached part counts as expired; it is also the initial
     * delay of the purge task.
     */
    private long resultTimeOut = 10000;
    private EnumSet<ResultType> collectedResultTypes;
    private Executor executor;
    private Timer timer = null;
    private ResultTimeOutTimerTask resultTimeOutTask = null;
    /**
     * Period in milliseconds between purge runs after the first one.
     */
    private long purgeOldResultsFrequency = 1000;
    /**
     * Cached parts in arrival order, because new entries are always appended at the end.
     */
    private LinkedList<SimpleResultEntry> collectedSimpleResults;

    /**
     * Mirrors the ids held in collectedSimpleResults for a quick membership test; the add and
     * remove helpers keep both collections in step.
     */
    private HashMap<SimpleResultId, Boolean> collectedSimpleResultIds;
    /**
     * Guards both collections; the helpers named _NonLocked expect their caller to already hold
     * it.
     */
    private Object results_lock;

    public ResultCollector(
            DataManSystem dataManSystem,
            EnumSet<ResultType> resultsToReceive,
            Executor executorForRaisingEvents) {

        this.results_lock = new Object();

        this.collectedSimpleResults = new LinkedList<SimpleResultEntry>();
        this.collectedSimpleResultIds = new HashMap<SimpleResultId, Boolean>();


        // NONE in the requested set is rejected even when other types are listed alongside it.
        if (resultsToReceive.contains(ResultType.NONE)) {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }


        this.collectedResultTypes = resultsToReceive;
        this.executor = executorForRaisingEvents;


        // Timer thread for the purge task; the task itself is only scheduled when the first
        // collected response arrives.
        timer = new Timer();
        // Registers this object for every response kind the class implements, so all device
        // callbacks reach responseArrived.
        dataManSystem.setOnCodeQualityDataArrivedListener(this);

        dataManSystem.setOnReadStringArrivedListener(this);
        dataManSystem.setOnImageArrivedListener(this);
        dataManSystem.setOnImageGraphicsArrivedListener(this);

        dataManSystem.setOnXmlResultArrivedListener(this);
        dataManSystem.setOnXmlStatisticsArrivedListener(this);

        dataManSystem.setOnTrainingResultArrivedListener(this);
    }

    public void setResultCollectorListener(ResultCollectorListener listener)
    {
        this.listener = listener;
    }

    /**
     * The listener is cleared first, so the purge below raises no dropped events. The timer thread
     * ends here, so a released collector is not used again.
     */
    public void release()
    {

        this.listener = null;

        cancelTimeOutTimer();
        timer.cancel();

        removeAllCacheItems();
    }

    /**
     * Cancels any earlier task so only one purge task runs. With a timeout of 10000 and a
     * frequency of 1000, the first purge runs 10 s after scheduling and then every second.
     */
    private void updateResultTimeOutTimer() {
        if (resultTimeOutTask != null) resultTimeOutTask.cancel();

        resultTimeOutTask = new ResultTimeOutTimerTask();

        timer.scheduleAtFixedRate(resultTimeOutTask, resultTimeOut, purgeOldResultsFrequency);

        Log.d(this.getClass().getSimpleName(),"Result timeout timer started");
    }

    /**
     * Called by the purge task once the cache is empty, and by release. Clearing the field lets
     * responseArrived schedule a new task on the next response.
     */
    private void cancelTimeOutTimer()
    {
        if (resultTimeOutTask != null)
        {
            resultTimeOutTask.cancel();
            resultTimeOutTask = null;


            Log.d(this.getClass().getSimpleName(),"Result timeout timer cancelled");
        }
    }

    /**
     * Runs on the executor for each collected response: it parses the data, stores it, regroups
     * the cache and raises the resulting events.
     */
    public void parseAndStoreResponse(ResultType dataType, int responseId, Object data)
    {
        Log.d(this.getClass().getSimpleName(), String.format( "=====ParseAndStoreResponse: Type=%s, responseId=%d=====",
                dataType.toString(), responseId));

        SimpleResultEntry new_result = parseResponse(dataType, responseId, data);
        // Null comes from parseResponse when the type has no case there.
        if (new_result == null)
        {
            Log.d(this.getClass().getSimpleName(),String.format("ParseAndStoreResponse: Incoming simple result skipped: invalid data (type=%s, responseId=%d)",
                    dataType.toString(), responseId));
            return ;
        }

        // With exactly one collected type, every part is already a complete group. It is delivered
        // at once and never cached, so duplicate handling and the purge do not apply to it.
        if (collectedResultTypes.size() == 1)
        {
            Log.d(this.getClass().getSimpleName(),String.format("ParseAndStoreResponse: Incoming simple result complete: only one type of result is collected (type=%s, responseId=%d)",
                    dataType.toString(), responseId));
            ComplexResult complex_result = new ComplexResult();
            complex_result.getSimpleResults().add(new_result.getResult());
            raiseCompleted(complex_result);
            return;
        }


        List<SimpleResult> dropped_results = new ArrayList<SimpleResult>();
        List<ComplexResultEntry> completed_results = new ArrayList<ComplexResultEntry>();
        synchronized (results_lock) {
            Log.d(this.getClass().getSimpleName(),String.format("ParseAndStoreResponse: Storing incoming simple result %s[%d], NoOfSimpleresults=%d",
                    new_result.getResult().getResultId().getType().toString(),
                    new_result.getResult().getResultId().getResultId(),
                    collectedSimpleResults.size()));
            // A part with the same type and id replaces the cached one. The old part counts as
            // dropped only if it was never part of a raised completed event.
            SimpleResultEntry sre = searchCollectedSimpleResult_NonLocked(new_result.getResult().getResultId());
            if (sre!=null)
            {
                Log.d(this.getClass().getSimpleName(),String.format("ParseAndStoreResponse: *** Overwriting a previous simple result: %s[%d] ***",
                        new_result.getResult().getResultId().getType().toString(),
                        new_result.getResult().getResultId().getResultId()));

                if (sre.getNumRaisedCompletedEvents() < 1) {
                    dropped_results.add(sre.getResult());
                }
                removeCollectedSimpleResult_NonLocked(sre);
            }

            // The new entry starts with no completed events raised for it.
            new_result.setNumRaisedCompletedEvents(0);
            addCollectedSimpleResult_NonLocked(new_result);

            Log.d(this.getClass().getSimpleName(),String.format("ParseAndStoreResponse: Incoming simple result stored %s[%d]",
                    new_result.getResult().getResultId().getType().toString(),
                    new_result.getResult().getResultId().getResultId()));

            // The whole cache is regrouped on each arrival, so parts arriving in any order can
            // finish an earlier waiting group.
            completed_results = buildCompletedComplexResultsList();

            for (ComplexResultEntry complex_result : completed_results) {
                // Delivered parts leave the cache, so they can neither join a later group nor be
                // reported as dropped by the purge.
                removeCollectedSimpleResults_NonLocked(complex_result.getSimpleResults());
            }
        }




        // Dropped events for replaced parts come before completed events; both are raised after
        // the lock is released, so listener code does not hold up other arrivals or the purge.
        for (SimpleResult dropped_simple_result: dropped_results)
        {
            raiseDropped(dropped_simple_result);
        }

        for (ComplexResultEntry completed_result_entry : completed_results)
        {
            raiseCompleted(completed_result_entry);
        }
    }

    /**
     * Wraps the data in a SimpleResultEntry stamped with the current time and records the ids it
     * contains, refers to or expects; these id sets are what ComplexResultEntry uses to join
     * parts. Returns null for a type without a case.
     */
    private SimpleResultEntry parseResponse(
            ResultType dataType,
            int responseId, Object data)
    {
        SimpleResultEntry simple_result = null;
        int dataLength = 0;

        Date utcnow = new Date();

        // Only string data has a length here; a Bitmap keeps 0, so image data never takes the
        // reclassification below.
        if (data instanceof String) dataLength = ((String)(data)).length();


        // A long read string that holds an XML results document is handled as an XML result
        if (dataType == ResultType.READ_STRING && dataLength > 50)
        {
            String payload = (String) data;
            if (payload.startsWith("<?xml version=\"1.0\"?><results>")) {
                dataType = ResultType.READ_XML;
            }
        }

        switch (dataType)
        {

            case READ_STRING:
                simple_result = new SimpleResultEntry(
                        ResultType.READ_STRING,
                        responseId,
                        data,
                        utcnow);
                simple_result.addContainedResultId(responseId);
                break;

            case READ_XML:
                simple_result = new SimpleResultEntry(
                        ResultType.READ_XML,
                        responseId,
                        data,
                        utcnow);
                // An XML result can list several contained result ids and referenced image ids,
                // read from the XML text.
                DmccResponseParserUtils.XmlIds xids = DmccResponseParserUtils.extractIdsFromReadXml(simple_result.getResult().getDataAsString());


                simple_result.addContainedResultIds(xids.containedResultIds);
                simple_result.addReferredImageIds(xids.referredImageIds);

                // Makes the XML result wait for the image parts it refers to, limited to the types
                // being collected.
                AddExpectedMultipleResults(simple_result,xids.referredImageIds);
                break;

            case XML_STATISTICS:
                simple_result = new SimpleResultEntry(
                        ResultType.XML_STATISTICS,
                        responseId,
                        data,
                        utcnow);
                simple_result.addContainedResultId(responseId);
                break;

            case IMAGE:
                simple_result = new SimpleResultEntry(
                        ResultType.IMAGE,
                        responseId,
                        data,
                        utcnow);
                simple_result.addContainedImageId(responseId);
                break;

            case IMAGE_GRAPHICS:

                simple_result = new SimpleResultEntry(
                        ResultType.IMAGE_GRAPHICS,
                        responseId,
                        data,
                        utcnow);

                DmccResponseParserUtils.SvgIds sids = DmccResponseParserUtils.extractIdsFromSvg(simple_result.getResult().getDataAsString());
                // A referred image id of zero or less is not recorded.
                if (sids.referredImageId > 0)
                {
                    simple_result.addReferredImageId(sids.referredImageId);
                }

                simple_result.addReferredResultIds(sids.referredResultIds);

                break;

            case TRAINING_RESULTS:
                simple_result = new SimpleResultEntry(
                        ResultType.TRAINING_RESULTS,
                        responseId,
                        data,
                        utcnow);
                simple_result.addContainedResultId(responseId);
                break;

            case CODE_QUALITY_DATA:
                simple_result = new SimpleResultEntry(
                        ResultType.CODE_QUALITY_DATA,
                        responseId,
                        data,
                        utcnow);
                simple_result.addContainedResultId(responseId);
                break;

            default:
                break;
        }

        return simple_result;
    }

    /**
     * For each referred image id, adds an expected IMAGE and/or IMAGE_GRAPHICS part, but only for
     * the types that are collected. For example, an XML result referring to image 7, while only
     * IMAGE and READ_XML are collected, expects only (IMAGE, 7).
     */
    private void AddExpectedMultipleResults(SimpleResultEntry simple_result , HashSet<Integer> referred_image_ids)
    {
        for (int image_id : referred_image_ids)
        {
            if (ComplexResultEntry.isImageCollected(collectedResultTypes))
                simple_result.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE, image_id));

            if (ComplexResultEntry.isImageGraphicsCollected(collectedResultTypes))
                simple_result.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE_GRAPHICS, image_id));
        }
    }

    /**
     * Groups the cached parts into ComplexResultEntry candidates and returns those complete for
     * the collected types; it is called only while results_lock is held.
     */
    private List<ComplexResultEntry> buildCompletedComplexResultsList()
    {
        LinkedList<ComplexResultEntry> complex_results = new LinkedList<ComplexResultEntry>();

        for (SimpleResultEntry simple_result : collectedSimpleResults)
        {
            Log.d(this.getClass().getSimpleName(),String.format("buildCompletedComplexResultsList: complex entry created: Type=%s, responseId=%d",
				simple_result.getResult().getResultId().getType().toString(),
				simple_result.getResult().getResultId().getResultId()));

            // First pass: each part starts as its own group and is merged into the previous group
            // when joinInto accepts it.
            ComplexResultEntry complex_result = new ComplexResultEntry();
            complex_result.addSimpleResult(simple_result);

            boolean joining_performed = false;

            if (complex_results.size() > 0)
            {
                joining_performed = complex_result.joinInto(complex_results.getLast());

                if (joining_performed)
                {
					Log.d(this.getClass().getSimpleName(),String.format("Join succeeded, result: [%s]", complex_results.getLast().getSimpleResultsAsString()));
				}
            }

            if (!joining_performed)
            {
                complex_results.addLast(complex_result);
            }
        }

        // Second pass: tries every pair i<j. After one merge the search restarts because the list
        // has changed. It stops when a full sweep merges nothing or only one group is left.
        while (complex_results.size() >= 2)
        {
            boolean joining_performed = false;

            for (int i = 0; !joining_performed && i < complex_results.size(); i++)
            {
                ComplexResultEntry first_result = complex_results.get(i);

                for (int j = i + 1; !joining_performed && j < complex_results.size(); j++)
                {
                    ComplexResultEntry second_result = complex_results.get(j);

                    Log.d(this.getClass().getSimpleName(),String.format("Join test for complex result [%s] into [%s]",
							first_result.getSimpleResultsAsString(), second_result.getSimpleResultsAsString()));

                    joining_performed = first_result.joinInto(second_result);

                    if (joining_performed)
                    {
                        Log.d(this.getClass().getSimpleName(),String.format("Join succeeded, result: [%s]", second_result.getSimpleResultsAsString()));
                        // The merged content now lives in second_result, so first_result leaves
                        // the list.
                        complex_results.remove(first_result);
                    }
                }
            }


            if (!joining_performed) break;
        }

        List<ComplexResultEntry> completed_results = new ArrayList<ComplexResultEntry>();

        // Incomplete groups are discarded here, but their parts stay cached for later arrivals or
        // the purge.
        for (ComplexResultEntry complex_result : complex_results)
        {
            if (complex_result.isComplete(collectedResultTypes)) {

                Log.d(this.getClass().getSimpleName(),"buildCompletedComplexResultsList: *** complex entry ready ***: " + complex_result.toString());
                completed_results.add(complex_result);

            } else {

                Log.d(this.getClass().getSimpleName(),"buildCompletedComplexResultsList: complex entry not ready, skipped: " + complex_result.toString());
            }
        }

        return completed_results;
    }

    /**
     * Runs on the thread delivering the device callback. The type test uses the type as delivered,
     * so a long read string holding XML is judged as READ_STRING here.
     */
    private void responseArrived(
            final ResultType incoming_data_type,
            final int responseId,
            final Object data) {




        if (!collectedResultTypes.contains(incoming_data_type)) {
            Log.d(this.getClass().getSimpleName(),String.format("OnAutomaticResponseArrived: Incoming automatic result skipped: this type of data is not collected now (type=%s, responseId=%d)",
					incoming_data_type.toString(), responseId));

            // Uncollected parts are reported as dropped right away, stamped with the current time,
            // and never cached.
            raiseDropped(new SimpleResult(
                    new SimpleResultId(incoming_data_type, responseId),
                    data,
                    new Date()));
            return;
        }

        // Starts the purge task lazily, either on the first collected response after construction
        // or after the task stopped itself on an empty cache.
        if (this.resultTimeOutTask == null) this.updateResultTimeOutTimer();

        // Parsing, grouping and the resulting events run on the executor rather than on the
        // callback thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                parseAndStoreResponse(incoming_data_type, responseId, data);
            }
        });
    }

    @Override
    public void onTrainingResultArrived(DataManSystem dataManSystem, final String trainingResult) {
        // Training, statistics and code quality responses carry no id, so 0 is used. A newer
        // response of the same type therefore replaces a cached one at the duplicate check.
        responseArrived(ResultType.TRAINING_RESULTS, 0, trainingResult);
    }

    @Override
    public void onXmlStatisticsArrived(DataManSystem dataManSystem, final String xmlStatistics) {
        responseArrived(ResultType.XML_STATISTICS, 0, xmlStatistics);
    }

    @Override
    public void onXmlResultArrived(DataManSystem dataManSystem, final int resultId, final String xmlResult) {
        responseArrived(ResultType.READ_XML, resultId, xmlResult);
    }

    @Override
    public void onReadStringArrived(DataManSystem dataManSystem, final int resultId, final String readString) {
        responseArrived(ResultType.READ_STRING, resultId, readString);
    }

    @Override
    public void onImageGraphicsArrived(DataManSystem dataManSystem, final int resultId, final String imageGraphics) {
        responseArrived(ResultType.IMAGE_GRAPHICS, resultId, imageGraphics);
    }

    @Override
    public void onImageArrived(DataManSystem dataManSystem, final int resultId, final Bitmap image) {
        responseArrived(ResultType.IMAGE, resultId, image);
    }

    @Override
    public void onCodeQualityDataArrived(DataManSystem dataManSystem, final String codeQualityData) {
        responseArrived(ResultType.CODE_QUALITY_DATA, 0, codeQualityData);
    }


    private void removeAllCacheItems()
    {
        // Removes every cached part regardless of age: a Long.MAX_VALUE limit makes all parts
        // expired, and a maximum of 0 makes all of them excess.
        removeAllExpiredCacheItems(true, Long.MAX_VALUE, 0);

    }

    private void removeAllExpiredCacheItems( )
    {
        final boolean unconditionally_remove_all_items = false;
        // Example: at time 100000 with a timeout of 10000, parts that arrived before 90000 count
        // as expired.
        final long expiry_date_utc = new Date().getTime() - this.resultTimeOut;
        final int max_num_items = this.getResultCacheLength();
        this.removeAllExpiredCacheItems(unconditionally_remove_all_items, expiry_date_utc, max_num_items);
    }

    /**
     * Loops over a snapshot array so entries can be removed from the list during the loop. The
     * size is rechecked each step: with a length of 1024 and 1026 cached parts, the first two go
     * and the rest stay unless expired.
     */
    private void removeAllExpiredCacheItems(
            final boolean unconditionally_remove_all_items,
            final long expiry_date_utc,
            final int max_num_items)
    {
        ArrayList<SimpleResult> dropped_results = new ArrayList<SimpleResult>();

        synchronized (this.results_lock)
        {
            SimpleResultEntry[] entries = collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()]);
            for (SimpleResultEntry entry : entries) {

                boolean expired = entry.getResult().getArrivedAtUtc().getTime() < expiry_date_utc;
                boolean too_many = collectedSimpleResults.size() > max_num_items;

                if (unconditionally_remove_all_items || expired || too_many)
                {
                    Log.d(this.getClass().getSimpleName(),String.format("Remove simple result: %s[%d] {%s}",
                            entry.getResult().getResultId().getType().toString(),
                            entry.getResult().getResultId().getResultId(),"" +
                            (unconditionally_remove_all_items?"":(expired?"expired":"too many items"))));

                    // Parts already delivered in a completed event are removed without a dropped
                    // event.
                    if (entry.getNumRaisedCompletedEvents() < 1) dropped_results.add(entry.getResult());

                    removeCollectedSimpleResult_NonLocked(entry);
                }
            }
        }

        for (SimpleResult dropped_simple_result : dropped_results) raiseDropped(dropped_simple_result);
    }

    private void raiseCompleted(ComplexResultEntry result)
    {
        if (this.listener != null) {
            // Converts the internal grouping into the public ComplexResult before handing it to
            // the listener.
            listener.onComplexResultArrived(ComplexResultEntry.convertToComplexResult(result, false));
        }
    }

    /**
     * Used by the single-type path, where the ComplexResult is built directly.
     */
    private void raiseCompleted(ComplexResult result)
    {
        if (this.listener != null) {
            listener.onComplexResultArrived(result);
        }
    }

    /**
     * Does nothing without a listener, as after release.
     */
    private void raiseDropped(SimpleResult result)
    {
        if (this.listener != null) {
            listener.onSimpleResultDropped(result);
        }
    }


    private void addCollectedSimpleResult_NonLocked(SimpleResultEntry simpleResultEntry)
    {
        this.collectedSimpleResults.addLast(simpleResultEntry);
        this.collectedSimpleResultIds.put(simpleResultEntry.getResult().getResultId(), true);
    }

    /**
     * Removes each cached part whose id is a key of the map; looping over a copy avoids a
     * ConcurrentModificationException from removing during LinkedList iteration.
     */
    private void removeCollectedSimpleResults_NonLocked(HashMap<SimpleResultId, SimpleResultEntry> resultsToRemove)
    {
        SimpleResultEntry[] entries = collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()]);

        for (SimpleResultEntry simple_result : entries) {
            if (resultsToRemove.containsKey(simple_result.getResult().getResultId())) removeCollectedSimpleResult_NonLocked(simple_result);
        }
    }

    private void removeCollectedSimpleResult_NonLocked(SimpleResultEntry simpleResultEntry)
    {
        // A null entry, as from a failed search, is ignored.
        if (simpleResultEntry == null) return;
        SimpleResultId result_id = simpleResultEntry.getResult().getResultId();

        collectedSimpleResultIds.remove(result_id).booleanValue();

        Log.d(this.getClass().getSimpleName(),String.format("Removing simple result: %s[%d] (num simple results=%d)",
				result_id.getType(), result_id.getResultId(), collectedSimpleResults.size()));
        collectedSimpleResults.remove(simpleResultEntry);
    }

    private SimpleResultEntry searchCollectedSimpleResult_NonLocked(SimpleResultId searchedResultId)
    {
        // The map rejects absent ids without scanning; present ids are then found by a linear
        // scan, which returns the first match.
        if (!collectedSimpleResultIds.containsKey(searchedResultId)) return null;


        for (SimpleResultEntry entry : this.collectedSimpleResults)
        {
            if (entry.getResult().getResultId().equals(searchedResultId))
                return entry;
        }

        return null;
    }

    /**
     * Runs every purgeOldResultsFrequency ms and stops itself once the cache is empty; the next
     * collected response starts a new one.
     */
    private class ResultTimeOutTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.d(this.getClass().getSimpleName(),"Periodic cleanup started");

            removeAllExpiredCacheItems();

            if (ResultCollector.this.collectedSimpleResults.isEmpty())
            {
                ResultCollector.this.cancelTimeOutTimer();
            }
        }
    }
}
