/*
 * Runs the launcher under Robolectric and checks its start-up effects: the update dialog, the
 * offer wall, the MFService modes started directly and through alarms, and three banner ads.
 */
package com.chen.game.lastbld1;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torlarex.AppConnect;
import com.torlarex.SdkTestBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends SdkTestBase {
	@Test
	public void launcherChecksForAnUpdateFetchesTheListsAndSchedulesTheAds() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		await("the offer wall", () -> AppConnect.getInstance(app).getAppOfferAdInfos() != null);
		List<Integer> modes = new ArrayList<Integer>();
		for (Intent service : startedServices())
			modes.add(service.getIntExtra("mode", -1));
		// Sorting removes any dependence on the order in which background work starts the
		// services.
		Collections.sort(modes);
		assertEquals(List.of(2, 5, 7, 8), modes); // the push, SMS and screen lists, and the screen ad
		modes.clear();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
			modes.add(sent(alarm.operation).getIntExtra("mode", -1));
		Collections.sort(modes);
		assertEquals(List.of(0, 4), modes); // the push and SMS ads
		assertEquals(3, AppConnect.getInstance(app).getAdManager(app).getAdInfos().size());
	}
}
