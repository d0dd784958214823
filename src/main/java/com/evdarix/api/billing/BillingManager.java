package com.evdarix.api.billing;

public abstract class BillingManager {
	
	public static enum PurchaseState {
		PURCHASED, REGISTERED, CANCELED, REFUNDED, DELEGATED, FAILED;

		/**
		 * Out-of-range ordinals map to CANCELED. Ordinals follow declaration order, so reordering
		 * the constants changes what stored integers mean.
		 */
		public static PurchaseState valueOf(int ordinal) {
			PurchaseState[] values = values();
			if (ordinal >= 0 && ordinal < values.length) {
				return values[ordinal];
			} else {
				return CANCELED;
			}
		}
	}
	
	public static class PurchaseResult {
		public IPurchaseListener listener = null;
		public String signedData = null;
		public String signature = null;
		public String productId = null;
		public String developerPayload = null;
		public PurchaseState state = null;

		@Override
		public String toString() {
			return "state: " + state + "\n" +
					"signedData: " + signedData + "\n" +
					"signature: " + signature + "\n" +
					"productId: " + productId + "\n" +
					"developerPayload: " + developerPayload;
		}
	}
	
	/**
	 * @param sku
	 * @param listener
	 * @return true if the purchase can be handled by the manager
	 */
	public final boolean requestPurchase(String sku, IPurchaseListener listener) {
		// This short form always sends a null developer payload.
		return requestPurchase(sku, null, listener);
	}
	
	public abstract boolean requestPurchase(String sku, String developerPayload, IPurchaseListener listener);


	/**
	 * 
	 * @return true if the billing manager can handle purchase requests
	 */
	public boolean isAvailable() {
		// By default a manager is available but not supported. Subclasses override either answer.
		return true;
	}
	
	
	/**
	 * @return true if the billing manager can handle purchase requests
	 */
	public boolean isSupported() {
		return false;
	}
	
	public void onStart() {}
	
	public void onDestroy() {}
	
	public void onStop() {
		
	}
	
	/**
	 * @return true if the back press was consumed
	 */
	public boolean onBackPressed(){
		// By default nothing is consumed.
		return false;
	}
	
	public boolean hasCustomBehavior() {
		return false;
	}
}
