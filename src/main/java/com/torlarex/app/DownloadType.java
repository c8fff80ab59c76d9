/*
 * Download sources with fixed codes 1 to 7 from getValue, not ordinals.
 */
package com.torlarex.app;

public enum DownloadType {
	Normal(1), Banner(2), Recommend(3), AppOffer(4), Push(5), Custom(6), Screen(
			7);

	private int value = 0;

	private DownloadType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
