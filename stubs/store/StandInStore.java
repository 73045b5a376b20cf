// Stand-in for the device's app store (not rebuilt here): billing is supported, a purchase is
// answered unpaid and a restore finds nothing, unless a test's own call to setState gave the item
// another state.
package store;

import android.os.Binder;

import java.util.HashMap;
import java.util.Map;

public class StandInStore extends Binder implements StoreBilling {

	private final Map<String, Integer> mStates = new HashMap<String, Integer>();

	/** For a test's own call only. */
	public void setState(String itemId, int state) {
		mStates.put(itemId, state);
	}

	public boolean checkBillingSupported() {
		return true;
	}

	public void requestPurchase(String packageName, String itemId, Listener listener) {
		Integer state = mStates.get(itemId);
		listener.onPurchaseStateChanged(itemId, state == null ? CANCELED : state);
	}

	public void restoreTransactions(long nonce, Listener listener) {
		for (Map.Entry<String, Integer> item : mStates.entrySet())
			listener.onPurchaseStateChanged(item.getKey(), item.getValue());
	}
}
