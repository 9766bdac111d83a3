/*
 * Stand-in for the ad network SDK's listener of ad list requests; outside code, not rebuilt here.
 */
package net.talterel.sdk.listener;

public interface AdcXMLRequestListener {
	void onAdcXMLRequestSucceful();

	void onAdcXMLRequestTimeout(Exception e);

	void onAdcXMLRequestError(Exception e);
}
