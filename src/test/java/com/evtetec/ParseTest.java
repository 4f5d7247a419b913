/*
 * Feeds hand-built JSON to the ad and promotion parsers and checks the NetworkResponse each
 * returns: the command number comes back in cmd, responseStatus is 1 on success and 0 on failure,
 * and the parsed lists land in response1, response2 and response3. The ad cases join the three
 * section fragments below, and one case leaves a section out to show that the whole response fails
 * while the other sections are still parsed.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtetec.data.IAPAdDataModel;
import com.evtetec.data.IAPAdParse;
import com.evtetec.data.IAPPromoDataModel;
import com.evtetec.data.IAPPromoParse;
import com.evtetec.data.LoWHubOrderDataModel;
import com.evtetec.data.LoWOrderDataModel;
import com.evtetec.data.NetworkResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {

	/**
	 * Fragments without outer braces, so a test can join any mix of them with commas inside one
	 * object.
	 */
	private static final String XSELL = "\"xSell\":{\"main_menu\":{\"bShow\":1,\"strType\":\"banner\",\"intStyle\":2,\"intDisplayFrequency\":3}}";
	private static final String HUB = "\"hub_order\":{\"swampy\":2}";
	private static final String LOW = "\"low_order\":{\"cranky\":5}";

	/**
	 * Casts a response field to a typed list without a check, so a wrong element type shows up
	 * only when an element is read.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> list(Object response) {
		return (List<T>) response;
	}

	@Test
	public void adResponseKeepsEachSectionApart() throws Exception {
		NetworkResponse resp = new IAPAdParse(new JSONObject("{" + XSELL + "," + HUB + "," + LOW + "}"), 7).getResult();
		assertEquals(7, resp.cmd);
		assertEquals(1, resp.responseStatus);
		IAPAdDataModel ad = (IAPAdDataModel) list(resp.response1).get(0);
		// Joining the entry's key, type and three numbers into one string lets a single assertion
		// check all five fields.
		assertEquals("main_menu banner 1 2 3", ad.getKey() + " " + ad.getType() + " " + ad.getShow() + " " + ad.getStyle() + " " + ad.getDisplayFrequency());
		List<LoWHubOrderDataModel> hub = list(resp.response2);
		assertEquals(1, hub.size());
		assertEquals("swampy 2", hub.get(0).getScreenName() + " " + hub.get(0).getOrder());
		List<LoWOrderDataModel> low = list(resp.response3);
		assertEquals("cranky 5", low.get(0).getScreenName() + " " + low.get(0).getOrder());
	}

	@Test
	public void adResponseWithoutASectionFailsButParsesTheOthers() throws Exception {
		NetworkResponse resp = new IAPAdParse(new JSONObject("{" + XSELL + "," + LOW + "}"), 7).getResult();
		assertEquals(0, resp.responseStatus);
		// Without hub_order the test expects errorCode 4, and response2 must be an empty list
		// rather than null, because isEmpty is called on it.
		assertEquals(4, resp.errorCode);
		assertEquals(1, list(resp.response1).size());
		assertTrue(list(resp.response2).isEmpty());
		assertEquals(1, list(resp.response3).size());
	}

	@Test
	public void promotionGivesTheAppsEntriesWithTheServerTime() throws Exception {
		NetworkResponse resp = new IAPPromoParse(new JSONObject("{\"st\":\"150\",\"promotion\":{\"com.evtetec.SwampyGame\":"
				+ "[{\"id\":\"sale\",\"start\":\"100\",\"end\":\"200\"}]}}"), 9).getResult();
		assertEquals(1, resp.responseStatus);
		IAPPromoDataModel promo = (IAPPromoDataModel) list(resp.response1).get(0);
		// The outer st value comes back as each entry's getNow, beside that entry's own start and
		// end.
		assertEquals("sale 100 200 150", promo.getID() + " " + promo.getStart() + " " + promo.getEnd() + " " + promo.getNow());
	}

	@Test
	public void promotionFailsOnABadStartOrAnEmptyListing() throws Exception {
		NetworkResponse resp = new IAPPromoParse(new JSONObject("{\"promotion\":{\"com.evtetec.SwampyGame\":"
				+ "[{\"id\":\"a\",\"start\":\"100\",\"end\":\"200\"},{\"id\":\"b\",\"start\":\"soon\",\"end\":\"200\"}]}}"), 9).getResult();
		assertEquals(0, resp.responseStatus);
		// The entry whose start is "soon" fails the parse, yet the valid entry before it is kept,
		// so status is 0 with one entry.
		assertEquals(1, list(resp.response1).size());

		resp = new IAPPromoParse(new JSONObject("{\"promotion\":{\"com.evtetec.SwampyGame\":[]}}"), 9).getResult();
		assertEquals(0, resp.responseStatus);
	}
}
