/*
 * Registers a completed store purchase with the server in the background. The constructor emits
 * "save_purchase_issue" with the purchase details. doInBackground then posts a JSON-RPC 2.0
 * "register_by_product_id" call, and only when the reply has no "error" key does it emit
 * "delete_purchase_issue" with the issue mid and return true. A failed registration therefore
 * leaves the saved record in place, and isSuccessful reports the same outcome as the returned
 * Boolean.
 */
package com.evdarix.plugin.androidmarket;

import android.net.http.AndroidHttpClient;

import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.util.string.StringUtil;
import com.evdarix.plugin.stand.model.ModelManager;
import net.arnx.jsonic.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RegisterPurchaseTask extends AsyncTaskWithCallback<Object, Object, Boolean> {
	private static final String TAG = "MLStandaloneApp";
	/**
	 * Shared by every task instance and incremented per request, so each JSON-RPC call gets its
	 * own id, starting at 1.
	 */
	private static int sQueryId = 1;

	private boolean mSuccess = false;

	private AndroidMarketPlugin mOwner;
	private String mProductId;
	private String mIssueMid;
	private String mProvider;
	private String mPrice;
	private String mReceipt;

	public RegisterPurchaseTask(AndroidMarketPlugin owner, Runnable callback, String productId, String issueMid, String provider, String price, String receipt) {
		super(callback);
		mOwner = owner;
		mProductId = productId;
		mIssueMid = issueMid;
		mProvider = provider;
		mPrice = price;
		mReceipt = receipt;
		mSuccess = false;
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("productId", mProductId);
		info.put("issueMid", mIssueMid);
		info.put("provider", mProvider);
		info.put("price", mPrice);
		info.put("receipt", mReceipt);
		// Emitted at construction, before execute, so the purchase details are stored even if
		// registration never succeeds.
		mOwner.emit("save_purchase_issue", info);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Boolean doInBackground(Object... args) {
		// Reset here so that a failed run leaves isSuccessful false.
		mSuccess = false;

		HttpPost request = new HttpPost(ModelManager.PURCHASE_API_URL);

		mOwner.emit("info", "product id = " + mProductId);
		Map<String, Object> jsonrpc = new HashMap<String, Object>();
		jsonrpc.put("jsonrpc", "2.0");
		jsonrpc.put("method", "register_by_product_id");
		jsonrpc.put("id", sQueryId++);

		// The outer params carry the point of sale as business plus the basic_auth string, and the
		// purchase fields are nested under params.params.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("business", mOwner.getContext().getCore().getString("point_of_sale"));
		params.put("basic_auth", mOwner.getContext().getCore().getString("basic_auth"));

		Map<String, Object> subParams = new HashMap<String, Object>();
		subParams.put("point_of_sale", mOwner.getContext().getCore().getString("point_of_sale"));
		subParams.put("device_id", DeviceUtil.getId(mOwner.getContext()));
		subParams.put("product_id", mProductId);
		subParams.put("issue", mIssueMid);
		subParams.put("receipt", mReceipt);
		subParams.put("payment_service_provider", mProvider);
		// The format is "android-phone" or "android-tablet", depending on the screen check.
		subParams.put("format", "android-" + (mOwner.getContext().isSmartphoneScreen() ? "phone" : "tablet"));

		params.put("params", subParams);
		jsonrpc.put("params", params);

		String jsonrpcString = JSON.encode(jsonrpc);

		// The whole JSON-RPC message is sent as one URL-encoded form field named jsonrpc.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("jsonrpc", jsonrpcString));
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			mOwner.emit("error", new Object[] { e1 });
		}

		mOwner.emit("debug", "registering purchase");

	    AndroidHttpClient client = null;
	    try {
	    	String userAgent = DeviceUtil.getUserAgent(mOwner.getContext());
			client = AndroidHttpClient.newInstance(userAgent, mOwner.getContext());
			String json = StringUtil.convertStreamToString(client.execute(request).getEntity().getContent());
			mOwner.emit("debug", json);

			Map<String, Object> result = (Map<String, Object>) JSON.decode(json);
			// A reply with an error member becomes an exception carrying its code and message, so
			// it takes the same warning path as network and parse failures.
			if (result.containsKey("error")) {
				throw new Exception("remote error when registering purchase: " +
						((Map<String, Object>) result.get("error")).get("code") + " " + ((Map<String, Object>) result.get("error")).get("message"));
			} else {
				mSuccess = true;

				mOwner.emit("delete_purchase_issue", mIssueMid);
				return true;
			}
		} catch (Throwable e) {
			mOwner.emit("warning", new Object[] { e });
		} finally {
	        // The client is closed on every path, and a failure to close is ignored.
	        if (client != null) {
	            try {
	                client.close();
	            } catch (Throwable e) { }
	        }
		}

		return false;
	}

	protected boolean isSuccessful() {
		return mSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
