package com.solvilio.mobile.barcode.sdk.resultcollector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.HashSet;

/**
 * Reads the ids that link a read XML or an image graphics SVG to the other results of the same
 * decode. Neither method throws: null or malformed input gives the ids found before the fault.
 */
class DmccResponseParserUtils {

    static class XmlIds {
        HashSet<Integer> containedResultIds = new HashSet<Integer>();
        HashSet<Integer> referredImageIds = new HashSet<Integer>();
    }

    static class SvgIds {
        /**
         * 0 when the svg element carries no id.
         */
        int referredImageId = 0;
        HashSet<Integer> referredResultIds = new HashSet<Integer>();
    }

    /**
     * Every result element, nested ones included, contains its id and refers to its image_id. A
     * negative image_id (the combined result of a multi-code read has -1) names no image, so it is
     * left out, as is a missing one.
     */
    static XmlIds extractIdsFromReadXml(String xml) {
        XmlIds ids = new XmlIds();
        if (xml == null) return ids;

        try {
            XmlPullParser xpp = newParser(xml);
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType != XmlPullParser.START_TAG || !"result".equals(xpp.getName())) continue;

                Integer resultId = parseId(xpp.getAttributeValue(null, "id"));
                if (resultId != null) ids.containedResultIds.add(resultId);

                Integer imageId = parseId(xpp.getAttributeValue(null, "image_id"));
                if (imageId != null && imageId >= 0) ids.referredImageIds.add(imageId);
            }
        } catch (Exception ex) {
            // malformed input: the ids read so far are kept
        }

        return ids;
    }

    /**
     * The id of the svg element is the image the graphics belong to; the id of each g element is a
     * result drawn on it.
     */
    static SvgIds extractIdsFromSvg(String svg) {
        SvgIds ids = new SvgIds();
        if (svg == null) return ids;

        try {
            XmlPullParser xpp = newParser(svg);
            boolean svgSeen = false;
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType != XmlPullParser.START_TAG) continue;

                if (!svgSeen && "svg".equals(xpp.getName())) {
                    svgSeen = true;
                    Integer imageId = parseId(xpp.getAttributeValue(null, "id"));
                    if (imageId != null) ids.referredImageId = imageId;
                } else if ("g".equals(xpp.getName())) {
                    Integer resultId = parseId(xpp.getAttributeValue(null, "id"));
                    if (resultId != null) ids.referredResultIds.add(resultId);
                }
            }
        } catch (Exception ex) {
            // malformed input: the ids read so far are kept
        }

        return ids;
    }

    private static XmlPullParser newParser(String text) throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(text));
        return xpp;
    }

    /**
     * Returns null for a missing or non-numeric value.
     */
    private static Integer parseId(String value) {
        if (value == null) return null;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
