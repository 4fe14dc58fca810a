/*
 * Groups simple results that belong to one decode into a single entry by merging each entry's
 * contained and referred result and image id sets into running unions. addSimpleResult feeds those
 * unions, joinInto copies this group's entries into another group when their ids link them, and
 * isComplete uses the unions to decide whether the decode has finished. convertToComplexResult
 * then turns a group into a ComplexResult, optionally keeping only the entries that have arrived.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ComplexResultEntry
{
    public ComplexResultEntry()
    {
    }

    // 증가하는 중인 내용들
    private HashSet<Integer> containedResultIds = new HashSet<Integer>(); // 이 complex result 안에 들어있는 모든 result를 가리키는 id 집합
    private HashSet<Integer> referredResultIds = new HashSet<Integer>(); // 이 complex result 안에 들어있는 모든 result들이 참조한 result를 가리키는 id 집합
    private HashSet<Integer> containedImageIds = new HashSet<Integer>(); // 이 complex result 안에 들어있는 모든 이미지를 가리키는 id 집합
    private HashSet<Integer> referredImageIds = new HashSet<Integer>(); // 이 complex result 안에 들어있는 모든 result들이 참조한 이미지를 가리키는 id 집합

    /**
     * Union of the simple result ids that member entries expect; isComplete fails until each one
     * is a key in simpleResults.
     */
    private HashSet<SimpleResultId> expectedSimpleResults = new HashSet<SimpleResultId>();
    /**
     * Types added so far; isComplete compares it for exact equality with the requested set, so an
     * extra type fails just like a missing one.
     */
    public EnumSet<ResultType> collectedResultTypes = EnumSet.noneOf(ResultType.class);

    public HashMap<SimpleResultId, SimpleResultEntry> simpleResults = new HashMap<SimpleResultId, SimpleResultEntry>();


    // SimpleResult 추가하면서 관계 정보들은 조건에 맞게 모아준다.
    public void addSimpleResult(SimpleResultEntry simpleResultEntry)
    {
        // An entry whose id is already present replaces the earlier one, but the id sets below
        // only ever grow, so ids from a replaced entry stay in the unions.
        simpleResults.put(simpleResultEntry.getResult().getResultId(), simpleResultEntry);
        collectedResultTypes.add(simpleResultEntry.getResult().getResultId().getType());

        for (int resultId : simpleResultEntry.containedResultIds) {
            containedResultIds.add(resultId);
        }

        for (int imageId : simpleResultEntry.containedImageIds) {
            containedImageIds.add(imageId);
        }

        for (int resultId : simpleResultEntry.referredResultIds) {
            referredResultIds.add(resultId);
        }

        for (int imageId : simpleResultEntry.referredImageIds) {
            referredImageIds.add(imageId);
        }

        for (SimpleResultId resultId : simpleResultEntry.expectedSimpleResults) {
            expectedSimpleResults.add(resultId);
        }
    }

    public static boolean isImageCollected(EnumSet<ResultType> collectedResultTypes)
    {
        // isComplete checks image references only when IMAGE is among the collected types.
        return collectedResultTypes.contains(ResultType.IMAGE);
    }

    public static boolean isImageGraphicsCollected(EnumSet<ResultType> collectedResultTypes)
    {
        return collectedResultTypes.contains(ResultType.IMAGE_GRAPHICS);
    }

    public static boolean isResultIdCollected(EnumSet<ResultType> collectedResultTypes)
    {
        // Result id references are checked only when READ_XML is among the collected types.
        return collectedResultTypes.contains(ResultType.READ_XML);
    }

    // EnumSet<ResultType> collectedResultTypes 와 현재 기록한 정보를 비교하여 이번 decode 가 완료되었는지 확인한다.
    public boolean isComplete(EnumSet<ResultType> collectedResultTypes)
    {
        // For example, a request for IMAGE and READ_XML with only IMAGE collected returns false
        // here.
        if (!this.collectedResultTypes.equals(collectedResultTypes)) return false;

        if (isImageCollected(this.collectedResultTypes))
        {
            // 이미지에 대한 요구사항을 충족했는지 확인한다.
            for (int refereeImageId : referredImageIds) {
                // For example, with referred images {3} and contained images {2}, the group stays
                // incomplete until an entry containing image 3 is added.
                if (!containedImageIds.contains(refereeImageId)) return false;
            }
        }

        if (isResultIdCollected(this.collectedResultTypes))
        {
            // result 에 대한 요구사항을 충족했는지 확인한다.
            for (int refereeResultId : referredResultIds) {
                if (!containedResultIds.contains(refereeResultId)) return false;
            }
        }

        // Applied regardless of which types were collected.
        for (SimpleResultId simpleResultId : expectedSimpleResults)
        {
            if (!simpleResults.containsKey(simpleResultId)) return false;
        }

        return true;
    }

    public HashMap<SimpleResultId, SimpleResultEntry> getSimpleResults()
    {
        return simpleResults;
    }

    public boolean joinInto(ComplexResultEntry complexResultEntry)
    {
        // Groups link when one contains an id the other refers to, in either direction, or when
        // both contain the same result id; sharing only a contained image id does not link them.
        boolean isJoined = overlaps(containedResultIds, complexResultEntry.referredResultIds) ||
                overlaps(containedImageIds, complexResultEntry.referredImageIds) ||
                overlaps(complexResultEntry.containedResultIds, referredResultIds) ||
                overlaps(complexResultEntry.containedImageIds, referredImageIds) ||
                overlaps(containedResultIds, complexResultEntry.containedResultIds);

        if (!isJoined) return false;

        // Copies run from this group into the argument, so this group's own sets and map are not
        // changed.
        for (SimpleResultEntry simpleResultEntry : simpleResults.values())
        {
            // this -> complexResultEntry 로 병합한다.
            complexResultEntry.addSimpleResult(simpleResultEntry);
        }

        return true;
    }

    public static ComplexResult convertToComplexResult(ComplexResultEntry input, boolean onlyArrivedEntries)
    {
        ComplexResult complexResult = new ComplexResult();

        HashSet<SimpleResultId> keySet = new HashSet<SimpleResultId>(input.getSimpleResults().size());
        for (SimpleResultId key : input.getSimpleResults().keySet())
        {
            if (keySet.contains(key)) continue;
            // When onlyArrivedEntries is false every entry is kept; when true only entries whose
            // result reports isArrived are kept, in HashMap iteration order.
            if (input.getSimpleResults().get(key).getResult().isArrived() || !onlyArrivedEntries) {
                complexResult.getSimpleResults().add(input.getSimpleResults().get(key).getResult());
                keySet.add(key);
            }
        }

        return complexResult;
    }

    @Override
    public String toString()
    {
        return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
                getSimpleResultsAsString(),
                getContainedResultIdsAsString(),
                getContainedImageIdsAsString(),
                getReferredResultIdsAsString(),
                getReferredImageIdsAsString());
    }


    public String getContainedResultIdsAsString()
    {
        return getIdsAsString(containedResultIds);
    }

    public String getReferredResultIdsAsString()
    {
        return getIdsAsString(referredResultIds);
    }

    public String getContainedImageIdsAsString()
    {
        return getIdsAsString(containedImageIds);
    }

    public String getReferredImageIdsAsString()
    {
        return getIdsAsString(referredImageIds);
    }

    public String getSimpleResultsAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (SimpleResultId resultId : simpleResults.keySet())
        {
            // Produces text such as "IMAGE[1],READ_XML[2]", putting a comma before every item but
            // the first.
            sb.append(String.format("%s%s[%d]", sb.length() > 0 ? "," : "", resultId.getType(), resultId.getResultId()));
        }

        return sb.toString();
    }

    static String getIdsAsString(Iterable<Integer> values)
    {
        StringBuilder sb = new StringBuilder();
        for (Integer id : values)
        {
            // A set holding 1, 2 and 3 gives "1,2,3", and an empty set gives an empty string.
            sb.append(String.format("%s%s", sb.length() > 0 ? "," : "", id));
        }

        return sb.toString();
    }

    /**
     * Returns true as soon as any element of s2 is found in s1; an empty s2 always gives false.
     */
    private static <T> boolean overlaps(Set<T> s1, Set<T> s2) {
        for (T t : s2) {
            if (s1.contains(t)) return true;
        }

        return false;
    }
}
