/*
 * Stand-in for the ad network SDK's helpers, which are outside code and not rebuilt here. Its
 * installed-list address is on this machine.
 */
package net.talterel.sdk.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.talterel.sdk.AdcController;

public class AdcUtils {
	/** Ads a page. */
	public static int getAppListCount() {
		return 10;
	}

	public static String getInstalledListItemUrl() {
		return "http://localhost/installed";
	}

	public static String addUrlParam(String url, String name, String value) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String getEuid() {
		return AdcController.getConfig().getSuid();
	}
}
