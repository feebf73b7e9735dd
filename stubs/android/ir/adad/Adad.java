/*
 * Stand-in for the Adad ad SDK, which can't be had here. Ads are not rebuilt: the SDK's switch
 * is accepted and no banner is ever shown.
 */
package ir.adad;

public class Adad {

	public static void setDisabled(boolean disabled) {
	}
}
