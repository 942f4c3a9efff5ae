/*
 * Tests ThreadViewActivity's ad rows against the stub forum. By default the rows show the forum's
 * web ad pages. Branded builds get DFP rows at the top, after the first post and at the bottom.
 * The tests also cover JumpTap and AdMob rows, the absence of ad rows when the forum turns ads
 * off, WebAd's DFP unit id and criteria helpers, and its serialization.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpExtras;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.ParcelableDfpExtras;
import net.dradebex.android.forumrunner.data.WebAd;

import org.junit.Test;

/** Thread 1's rows with ads: 0 title, 1 pager, 2 top ad, 3 first post, then the mid ad for DFP. */
public class AdsTest extends ForumTestCase {
	private AdView adView(int position, int child) {
		// Assumes the row at that position is a ViewGroup whose child at that index is an AdView.
		return (AdView) ((ViewGroup) row(position)).getChildAt(child);
	}

	@Test
	public void dfpAdUnitIdsForStockAndBrandedBuilds() {
		Branding.options.put("FR_DFP_ADUNIT_ID", "/123/fr");
		app.getForumData().put("forumName", "Test Forum");
		// A stock build adds the forum name without its space after the unit id.
		assertEquals("/123/frTestForum/320x50_top", WebAd.getDfpAdUnitId(app, "TOP"));
		assertEquals("/123/frTestForumnull", WebAd.getDfpAdUnitId(app, "250H_MID9"));
		Branding.IS_BRANDED = true;
		// A branded build leaves out the forum name.
		assertEquals("/123/fr/300x250_mid2", WebAd.getDfpAdUnitId(app, "250H_MID2"));
	}

	@Test
	public void dfpExtraCriteriaOnlyForBrandedBuilds() {
		Branding.options.put("FR_DFP_ADSLOT_ID_TOP", "slot-top");
		DfpExtras extras = new ParcelableDfpExtras();
		WebAd.addDfpExtraCriteria(extras, "TOP");
		// A stock build adds no criteria, even though the slot option is set.
		assertTrue(extras.extras.isEmpty());
		Branding.IS_BRANDED = true;
		WebAd.addDfpExtraCriteria(extras, "TOP");
		assertEquals("slot-top", extras.extras.get("adSlotId"));
	}

	@Test
	public void webAdsLoadTheForumsAdPages() throws Exception {
		start(intent(1));
		assertEquals("web page " + server.url() + "/forumrunner/ad.php?p=top", texts(row(2)));
		// Row 8 follows five posts in rows 3 to 7, since thread 1's page has no vote or poll row.
		assertEquals("web page " + server.url() + "/forumrunner/ad.php?p=bottom", texts(row(8)));
	}

	@Test
	public void dfpRowsAtTopMiddleAndBottom() throws Exception {
		Branding.IS_BRANDED = true;
		Branding.options.put("FR_DFP_ADUNIT_ID", "/123/fr");
		Branding.options.put("FR_DFP_ADSLOT_ID_TOP", "slot-top");
		Branding.options.put("FR_DFP_ADSLOT_ID_250H_MID1", "slot-mid");
		start(intent(1));
		// The top DFP row holds a single AdView.
		assertEquals(1, ((ViewGroup) row(2)).getChildCount());
		assertEquals("/123/fr/320x50_top", adView(2, 0).adUnitId);
		assertEquals("slot-top", ((DfpExtras) adView(2, 0).lastRequest.networkExtras).extras.get("adSlotId"));
		assertEquals("/123/fr/320x50_mid1", adView(4, 0).adUnitId);
		// The mid row holds two AdViews of different sizes; only the 300x250 one carries the slot
		// criteria.
		assertEquals("/123/fr/300x250_mid1", adView(4, 1).adUnitId);
		assertEquals("slot-mid", ((DfpExtras) adView(4, 1).lastRequest.networkExtras).extras.get("adSlotId"));
		assertEquals(View.VISIBLE, adView(4, 1).getVisibility());
		// The criteria go on the ad request, and the row's own dfpExtras stays empty.
		assertTrue(((WebAd) list.getAdapter().getItem(4)).dfpExtras.extras.isEmpty());
		assertEquals("/123/fr/300x250_bottom", adView(9, 0).adUnitId);
		// The mid ad shifts the rows by one, so the bottom ad is at 9 and the pager at 10.
		assertEquals(ThreadAdapter.TYPE_PAGER, list.getAdapter().getItemViewType(10));
	}

	@Test
	public void jumpTapRowWithItsPublisher() throws Exception {
		Branding.options.put("FR_JUMPTAP_PUBLISHER_ID", "pub");
		Branding.options.put("FR_JUMPTAP_SITE_ID", "site");
		Branding.options.put("FR_JUMPTAP_ADSPOT", "spot");
		start(intent(1));
		assertEquals("JumpTap ad: pub/site/spot", texts(row(2)));
		// JumpTap gets no bottom ad, so the pager follows the last post at row 8.
		assertEquals(ThreadAdapter.TYPE_PAGER, list.getAdapter().getItemViewType(8));
	}

	@Test
	public void adMobRowWithTheForumsPublisherId() throws Exception {
		start(intent(1).putExtra("adMobPublisherID", "a14pub"));
		assertEquals("Ad 320x50: a14pub", texts(row(2)));
		// Rebinding through getView with the same convertView must not add a second ad view.
		list.getAdapter().getView(2, row(2), list);
		assertEquals(1, ((ViewGroup) row(2)).getChildCount());
	}

	@Test
	public void noAdRowsWhenTheForumHasNoAds() throws Exception {
		// The forum's ads value reaches show, which stores it and skips every ad row.
		server.data.getJSONObject("forum").put("ads", 0);
		start(intent(1));
		assertEquals(0, ((ThreadAdapter) list.getAdapter()).getCountType(ThreadAdapter.TYPE_ADROW));
	}

	@Test
	public void webAdKeepsItsDfpExtrasThroughSerialization() throws Exception {
		WebAd ad = new WebAd();
		// The round trip must keep the flags, the mid position and the class of dfpExtras.
		ad.isDfp = ad.isDfpMid = true;
		ad.dfpMidPosition = 2;
		ad.dfpExtras = new ParcelableDfpExtras();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ad);
		WebAd copy = (WebAd) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(copy.isDfpMid && copy.dfpExtras instanceof ParcelableDfpExtras);
		assertEquals(2, copy.dfpMidPosition);
		assertFalse(copy.isAdMob);
	}
}
