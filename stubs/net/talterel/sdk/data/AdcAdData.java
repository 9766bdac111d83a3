/*
 * Stand-in for the ad network SDK's ad record, which is outside code and not rebuilt here: one line
 * of the stand-in's ad file.
 */
package net.talterel.sdk.data;

import java.io.IOException;

public class AdcAdData {
	private final String[] fields;
	private boolean impSend = false;

	/** articleId, appId, marketId, title, description, icon address, link URL, installed. */
	public AdcAdData(String[] fields) throws IOException {
		if (fields.length != 8) {
			throw new IOException("an ad needs 8 tab-separated fields, not " + fields.length);
		}
		this.fields = fields;
	}

	public String getArticleId() { return fields[0]; }
	public String getAppId() { return fields[1]; }
	public String getMarketId() { return fields[2]; }
	public String getTitle() { return fields[3]; }
	public String getDescription() { return fields[4]; }
	public String getImageIcon() { return fields[5]; }
	public String getLinkUrl() { return fields[6]; }
	public boolean isInstalled() { return Boolean.parseBoolean(fields[7]); }

	public boolean isImpSend() { return impSend; }
	public void setImpSend(boolean impSend) { this.impSend = impSend; }

	@Override
	public String toString() {
		return getArticleId() + ":" + getTitle();
	}
}
