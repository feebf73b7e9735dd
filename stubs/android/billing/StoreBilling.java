/*
 * Stand-in for the app store's billing service, which can't be had here. Every purchase answers
 * unpaid; only a test's own call to setPaidForTest may make it answer paid.
 */
package billing;

public class StoreBilling {
	private static boolean paid = false;

	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** Buys the given product and tells whether it was paid. */
	public static boolean purchase(String productId) {
		return paid;
	}
}
