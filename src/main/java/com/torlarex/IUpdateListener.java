/*
 * Receives the update check's result as an int, compared with UpdateStatus.Yes.
 */
package com.torlarex;

/**
 * Answer of AppConnect.update: one of UpdateStatus.
 */
public interface IUpdateListener {
	void onUpdateReturned(int status);
}
