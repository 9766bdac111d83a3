/*
 * Stand-in for the ad network SDK's controller, which is outside code and not rebuilt here. Its ad
 * server is a local text file named by the system property talterel.ads: one ad a line,
 * tab-separated: articleId, appId, marketId, title, description, icon address, link URL, installed
 * (true or false). It serves the file's ads a page at a time and downloads nothing.
 */
package net.talterel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.util.AdcUtils;

public class AdcController {
	private static final String TAG = "AdcController";

	private static boolean initialized = false;
	private static AdcConfig config;
	private static Activity activity;
	private static final ArrayList<AdcAdData> adDataList = new ArrayList<AdcAdData>();
	/** How many ads the ad source held at the last request. */
	private static int adCount = 0;

	/** Starts a new session with an empty ad list. */
	public static void initialize(Context context) throws AdcSecurityException {
		resetDataList();
		initialized = true;
	}

	public static boolean isInstance() {
		return initialized;
	}

	public static void setConfig(AdcConfig co) {
		config = co;
	}

	public static AdcConfig getConfig() {
		return config;
	}

	public static void setActivity(Activity act) throws AdcInitNotReachableNextworkExcepsion {
		File ads = adSource();
		if (ads == null || !ads.canRead()) {
			throw new AdcInitNotReachableNextworkExcepsion("ad source not reachable: " + ads);
		}
		activity = act;
	}

	public static ArrayList<AdcAdData> getAdDataList() {
		return adDataList;
	}

	/** Appends the next page of ads to the list. */
	public static void requestDataList(AdcXMLRequestListener listener, ArrayAdapter<AdcAdData> adapter,
			AdcNetworkNotifyListener notifyListener) {
		File ads = adSource();
		if (ads == null) {
			if (notifyListener == null && activity instanceof AdcNetworkNotifyListener) {
				notifyListener = (AdcNetworkNotifyListener) activity;
			}
			if (notifyListener != null) {
				notifyListener.onAdcRequestNotReachableStatusError();
			}
			return;
		}
		try {
			List<AdcAdData> all = new ArrayList<AdcAdData>();
			for (String line : Files.readAllLines(ads.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0) {
					all.add(new AdcAdData(line.split("\t", -1)));
				}
			}
			adCount = all.size();
			int from = Math.min(adDataList.size(), adCount);
			adDataList.addAll(all.subList(from, Math.min(from + AdcUtils.getAppListCount(), adCount)));
		} catch (IOException e) {
			listener.onAdcXMLRequestError(e);
			return;
		}
		adapter.notifyDataSetChanged();
		listener.onAdcXMLRequestSucceful();
	}

	public static boolean isNextAdData() {
		return adDataList.size() < adCount;
	}

	/** Empties the list; the next request starts again from the first page. */
	public static void resetDataList() {
		adDataList.clear();
	}

	public static void onClick(String url) {
		Log.d(TAG, "open " + url);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void sendImpression(AdcAdData ad) {
		ad.setImpSend(true);
		Log.d(TAG, "impression " + ad);
	}

	/** Downloads nothing: the image view keeps the layout's placeholder icon. */
	public static void setAppIcon(ImageView imageView, String address) {
	}

	private static File adSource() {
		String path = System.getProperty("talterel.ads");
		return path == null ? null : new File(path);
	}
}
