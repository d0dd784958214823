/*
 * Stand-in for the platform billing service's observer (the store's in-app billing service can't be
 * had here): what the app implements to hear the billing answers, which ResponseHandler delivers on
 * the observer's handler.
 */
package com.evdarix.plugin.androidmarket;

import android.app.Activity;
import android.os.Handler;

import com.evdarix.api.billing.BillingManager.PurchaseState;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * Here the activity is ignored, whereas the platform billing observer keeps it to start the
	 * store's buy page.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload, String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Billing.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Billing.ResponseCode responseCode);

	/**
	 * Runs the answer on the observer's thread.
	 */
	void post(Runnable answer) {
		mHandler.post(answer);
	}
}
