/*
 * Stand-in for the ad network SDK's exception for a refused initialisation; outside code, not
 * rebuilt here.
 */
package net.talterel.sdk.exception;

public class AdcSecurityException extends Exception {
}
