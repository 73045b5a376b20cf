/*
 * Holds the bound store and the completed handler in static fields that every caller shares.
 * Purchase and restore requests reach the store through one shared listener, which stores each
 * reported state before it posts message 0. The handler must be set before any store or state
 * arrives, because both sends use it without a null check.
 */
package com.welrevio.pianocatsfree;

import android.content.Context;
import android.os.Handler;

import store.StoreBilling;

/**
 * Talks to the store that BillingService bound, and tells the completed handler: message 1 once
 * billing is supported, message 0 for each purchase state the store reports (in latestPurchase).
 */
public class BillingHelper {

	/** In the order of the store's states. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public boolean isPurchased() {
			return this == PURCHASED;
		}

		public boolean isRefunded() {
			return this == REFUNDED;
		}
	}

	public static PurchaseState latestPurchase;
	private static StoreBilling mStore;
	private static Handler mCompletedHandler;

	private static StoreBilling.Listener mListener = new StoreBilling.Listener() {
		public void onPurchaseStateChanged(String itemId, int state) {
			// The int state is used directly as an index into values(), so a state outside 0 to 2
			// throws before any message is posted.
			latestPurchase = PurchaseState.values()[state];
			mCompletedHandler.sendEmptyMessage(0);
		}
	};

	static void setStore(StoreBilling store) {
		mStore = store;
		if (isBillingSupported())
			mCompletedHandler.sendEmptyMessage(1);
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return mStore != null && mStore.checkBillingSupported();
	}

	public static void requestPurchase(Context activityContext, String itemId) {
		// Both requests need a store to be set; with none, mStore is null and the call throws.
		mStore.requestPurchase(activityContext.getPackageName(), itemId, mListener);
	}

	public static void restoreTransactionInformation(long nonce) {
		mStore.restoreTransactions(nonce, mListener);
	}
}
