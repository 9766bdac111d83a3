/*
 * Stand-in for the ad network SDK's listener of an unreachable network; outside code, not rebuilt
 * here.
 */
package net.talterel.sdk.listener;

public interface AdcNetworkNotifyListener {
	void onAdcRequestNotReachableStatusError();
}
