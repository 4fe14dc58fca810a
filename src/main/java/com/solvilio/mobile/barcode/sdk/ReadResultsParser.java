/*
 * Turns the simple results in a ComplexResult into ReadResults. When a READ_XML result exists, the
 * first one is pull-parsed. Each result element adds a ReadResult, whose image and image graphics
 * are looked up by the element's image_id among the IMAGE and IMAGE_GRAPHICS simple results, and
 * whose status, full string and symbology come from the general section. Without XML, the first
 * READ_STRING result becomes a single ReadResult holding only the read string. Each parse call
 * resets the results and complexResult fields, which the helper methods share, so one instance
 * must not run two parses at once.
 */
package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML Result parser that parses read results from XML string.
 */
final class ReadResultsParser {

    /**
     * List of results to populate.
     */
    private ArrayList<ReadResult> results;

    /**
     * The complex result to parse data from.
     */
    private ComplexResult complexResult;

    /**
     * Parses read results from XML string contained in the given complex result.
     * @param complexResult complex result to parse data from
     * @return Parsed read results.
     */
    ReadResults parse(ComplexResult complexResult) {

        // Stays null on the READ_STRING path, so the ReadResults built there carry no XML.
        String readerResultXml = null;
        this.complexResult = complexResult;
        this.results = new ArrayList<>();

        // prefer the XML result, fall back to the plain read string
        List<SimpleResult> rawResultStrings = findSimpleResultsByType(ResultType.READ_XML);

        // When neither type is present, the returned results are empty and the XML is null.
        if (rawResultStrings.isEmpty()) {
            rawResultStrings = findSimpleResultsByType(ResultType.READ_STRING);
            if (!rawResultStrings.isEmpty()) {
                ReadResult rr = new ReadResult();
                rr.setReadString(rawResultStrings.get(0).getDataAsString());
                results.add(rr);
            }
        } else {
            readerResultXml = rawResultStrings.get(0).getDataAsString();
            // Any parse exception is swallowed. ReadResults added before the failure are kept, so
            // malformed XML can yield a partial list.
            try {
                parseReadXml(readerResultXml);
            }
            catch (Exception ex) {
            }
        }

        return new ReadResults(results, readerResultXml);
    }

    private List<SimpleResult> findSimpleResultsByType(ResultType t)
    {
        List<SimpleResult> result = new ArrayList<>();
        for(SimpleResult sr : complexResult.getSimpleResults())
        {
            // Every match is collected in the order of the simple results, but parse uses only the
            // first.
            if(sr.getResultId().getType().equals(t))
                result.add(sr);
        }
        return result;
    }

    /**
     * Returns the first simple result that matches both type and id, or null when none does.
     */
    private SimpleResult findSimpleResultByTypeAndId(ResultType type, int resultid) {
        for(SimpleResult sr : complexResult.getSimpleResults())
        {
            if(sr.getResultId().getType().equals(type) && sr.getResultId().getResultId() == resultid)
                return sr;
        }
        return null;
    }

