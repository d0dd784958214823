/*
 * Billing manager for Android Market in-app purchases that runs one purchase at a time.
 * requestPurchase stores the caller's listener in mPurchaseResults and sends the slot index,
 * together with the caller's payload, as JSON developer payload. The observer's callbacks decode
 * that payload to find the slot, fill in the outcome and notify the listener, then clear
 * mBillingRunning so another purchase can start. onStart and onStop register and unregister the
 * observer with ResponseHandler, and onDestroy unbinds the billing service.
 */
package com.evdarix.plugin.androidmarket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evdarix.api.billing.BillingManager;
import com.evdarix.api.billing.IPurchaseListener;
import com.evdarix.api.locale.__;
import com.evdarix.api.view.dialog.DialogUtil;
import net.arnx.jsonic.JSON;
import com.evdarix.plugin.core.ActivityBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AndroidMarketBillingManager extends BillingManager {
	private static final String DB_INITIALIZED = "db_initialized";
	private Activity mActivity;
	/**
	 * True from the moment requestPurchase accepts a request until an observer callback reports
	 * its outcome; while it is set, further requests are refused.
	 */
	private boolean mBillingRunning;
	private BillingService mBillingService;
	private CatalogPurchaseObserver mCatalogPurchaseObserver;
	private Handler mHandler = new Handler();
	/**
	 * Slots indexed by the "i" value in the developer payload; entries are only appended, so an
	 * index stays valid for the manager's lifetime.
	 */
	private ArrayList<PurchaseResult> mPurchaseResults = new ArrayList<PurchaseResult>();
    /**
     * Product IDs reported as purchased while this manager runs.
     */
    private Set<String> mOwnedItems = new HashSet<String>();

	public AndroidMarketBillingManager(Activity activity) {
		super();

		mActivity = activity;
		mHandler = new Handler();
		mCatalogPurchaseObserver = new CatalogPurchaseObserver();
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);

		// Ensure that we respond to any purchase state changes which might have
		// happened while we were not running
		ResponseHandler.register(mCatalogPurchaseObserver);

		// Warns the user at construction if billing is unsupported; construction still completes.
		if (!mBillingService.checkBillingSupported()) {
			DialogUtil.alert((ActivityBase) mActivity,
					__.get("This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases."));
		}
	}

	@Override
	public boolean isSupported() {
		boolean supported = false;

		// Any Throwable from the check counts as unsupported.
		try {
			supported = mBillingService.checkBillingSupported();
		} catch (Throwable e) {
			// Nothing to do.
		}

		return supported;
	}

	@Override
	public boolean isAvailable() {
		return !mBillingRunning;
	}

	@Override
	public boolean hasCustomBehavior() {
		return false;
	}

	/**
	 * Synchronized so that two callers cannot both see mBillingRunning as false. For a first
	 * request with payload abc the slot index is 0, and the payload sent is the JSON of {p: abc,
	 * i: 0}; a null payload leaves out the p key.
	 */
	@Override
	public synchronized boolean requestPurchase(String productId,
			String developerPayload, IPurchaseListener listener) {
		boolean accept = false;

		if (mBillingRunning) {
			accept = false;
		} else {
			mBillingRunning = true;

			PurchaseResult info = new PurchaseResult();
			info.listener = listener;

			int index = mPurchaseResults.size();
			mPurchaseResults.add(info);

			HashMap<String, Object> json = new HashMap<String, Object>();

			if (developerPayload != null) {
				json.put("p", developerPayload);
			}

			json.put("i", index);
			accept = mBillingService.requestPurchase(productId, JSON
					.encode(json), listener);
		}

		return accept;
	}

	@Override
	public void onStart() {
		// Re-registers the observer that onStop removes.
		ResponseHandler.register(mCatalogPurchaseObserver);
		initializeOwnedItems();
	}

	@Override
	public void onStop() {
		ResponseHandler.unregister(mCatalogPurchaseObserver);
	}

	@Override
	public void onDestroy() {
		mBillingService.unbind();
	}

	private String replaceLanguageAndRegion(String text) {
		// Substitute the default locale's language and region placeholders
		if (text.contains("%lang%") || text.contains("%region%")) {
			Locale locale = Locale.getDefault();
			text = text.replace("%lang%", locale.getLanguage().toLowerCase());
			text = text.replace("%region%", locale.getCountry().toLowerCase());
		}

		return text;
	}

    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    private void doInitializeOwnedItems() {
    }

    /**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application so that we can update the UI.
	 */
	private class CatalogPurchaseObserver extends PurchaseObserver {
		public CatalogPurchaseObserver() {
			super(mActivity, mHandler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// A false result only warns the user; it does not change any state here.
			if (StandaloneApp.DEBUG) {
				Log.i("MLStandaloneApp", "billing supported: " + supported);
			}

			if (!supported) {
				DialogUtil.alert((ActivityBase) mActivity,
						__.get("The Market billing service is not available at this time. You can continue to use this app but you won't be able to make purchases."));
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, String signedData, String signature) {
			if (StandaloneApp.DEBUG) {
				Log.i("MLStandaloneApp", "onPurchaseStateChange() itemId: "
						+ itemId + " " + purchaseState);
			}

			Map<String, Object> json;

			// Test products whose IDs start with android.test. take the payload that
			// BillingService sent last instead of the one passed in.
			if (itemId.startsWith("android.test.")) {
				developerPayload = BillingService.sLastPayload; 
			}
			
			Log.w("MLStandaloneApp", "DEVELOPER PAYLOAD AT RESULT: " + developerPayload);
			
			json = (Map<String, Object>) JSON.decode(developerPayload);

			// The decoded "i" is turned into text and then parsed, which accepts whatever number
			// type the JSON decoder produced.
			PurchaseResult info = mPurchaseResults.get(Integer.valueOf("" + json.get("i")));
			info.state = purchaseState;
			info.developerPayload = (String) json.get("p");
			info.signature = signature;
			info.signedData = signedData;
			info.productId = itemId;

            // Only a completed purchase is added to the owned set; other states leave the set
            // unchanged.
            if (purchaseState == PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
            }

			info.listener.onPurchaseResult(info);
			mBillingRunning = false;
		}

		/**
		 * For real products a RESULT_OK response only logs, and the outcome arrives later through
		 * onPurchaseStateChange. Cancel and failure codes report CANCELED or FAILED to the slot's
		 * listener straight away and free mBillingRunning.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Billing.ResponseCode responseCode) {
			if (StandaloneApp.DEBUG) {
				Log.d("MLStandaloneApp", request.mProductId + ": " + responseCode);
			}

			if (responseCode == Billing.ResponseCode.RESULT_OK) {
				if (StandaloneApp.DEBUG) {
					Log.i("MLStandaloneApp", "purchase was successfully sent to server");
				}

				// The android.test.purchased test product is reported as PURCHASED here, and then
				// its listener is swapped for one that does nothing, so a later
				// onPurchaseStateChange for the same slot does not notify the caller a second
				// time.
				if (request.getProductId().equals("android.test.purchased")) {
					Map<String, Object> json = (Map<String, Object>) JSON
							.decode(request.getDeveloperPayload());
					final PurchaseResult info = mPurchaseResults.get(Integer.valueOf("" + json.get("i")));
					info.state = PurchaseState.PURCHASED;
					info.productId = request.getProductId();
					info.developerPayload = (String) json.get("p");
					info.listener.onPurchaseResult(info);
					mBillingRunning = false;
					info.listener = new IPurchaseListener() {
						@Override
						public void onPurchaseResult(PurchaseResult info) {
							// Do nothing
						}
					};
				}

			} else if (responseCode == Billing.ResponseCode.RESULT_USER_CANCELED) {
				if (StandaloneApp.DEBUG) {
					Log.i("MLStandaloneApp", "user canceled purchase");
				}

				Map<String, Object> json = (Map<String, Object>) JSON
						.decode(request.getDeveloperPayload());
				PurchaseResult info = mPurchaseResults.get(Integer
						.valueOf(""+json.get("i")));
				info.state = PurchaseState.CANCELED;
				info.productId = request.getProductId();
				info.developerPayload = (String) json.get("p");
				info.listener.onPurchaseResult(info);
				mBillingRunning = false;
			} else {
				if (StandaloneApp.DEBUG) {
					Log.i("MLStandaloneApp", "purchase failed");
				}

				Map<String, Object> json = (Map<String, Object>) JSON
						.decode(request.getDeveloperPayload());
				PurchaseResult info = mPurchaseResults.get(Integer
						.valueOf(""+json.get("i")));
				info.state = PurchaseState.FAILED;
				info.productId = request.getProductId();
				info.developerPayload = (String) json.get("p");
				info.listener.onPurchaseResult(info);
				mBillingRunning = false;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Billing.ResponseCode responseCode) {
			if (responseCode == Billing.ResponseCode.RESULT_OK) {
				if (StandaloneApp.DEBUG) {
					Log.d("MLStandaloneApp",
							"completed RestoreTransactions request");
				}
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				if (StandaloneApp.DEBUG) {
					Log.d("MLStandaloneApp", "RestoreTransactions error: "
							+ responseCode);
				}
			}
		}
	}
}
