/*
 * Checks three things: banner filtering by installed package, network type and the ad-free switch;
 * the offer wall being stored with its version; and AdMsg parsing of ad0.json.
 */
package com.torlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class AdListTest extends SdkTestBase {

	@Test
	public void bannerListLeavesOutInstalledAppsOtherNetworksAndEverythingWhenAdFree() throws Exception {
		sdk().update(app, null); // its config turns ads on, and it refreshes the list
		await("the banner list", () -> sdk().getAdManager(app).getVersion() == 1);
		List<AdInfo> shown = sdk().getAdInfos();
		assertEquals(2, shown.size()); // the wifi-only ad is left out on a mobile network
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		// Registering com.example.game with the shadow package manager makes it count as
		// installed, so its ad drops out.
		shadowOf(app.getPackageManager()).installPackage(installed);
		shown = sdk().getAdInfos();
		assertEquals(1, shown.size());
		assertEquals("com.example.tool", shown.get(0).packageName);
		sdk().setAdFree(true);
		assertTrue(sdk().getAdInfos().isEmpty());
	}

	@Test
	public void offerWallIsStoredWithItsVersionAndReadBack() throws Exception {
		sdk().updateAppOffer();
		await("offers.json", () -> sdk().getAppOfferAdInfos() != null);
		assertEquals("Offer Five", sdk().getAppOfferAdInfos().get(0).title);
		assertEquals(3, sdk().getAdManager(app).getOfferVersion());
		// The offer request carries type=1 and ver=-1, in AD_URL's format.
		assertTrue(requested("/ad?adsId=ads1&type=1&ver=-1&appId=lastbld1"));
	}

	@Test
	public void adMsgParsesAGoodListAndFlagsABrokenOne() throws Exception {
		AdMsgFixture good = new AdMsgFixture();
		assertTrue(good.msg.ok);
		assertEquals(1, good.msg.adVerion);
		assertEquals(111, good.ads.get(1).netType);
		assertEquals("com.example.tool.apk", good.ads.get(1).fileName);
		AdMsg broken = new AdMsg();
		// Renaming the link key leaves one entry without a required key, which marks the whole
		// list as not ok.
		broken.parserJSON(AdMsgFixture.json().replace("\"link\"", "\"lnk\""));
		assertFalse(broken.ok);
	}

	/** The stand-in's banner list parsed. */
	static class AdMsgFixture {
		final AdMsg msg = new AdMsg();
		/**
		 * Taken before parserJSON runs, so the assertions rely on parserJSON filling this same
		 * list object.
		 */
		final List<AdInfo> ads = msg.mAdInfos;

		AdMsgFixture() throws Exception {
			msg.parserJSON(json());
		}

		static String json() throws Exception {
			// Resolved against the working directory of the test run.
			return new String(Files.readAllBytes(Paths.get("stubs/data/ad0.json")), StandardCharsets.UTF_8);
		}
	}
}
