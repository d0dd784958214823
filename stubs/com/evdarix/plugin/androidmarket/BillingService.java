/*
 * Stand-in for the platform billing service (the store's in-app billing service can't be had here).
 * Billing is reported as supported, and every purchase request is answered unpaid: the request
 * comes back cancelled by the user. Only a test's own call to allowNextTestPurchase() makes the next
 * purchase of the store's test product "android.test.purchased" go through: its purchased state
 * (with the order as signed data, unsigned) and then RESULT_OK are answered instead.
 */
package com.evdarix.plugin.androidmarket;

import android.app.Activity;

import com.evdarix.api.billing.BillingManager.PurchaseState;
import com.evdarix.api.billing.IPurchaseListener;

import net.arnx.jsonic.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingService {
	private static final String TEST_PURCHASED = "android.test.purchased";

	/**
	 * The developer payload of the last purchase request.
	 */
	static String sLastPayload;

	private static boolean sNextTestPurchaseAllowed = false;

	private Activity mContext;

	public void setContext(Activity context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload, IPurchaseListener listener) {
		sLastPayload = developerPayload;
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		if (TEST_PURCHASED.equals(productId) && takeNextTestPurchase()) {
			long purchaseTime = System.currentTimeMillis();
			Map<String, Object> order = new HashMap<String, Object>();
			order.put("packageName", mContext.getPackageName());
			order.put("productId", productId);
			order.put("purchaseTime", purchaseTime);
			order.put("purchaseState", 0);
			order.put("developerPayload", developerPayload);
			List<Object> orders = new ArrayList<Object>();
			orders.add(order);
			Map<String, Object> signedData = new HashMap<String, Object>();
			signedData.put("orders", orders);
			ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, productId, purchaseTime, developerPayload, JSON.encode(signedData), "");
			ResponseHandler.responseCodeReceived(request, Billing.ResponseCode.RESULT_OK);
		} else {
			ResponseHandler.responseCodeReceived(request, Billing.ResponseCode.RESULT_USER_CANCELED);
		}
		return true;
	}

	/**
	 * This stub binds nothing and releases nothing, whereas the platform billing service unbinds
	 * from the store's service here.
	 */
	public void unbind() {
	}

	/**
	 * For tests only: the next purchase of "android.test.purchased" goes through.
	 */
	public static synchronized void allowNextTestPurchase() {
		sNextTestPurchaseAllowed = true;
	}

	private static synchronized boolean takeNextTestPurchase() {
		boolean allowed = sNextTestPurchaseAllowed;
		sNextTestPurchaseAllowed = false;
		return allowed;
	}

	/**
	 * A purchase request: the product asked for and the developer payload sent with it.
	 */
	public static class RequestPurchase {
		final String mProductId;
		final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		public String getProductId() {
			return mProductId;
		}

		public String getDeveloperPayload() {
			return mDeveloperPayload;
		}
	}

	/**
	 * A restore of past transactions; the stand-in never gets one, so it is never answered.
	 */
	public static class RestoreTransactions {
	}
}
