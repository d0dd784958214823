/*
 * Handles purchase requests for an issue that arrive as the "billing_purchase_issue" event. Each
 * outcome is reported by emitting "billing_purchase_issue_result" with the issue, a status, a
 * message, the title, the version and the point of sale. The request is refused when billing is
 * unavailable or the network is down, and answered as success when the issue already carries
 * access terms. Otherwise it goes to the billing manager with a listener. When the store reports a
 * purchase, the listener packs the receipt and starts a RegisterPurchaseTask, whose callback emits
 * the success result.
 */
package com.evdarix.plugin.androidmarket;

import com.evdarix.api.billing.BillingManager;
import com.evdarix.api.billing.IPurchaseListener;
import com.evdarix.api.network.DetectNetworkUtil;
import net.arnx.jsonic.JSON;
import net.arnx.jsonic.util.Base64;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidMarketPlugin extends Plugin {
	private AndroidMarketBillingManager mBillingManager;

	public AndroidMarketPlugin(ActivityBase context) {
		super(context);

		I18N.init();

		// The handler is named by a string, so it must keep matching the method name below.
		bind("billing_purchase_issue").to("onPurchaseIssue");

		mBillingManager = new AndroidMarketBillingManager(getContext());

	}

	@SuppressWarnings("unchecked")
	public boolean onPurchaseIssue(Event event) {
		// Params are positional: issue, title, version, then point of sale, and each cast throws
		// ClassCastException if the caller sends another type.
		final Map<String, Object> issue = (Map<String, Object>) event.params[0];
		final Map<String, Object> title = (Map<String, Object>) event.params[1];
		final Map<String, Object> version = (Map<String, Object>) event.params[2];
		String pointOfSale = (String) event.params[3];

		boolean result = false;

		if (mBillingManager.isAvailable() && mBillingManager.isSupported()) {
			if (!DetectNetworkUtil.isNetworkAvailable(getContext())) {
				emit("billing_purchase_issue_result", new Object[] {
						issue, "error", "purchase failed with status " + BillingManager.PurchaseState.FAILED, title, version, pointOfSale });
				result = false;
			} else if (issue != null && issue.get("access_terms") != null && ((List<String>) issue.get("access_terms")).size() > 0) {
				BillingManager.PurchaseResult info = new BillingManager.PurchaseResult();
				info.signature = null;
				info.signedData = null;
				info.state = BillingManager.PurchaseState.REGISTERED;
				emit("billing_purchase_issue_result", new Object[] {
						issue, "success", "issue already purchased", title, version, pointOfSale });
				emit("billing_state_changed");
				result = true;
			} else {
				final AndroidMarketPlugin plugin = this;
				IPurchaseListener localListener = new IPurchaseListener() {
					// Guards against repeated callbacks, so only the first result from the store
					// is acted on.
					private boolean mResultDelivered = false;

					@Override
					public void onPurchaseResult(final BillingManager.PurchaseResult info) {
						if (!mResultDelivered) {
							mResultDelivered = true;
							if (info.state == BillingManager.PurchaseState.PURCHASED) {
								final Map<String, Object> receiptInfos = new HashMap<String, Object>();
								receiptInfos.put("signedData", info.signedData);
								receiptInfos.put("signature", info.signature);
								// The receipt sent to the server is the JSON of signedData and
								// signature, encoded in Base64.
								final String receipt = Base64.encode(JSON.encode(receiptInfos).getBytes());

								final String productId = (String) title.get("slug");
								final String issueMid = (String) issue.get("mid");
								final RegisterPurchaseTask registerTask = new RegisterPurchaseTask(plugin,
										new Runnable() {
									@Override
									public void run() {
										plugin.emit("billing_purchase_issue_result", new Object[] {
												issue, "success", "issue purchased successfuly", title, version, pointOfSale });
										emit("billing_state_changed");
									}
								}, productId, issueMid, "android-market", null, receipt);
								registerTask.execute();
							} else {
								plugin.emit("billing_purchase_issue_result", new Object[] {
										issue, "error", "purchase failed with status " + info.state, title, version, pointOfSale });
								emit("billing_state_changed");
							}
						}
					}
				};
				// Store ids use underscores, so a slug such as "my-mag" becomes "my_mag", and a
				// core string "product_id_for_my_mag", when set, replaces it.
				String productId = ((String) title.get("slug")).replace("-", "_");
				if (getContext().getCore().getString("product_id_for_" + productId) != null)
					productId = getContext().getCore().getString("product_id_for_" + productId);

				// The return value only says whether the request was issued, while the purchase
				// outcome arrives later through the listener.
				try {
					result = mBillingManager.requestPurchase(productId, (String) issue.get("mid"), localListener);
				} catch (Throwable e) {
					emit("error", new Object[] { e });
					emit("billing_purchase_issue_result", new Object[] {
							issue, "error", "purchase failed because of invalid billing manager", title, version, pointOfSale });
					emit("billing_state_changed");
					result = false;
				}
			}
		} else {
			emit("billing_purchase_issue_result", new Object[] {
					issue, "error", "purchase failed with status " + BillingManager.PurchaseState.FAILED, title, version, pointOfSale });
			result = false;
		}
		return result;
	}
}
