/*
 * Callback interface; an implementer supplies the two ad button event handlers.
 */
package com.torlarex;

public interface OnAdButtonClickListener {
	public void onAdFree();
	public void onAdHide();
}