    private void parseReadXml(String resultXml) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(resultXml));
        int eventType = xpp.getEventType();

        // These flags record which section is open, and text is interpreted only from the pair of
        // flag and current tag.
        boolean inGeneral = false;
        boolean inValidation = false;
        boolean inSubResult = false;

        String readEncoding = null;
        String currentTagName = null;

        String readString = null;
        StringBuilder resultXmlBuilder = new StringBuilder();

        ReadResult rr = null;
        ReadResult firstResult = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_DOCUMENT) {
                // nothing to do
            } else if (eventType == XmlPullParser.START_TAG) {

                currentTagName = xpp.getName();
                // The encoding is read again at every start tag, so it applies to the text of the
                // tag that opened most recently.
                readEncoding = xpp.getAttributeValue(null, "encoding");

                if ("general".equals(currentTagName)) {
                    inGeneral = true;
                }
                else if ("validation".equals(currentTagName)) {
                    inValidation = true;
                }
                else if ("result".equals(currentTagName)) {

                    // The first result element receives the whole XML document. Any later result
                    // element is treated as a sub-result and gets its own XML rebuilt from parser
                    // events.
                    rr = new ReadResult();
                    if (firstResult == null) {
                        firstResult = rr;
                        firstResult.setXml(resultXml);
                    }
                    else {
                        inSubResult = true;
                        resultXmlBuilder.setLength(0);
                    }

                    //can be image or image graphics or both
                    try {
                        // A missing image_id gives Integer.valueOf a null, which throws. The
                        // exception is caught below, so that result gets no image but is still
                        // added.
                        int imageId = Integer.valueOf(xpp.getAttributeValue(null, "image_id"));
                        SimpleResult currentResult = findSimpleResultByTypeAndId(ResultType.IMAGE, imageId);
                        if (currentResult != null) {
                            try {
                                rr.setImage((Bitmap) currentResult.getData());
                            } catch (Throwable th) {
                                Log.d(getClass().getSimpleName(), "Failed to get image bitmap", th);
                            }
                        }

                        currentResult = findSimpleResultByTypeAndId(ResultType.IMAGE_GRAPHICS, imageId);
                        if(currentResult != null)
                            rr.setImageGraphics(currentResult.getDataAsString());
                    }
                    catch (Exception ex)
                    {
                        Log.d(getClass().getSimpleName(), "Failed to get image_id from result xml", ex);
                    }

                    results.add(rr);
                }

                if(inSubResult)
                {
                    // Tags are rebuilt with a space before the closing bracket, for example
                    // <result id="2" >.
                    resultXmlBuilder.append("<"+xpp.getName()+" ");
                    for(int i = 0; i < xpp.getAttributeCount(); i++)
                    {
                        resultXmlBuilder.append(xpp.getAttributeName(i)+"=\""+xpp.getAttributeValue(i)+"\" ");
                    }
                    resultXmlBuilder.append(">");
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                String endTagName = xpp.getName();
                if(inSubResult)
                    resultXmlBuilder.append("</"+xpp.getName()+">");

                if ("general".equals(endTagName)) {
                    inGeneral = false;
                }
                else if ("validation".equals(endTagName)) {
                    inValidation = false;
                }
                else if ("result".equals(endTagName)) {
                    if (inSubResult) {
                        inSubResult = false;
                        rr.setXml(resultXmlBuilder.toString());
                        //finish current result
                    }

                    // After a result closes, later fields are written to the first result again.
                    rr = firstResult;
                }

                // Clearing the tag name stops text between tags, such as whitespace, from being
                // taken as a field value.
                currentTagName = null;

            } else if (eventType == XmlPullParser.TEXT) {

                if(inSubResult)
                    resultXmlBuilder.append(xpp.getText());

                try {
                    if (inGeneral) {
                        if ("status".equals(currentTagName)) {
                            // Any status other than exactly "GOOD READ" marks the read as not
                            // good.
                            if ("GOOD READ".equals(xpp.getText()))
                                rr.setGoodRead(true);
                            else
                                rr.setGoodRead(false);
                        }
                        else if ("full_string".equals(currentTagName)) {
                            readString = xpp.getText();
                            // A base64-encoded full string is decoded with the platform default
                            // charset; any other is stored as it is.
                            if (readEncoding != null && "base64".equals(readEncoding)) {
                                readString = new String(Base64.decode(readString.getBytes(), Base64.DEFAULT));
                            }
                            rr.setReadString(readString);
                        } else if ("symbology".equals(currentTagName)) {
                            rr.setSymbology(symbologyFromXmlResultString(xpp.getText()));
                        }

                    }
                    else if (inValidation) {
                        // validation values are not used
                        if("status".equals(currentTagName)) {
                        }
                        else if ("error".equals(currentTagName)) {
                        }
                    }
                } catch (Exception ex) {
                    // Failures are logged and parsing continues. One example is text inside
                    // general before any result element exists, when rr is still null.
                    Log.w(ReadResult.class.getSimpleName(), "Failed to parse xml result value " + currentTagName + ":" + xpp.getText(), ex);
                }
            }
            eventType = xpp.next();
        }
    }

    private ReaderDevice.Symbology symbologyFromXmlResultString(String sym)
    {
        // The search is linear and needs an exact, case-sensitive name match. A null or unmatched
        // name gives UNKNOWN.
        for(ReaderDevice.Symbology s : ReaderDevice.Symbology.values())
        {
            if(s.getName().equals(sym))
                return s;
        }
        return ReaderDevice.Symbology.UNKNOWN;
    }
}
