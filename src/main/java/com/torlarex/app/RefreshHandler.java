/*
 * Coalesces refresh requests on the handler's thread: the first request fires after 100 ms, and
 * any requests made while it is pending collapse into a single follow-up sent 1200 ms after it is
 * delivered.
 */
package com.torlarex.app;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler
{
	private static final int REFRESH_MSG = 0x0;

	private boolean haveNext = false;

	public void postRefreshRequst()
	{
		if (hasMessages(REFRESH_MSG))
		{
			haveNext = true;
		} else
		{
			sendEmptyMessageDelayed(REFRESH_MSG, 100);
		}

	}

	public void setOnResfreshListener(IRefreshListener onRefreshListener)
	{
		this.listener = onRefreshListener;
	}

	private IRefreshListener listener;

	public interface IRefreshListener {

		void onRefresh();
	}


	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);

		if (msg.what == REFRESH_MSG)
		{
			// The follow-up is queued before the listener runs, so it is not lost if the listener
			// posts more requests.
			if ( haveNext )
			{
				haveNext = false;
				sendEmptyMessageDelayed(REFRESH_MSG, 1200);
			}
			
			if (listener != null)
			{
				listener.onRefresh();
			}
	
		}
	}
}
