/*
 * Stand-in for the ad network SDK's configuration, which is outside code and not rebuilt here.
 */
package net.talterel.sdk.config;

public class AdcConfig {
	private String sad;
	private String suid;

	public void setSad(String sad) { this.sad = sad; }
	public void setSuid(String suid) { this.suid = suid; }
	public String getSuid() { return suid; }
}
