/*
 * Receives a points update result: deal id and score, or failure message.
 */
package com.torlarex;

public interface UpdatePointsLinstener {
	void getUpdatePoints(String dealGuid, int score);

	void getUpdatePointsFailed(String msg);
}
