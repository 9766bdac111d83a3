/*
 * Stand-in for the ad network SDK's conversion watchdog, which is outside code and not rebuilt
 * here: it only logs when it starts and stops.
 */
package net.talterel.sdk;

import android.util.Log;

public class AdcConversionSendWatchdog {
	public static void start() {
		Log.d("AdcConversionSendWatchdog", "start");
	}

	public static void stop() {
		Log.d("AdcConversionSendWatchdog", "stop");
	}
}
