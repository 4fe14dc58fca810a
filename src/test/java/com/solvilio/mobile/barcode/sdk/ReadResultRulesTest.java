/*
 * Checks ResultCollector and ReadResultsParser directly, without a device. Parts of a read arrive
 * through parseAndStoreResponse or the on...Arrived callbacks; the collector joins parts whose ids
 * refer to each other into a ComplexResult for onComplexResultArrived and reports through
 * onSimpleResultDropped the parts it does not collect or that wait too long. ReadResultsParser
 * then turns a ComplexResult into ReadResults. Collectors sit on an Ethernet DataManSystem on the
 * loopback address that is never connected.
 */
package com.solvilio.mobile.barcode.sdk;

import static com.solvilio.dataman.sdk.ResultType.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResultId;

import java.net.InetAddress;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules read results rest on: ResultCollector joins and drops, ReadResultsParser reads the XML. */
@RunWith(RobolectricTestRunner.class)
public class ReadResultRulesTest implements ResultCollector.ResultCollectorListener {
	/**
	 * A two-code read: combined result 8 with image_id -1 holding results 7 and 6, both pointing
	 * at image 7, plus a combined string of both codes.
	 */
	static final String MULTI = "<?xml version=\"1.0\"?><result id=\"8\" image_id=\"-1\">"
			+ "<result id=\"7\" image_id=\"7\"><general><full_string encoding=\"base64\">QQ==</full_string></general></result>"
			+ "<result id=\"6\" image_id=\"7\"><general><full_string encoding=\"base64\">Qg==</full_string></general></result>"
			+ "<general><status>GOOD READ</status><full_string encoding=\"base64\">QQ0KQg==</full_string></general></result>";
	final Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
	final List<ComplexResult> complete = new CopyOnWriteArrayList<>();
	final List<SimpleResult> dropped = new CopyOnWriteArrayList<>();

	@Override public void onComplexResultArrived(ComplexResult result) { complete.add(result); }
	@Override public void onSimpleResultDropped(SimpleResult result) { dropped.add(result); }

	ResultCollector collector(ResultType... types) {
		DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), 23);
		// EnumSet.of(first, rest) lists types[0] twice, which the set ignores; at least one type
		// is required. Runnable::run runs each handed task on the calling thread, so results land
		// in the lists before parseAndStoreResponse returns, as the assertions right after it
		// expect.
		ResultCollector rc = new ResultCollector(dms, EnumSet.of(types[0], types), Runnable::run);
		rc.setResultCollectorListener(this);
		return rc;
	}

	static String xml(int id) {
		// One result whose id and image_id both equal id, so an image or graphics part with that
		// id joins it.
		return "<result id=\"" + id + "\" image_id=\"" + id + "\"><general><full_string encoding=\"base64\">SEk=</full_string></general></result>";
	}

	@Test
	public void partsJoinWhenTheirIdsReferToEachOther() {
		ResultCollector rc = collector(READ_XML, IMAGE, IMAGE_GRAPHICS);
		rc.parseAndStoreResponse(READ_XML, 5, xml(5));
		// Image 9 refers to no stored read and completes nothing; image 5 joins read 5 but
		// graphics are also collected, so nothing is complete until graphics 5 arrives, giving
		// three simple results.
		rc.parseAndStoreResponse(IMAGE, 9, image);
		rc.parseAndStoreResponse(IMAGE, 5, image);
		assertTrue(complete.isEmpty());
		rc.parseAndStoreResponse(IMAGE_GRAPHICS, 5, "<svg id=\"5\"><g id=\"5\"/></svg>");
		assertEquals(1, complete.size());
		assertEquals(3, complete.get(0).getSimpleResults().size());
		ReadResult r = new ReadResultsParser().parse(complete.get(0)).getResultAt(0);
		assertEquals("HI", r.getReadString());
		assertSame(image, r.getImage());
		assertEquals("<svg id=\"5\"><g id=\"5\"/></svg>", r.getImageGraphics());

		// a multi-code read: the combined result's image_id -1 names no image to wait for
		rc = collector(READ_XML, IMAGE);
		rc.parseAndStoreResponse(READ_XML, 8, MULTI);
		rc.parseAndStoreResponse(IMAGE, 7, image);
		assertEquals(2, complete.size());
		assertTrue(dropped.isEmpty());
	}

	@Test
	public void uncollectedTypesAndUnfinishedResultsAreDropped() throws Exception {
		ResultCollector rc = collector(READ_XML, IMAGE);
		// READ_STRING is not among the collected types, so it is dropped at once.
		rc.onReadStringArrived(null, 4, "HI");
		assertEquals(READ_STRING, dropped.get(0).getResultId().getType());
		// With a 200 ms timeout, an XML part whose image never comes is dropped once the timeout
		// passes; the loop polls up to 5 s for that.
		rc.setResultTimeOut(200);
		rc.onXmlResultArrived(null, 5, xml(5));
		long end = System.currentTimeMillis() + 5000;
		while (dropped.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(READ_XML, dropped.get(1).getResultId().getType());
		assertTrue(complete.isEmpty());
	}

	@Test
	public void parserReadsEachCodePlainStringsAndUnknownSymbologies() {
		ComplexResult cr = new ComplexResult();
		cr.getSimpleResults().add(new SimpleResult(new SimpleResultId(READ_XML, 8), MULTI, new Date()));
		cr.getSimpleResults().add(new SimpleResult(new SimpleResultId(IMAGE, 7), image, new Date()));
		ReadResults rr = new ReadResultsParser().parse(cr);
		// Three results: the combined read first, good and without an image since its image_id is
		// -1, then one per inner code in document order; the first inner code carries image 7.
		assertEquals(3, rr.getCount());
		assertEquals("A\r\nB", rr.getResultAt(0).getReadString());
		assertTrue(rr.getResultAt(0).isGoodRead());
		assertNull(rr.getResultAt(0).getImage());
		assertEquals("A", rr.getResultAt(1).getReadString());
		assertSame(image, rr.getResultAt(1).getImage());
		// An inner code's XML is re-serialized from the parsed tree, with a space before the
		// closing bracket of each start tag.
		assertEquals("<result id=\"6\" image_id=\"7\" ><general ><full_string encoding=\"base64\" >Qg==</full_string></general></result>",
				rr.getResultAt(2).getXml());

		// A full_string without an encoding attribute is taken as is; a symbology name with no
		// match in the enum, Plessey here, gives UNKNOWN, while Telepen maps to TELEPEN.
		cr.getSimpleResults().set(0, new SimpleResult(new SimpleResultId(READ_XML, 1),
				"<result><general><full_string>HI</full_string><symbology>Plessey</symbology></general></result>", new Date()));
		ReadResult r = new ReadResultsParser().parse(cr).getResultAt(0);
		assertEquals("HI", r.getReadString());
		assertEquals(ReaderDevice.Symbology.UNKNOWN, r.getSymbology());
		cr.getSimpleResults().set(0, new SimpleResult(new SimpleResultId(READ_XML, 1),
				"<result><general><symbology>Telepen</symbology></general></result>", new Date()));
		assertEquals(ReaderDevice.Symbology.TELEPEN, new ReadResultsParser().parse(cr).getResultAt(0).getSymbology());
	}

	@Test
	public void releaseEndsTheTimerThread() throws Exception {
		DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), 23);
		// Threads alive before the collector exists are excluded, so the Timer- thread found is
		// one the constructor started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ResultCollector rc = new ResultCollector(dms, EnumSet.of(READ_XML), Runnable::run);
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
		// release must end that thread within the 5 s join.
		rc.release();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}
}
