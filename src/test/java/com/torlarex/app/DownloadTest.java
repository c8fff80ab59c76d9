package com.torlarex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.torlarex.AdInfo;
import com.torlarex.SdkTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends SdkTestBase {
	/**
	 * Must match AdServer.PORT, where the server listens.
	 */
	private static final String FILES = "http://localhost:18765/files/";
	private static byte[] apk() throws Exception {
		return Files.readAllBytes(Paths.get("stubs/data/app.apk"));
	}

	private void download(String url, String pkg) {
		DownloadManager.getInstanse(app).download(app,
				new DownloadParams(2, DownloadType.Custom, 0, url, pkg, pkg, app.getCacheDir(), 0, null), null);
	}

	@Test
	public void adClickLinkIsFollowedToItsFileThenOpensInstallMode() throws Exception {
		AdInfo ad = new AdInfo();
		ad.adId = 1;
		ad.packageName = "com.example.game";
		// The /click/ address answers with a redirect to /files/com.example.game.apk, and the
		// filename asserted below is the one taken from that redirected address.
		ad.link = "http://localhost:18765/click/com.example.game.apk?id=1";
		sdk().onClickAd(ad);
		Intent started = awaitStarted("install");
		DownloadParams params = (DownloadParams) started.getSerializableExtra("DownloadParams");
		assertEquals("com.example.game.apk", params.getFilename());
		assertArrayEquals(apk(), Files.readAllBytes(new File(app.getCacheDir(), "com.example.game.apk").toPath()));
		// The request log shows that the SDK added wifi=0 to the click link.
		assertTrue(requested("/click/com.example.game.apk?id=1&wifi=0"));
	}

	@Test
	public void partialFileResumesWithARangeRequestOrStartsOverWhenTheServerSendsItWhole() throws Exception {
		// The first 10 bytes saved as .tmp stand for a download that was cut off; the expected
		// Range header then starts at their length, bytes=10-.
		Files.write(new File(app.getCacheDir(), "com.example.tool.apk.tmp").toPath(), Arrays.copyOf(apk(), 10));
		download(FILES + "com.example.tool.apk", "com.example.tool");
		awaitStarted("install");
		assertTrue(requested("/files/com.example.tool.apk Range:bytes=10-"));
		assertArrayEquals(apk(), Files.readAllBytes(new File(app.getCacheDir(), "com.example.tool.apk").toPath()));

		// With ranges ignored, the server sends a 200 with the whole file. The finished file
		// matching apk() then shows the SDK started over rather than appending the whole body
		// after the 10 bytes it had.
		server.ignoreRange = true;
		Files.write(new File(app.getCacheDir(), "com.example.game.apk.tmp").toPath(), Arrays.copyOf(apk(), 10));
		download(FILES + "com.example.game.apk", "com.example.game");
		awaitStarted("install");
		assertTrue(requested("/files/com.example.game.apk Range:bytes=10-"));
		assertArrayEquals(apk(), Files.readAllBytes(new File(app.getCacheDir(), "com.example.game.apk").toPath()));
	}

	@Test
	public void failedDownloadLeavesARedownloadNotificationThatWaitsForTheNetwork() throws Exception {
		// missing.png is not among the data files, so the server answers 404.
		download(FILES + "missing.png", "com.example.none");
		// Only the first notification is checked, and it must carry redownload mode.
		await("redownload notification", () -> !notifications().isEmpty()
				&& "redownload".equals(sent(notifications().get(0).contentIntent).getStringExtra("mode")));
		Intent redownload = sent(notifications().get(0).contentIntent);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the tap comes later
		// Building MFActivity with the saved intent plays the user's tap on the notification.
		Robolectric.buildActivity(MFActivity.class, redownload).setup();
		assertEquals("网络连接失败,请重试", ShadowToast.getTextOfLatestToast());
		// The first notification stays, and the offline attempt adds a second one, again in
		// redownload mode.
		assertEquals(2, notifications().size());
		Notification offline = notifications().get(1);
		assertEquals("redownload", sent(offline.contentIntent).getStringExtra("mode"));
	}

	@Test
	public void existingFileAsksBeforeInstalling() throws Exception {
		// The complete APK is already in the cache, so the test expects a confirmation dialog
		// before install mode.
		Files.write(new File(app.getCacheDir(), "com.example.game.apk").toPath(), apk());
		Robolectric.buildActivity(MFActivity.class, new Intent(app, MFActivity.class).putExtra("showPoints", true)).setup();
		download(FILES + "com.example.game.apk", "com.example.game");
		await("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStarted("install");
	}
}
