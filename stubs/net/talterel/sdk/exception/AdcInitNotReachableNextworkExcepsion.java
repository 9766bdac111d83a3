/*
 * Stand-in for the ad network SDK's exception for an ad server that cannot be reached at start;
 * outside code, not rebuilt here.
 */
package net.talterel.sdk.exception;

public class AdcInitNotReachableNextworkExcepsion extends Exception {
	public AdcInitNotReachableNextworkExcepsion(String message) {
		super(message);
	}
}
