package com.calvodex.eum.util;

/**
 * Pauses the calling thread. An interrupt ends the pause early and is kept on the thread.
 */
public class TimerUtil {

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
