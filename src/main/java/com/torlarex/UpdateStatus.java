/*
 * Integer codes for an update check result; the class cannot be instantiated.
 */
package com.torlarex;

public final class UpdateStatus {

	public static final int Yes = 0;

	public static final int No = 1;

	public static final int NoneWifi = 2;

	public static final int Error = 3;

	private UpdateStatus() {
	}

}
