/*
 * On creation, the activity has AppConnect check for an update and shows the update dialog only
 * when the answer is UpdateStatus.Yes. It then requests push, screen and SMS ads and refreshes the
 * offer wall.
 */
package com.chen.game.lastbld1;

import android.app.Activity;
import android.os.Bundle;

import com.torlarex.AppConnect;
import com.torlarex.IUpdateListener;
import com.torlarex.UpdateStatus;

/**
 * The launcher: sets the ad SDK going.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppConnect appConnect = AppConnect.getInstance(this);
		appConnect.update(this, new IUpdateListener() {
			public void onUpdateReturned(int status) {
				if (status == UpdateStatus.Yes)
					appConnect.showUpdateDialog(MainActivity.this);
			}
		});
		appConnect.getPushAd();
		appConnect.getScreenAd(this);
		// The SMS ads are paced by the SDK's own push interval and delay.
		appConnect.getSMSAd(appConnect.getPushInterval(), appConnect.getPushDelay());
		appConnect.updateAppOffer();
	}
}
