// Stand-in: the billing interface of the device's app store, as BillingService binds it. The store
// itself is not part of this build; StandInStore answers in its place.
package store;

public interface StoreBilling {

	/** What BillingService binds: the store's billing service. */
	String ACTION_BIND = "store.billing.BIND";
	String PACKAGE = "store";

	/** Purchase states, as the store reports them. */
	int PURCHASED = 0;
	int CANCELED = 1;
	int REFUNDED = 2;

	interface Listener {
		void onPurchaseStateChanged(String itemId, int state);
	}

	boolean checkBillingSupported();

	/** Asks the user to buy the item; its state goes to the listener. */
	void requestPurchase(String packageName, String itemId, Listener listener);

	/** Sends the state of each item bought earlier to the listener. */
	void restoreTransactions(long nonce, Listener listener);
}
