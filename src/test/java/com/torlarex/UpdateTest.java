package com.torlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends SdkTestBase {
	/**
	 * Capacity 4: add throws IllegalStateException once four statuses sit unread.
	 */
	private final BlockingQueue<Integer> answers = new ArrayBlockingQueue<Integer>(4);

	/** Runs update and answers what its listener was told. */
	private int update() throws InterruptedException {
		sdk().update(app, new IUpdateListener() {
			public void onUpdateReturned(int status) {
				answers.add(status);
			}
		});
		// A listener that is not called within 10 s gives -1, so assertEquals fails with a value
		// rather than a NullPointerException from unboxing null.
		Integer status = answers.poll(10, TimeUnit.SECONDS);
		return status == null ? -1 : status;
	}

	static String config() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/data/update.json")), StandardCharsets.UTF_8);
	}

	@Test
	public void newerVersionStoresTheConfigAndRefreshesTheListsThatAreNewer() throws Exception {
		// With the push and SMS ad versions set to 1 first, the assertions below expect a single
		// refresh service, the screen-ad one, carrying pushVer 1.
		sdk().setPushVer(1);
		sdk().getSmsAdManager().setSMSAdVer(1);
		assertEquals(UpdateStatus.Yes, update());
		assertEquals("1.1", sdk().getUpdateMsg().softVer);
		assertTrue(sdk().isShowAd() && sdk().isPushEnable() && sdk().isScreenAdEnable());
		assertEquals(60000, sdk().getPushInterval());
		assertEquals(1000, sdk().getPushDelay());
		assertEquals(1, sdk().getAdManager(app).getVersion());
		assertEquals(3, sdk().getAdManager(app).getAdInfos().size());
		List<Intent> refreshes = startedServices();
		assertEquals(1, refreshes.size());
		assertEquals(MFService.MODE_UPDATESCREENAD, refreshes.get(0).getIntExtra("mode", -1));
		assertEquals(1, refreshes.get(0).getIntExtra("pushVer", -1));
	}

	@Test
	public void answersNoneNoNetworkAndError() throws Exception {
		// The stored config with verId 1 in place of 2 is expected to give No; passing null to
		// answer would restore the file.
		server.answer("update", config().replace("\"verId\":2", "\"verId\":1"));
		assertEquals(UpdateStatus.No, update());
		// A truncated JSON body, expected to end in Error.
		server.answer("update", "{\"desc\":");
		assertEquals(UpdateStatus.Error, update());
		// The network is cleared last, because the two calls above need one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(UpdateStatus.NoneWifi, update());
	}

	@Test
	public void updateDialogDownloadsTheNewVersion() throws Exception {
		assertEquals(UpdateStatus.Yes, update());
		// setup() creates, starts and resumes the activity the dialog is shown on.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk().showUpdateDialog(activity);
		await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提示:1.1", shadowOf(dialog).getTitle().toString());
		assertEquals("新版本\n修正了一些问题", shadowOf(dialog).getMessage().toString());
		// The positive button starts the download; install mode then shows the APK arrived, and
		// the request log shows which file was fetched.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStarted("install");
		assertTrue(requested("/files/lastbld1.apk"));
	}
}
