/*
 * Receives the PurchaseResult a BillingManager produces for a purchase request.
 */
package com.evdarix.api.billing;

public interface IPurchaseListener {
	void onPurchaseResult(BillingManager.PurchaseResult result);
}
