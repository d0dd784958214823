/*
 * Stand-in for the platform billing service's response dispatcher (the store's in-app billing service
 * can't be had here): keeps the registered observer and hands it the billing stand-in's answers on
 * the observer's handler.
 */
package com.evdarix.plugin.androidmarket;

import com.evdarix.api.billing.BillingManager.PurchaseState;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final Billing.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static synchronized void purchaseResponse(final PurchaseState purchaseState, final String productId, final long purchaseTime,
			final String developerPayload, final String signedData, final String signature) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload, signedData, signature);
				}
			});
		}
	}
}
