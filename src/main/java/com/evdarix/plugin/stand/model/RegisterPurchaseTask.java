/*
 * Registers a store purchase with the server by sending a JSON-RPC register_by_product_id call.
 * The call carries the product id, issue mid, receipt, payment provider, point of sale, device id
 * and a screen-based format. A reply without an error field sets mSuccess and emits
 * delete_purchase_issue for the issue. Any failure emits a warning and makes the background step
 * return false. isSuccessful exposes the outcome once the task has run.
 */
package com.evdarix.plugin.stand.model;

import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.util.string.StringUtil;
import net.arnx.jsonic.JSON;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RegisterPurchaseTask extends AsyncTaskWithCallback<Object, Object, Boolean>
{
	private ModelManager mModelManager;
	private String mProductId;
	private String mIssueMid;
	private String mPrice;
	private String mReceipt;
	private String mProvider;
	/**
	 * Reset at the start of each run and set true only after an error-free reply, so it matches
	 * the value doInBackground returns.
	 */
	private boolean mSuccess = false;
	
	public RegisterPurchaseTask(Runnable callback, ModelManager modelManager, String productId, String issueMid, String provider, String price, String receipt)
	{
		super(callback);
		mModelManager = modelManager;
		mProductId = productId;
		mIssueMid = issueMid;
		mProvider = provider;
		mPrice = price;
		mReceipt = receipt;
		mSuccess = false;
	}
	
	public StandPlugin getOwner()
	{
		return mModelManager.getOwner();
	}
	
	public ActivityBase getContext()
	{
		return mModelManager.getContext();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected Boolean doInBackground(Object... args)
	{
		// Cleared again so a re-run task does not report an earlier success.
		mSuccess = false;
		
		HttpPost mRequest = new HttpPost(ModelManager.PURCHASE_API_URL);
		
		getOwner().emit("info", "product id = " + mProductId);
		
		Map<String, Object> mJsonRpcQuery = new HashMap<String, Object>();
		mJsonRpcQuery.put("jsonrpc", "2.0");
		mJsonRpcQuery.put("method", "register_by_product_id");
		// Shares ModelManager's static counter with the catalog request, so ids stay distinct
		// across both calls.
		mJsonRpcQuery.put("id", ModelManager.sQueryId ++);
		
		{
			Map<String, Object> mParams = new HashMap<String, Object>();
			
			mParams.put("business", getOwner().getBusiness());
			mParams.put("basic_auth", getOwner().getBasicAuth());
			{
				Map<String, Object> mMethodParams = new HashMap<String, Object>();
				
				mMethodParams.put("point_of_sale", getOwner().getPointOfSale());
				mMethodParams.put("device_id", DeviceUtil.getId(getContext()));
				mMethodParams.put("product_id", mProductId);
				mMethodParams.put("issue", mIssueMid);
				mMethodParams.put("receipt", mReceipt);
				mMethodParams.put("payment_service_provider", mProvider);
				String	mFormatOut = "android-phone";
				
				// Same rule as the catalog request: phone format unless the screen is not a
				// smartphone screen, then tablet.
				if(!getContext().isSmartphoneScreen())
				{
					mFormatOut = "android-tablet";
				}
				mMethodParams.put("format", mFormatOut);
				
				mParams.put("params", mMethodParams);
			}
			
			mJsonRpcQuery.put("params", mParams);
		}
		
		String mJsonRpcQueryString = JSON.encode(mJsonRpcQuery);
	    
		List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>(2);
	    // The entire JSON-RPC request is sent as the single form field jsonrpc.
	    mNameValuePairs.add(new BasicNameValuePair("jsonrpc", mJsonRpcQueryString));
	    try
		{
			mRequest.setEntity(new UrlEncodedFormEntity(mNameValuePairs));
		}
		catch (UnsupportedEncodingException e)
		{
			getOwner().emit("error", e);
		}
	    getOwner().emit("info", "registering purchase");
	    
	    try
		{
	    	HttpResponse mHttpResponse = mModelManager.getClient().execute(mRequest);
	    	
	    	String mJsonRpcReply = StringUtil.convertStreamToString(mHttpResponse.getEntity().getContent());
	    	
	    	getOwner().emit("info", mJsonRpcReply);

	    	Map<String, Object> mReply = (Map<String, Object>)JSON.decode(mJsonRpcReply);

	    	// A top-level error field in the reply is turned into an exception, so it takes the
	    	// same warning path as network and parse failures.
	    	if(mReply.containsKey("error"))
	    	{
	    		throw new Exception("remote error when registering purchase: " + ((Map<String, Object>)mReply.get("error")).get("code") + " " + ((Map<String, Object>)mReply.get("error")).get("message"));
	    	}
	    	else
	    	{
	    		mSuccess = true;
	    		
	    		// Emitted only after the server accepted the purchase, with the issue mid as its
	    		// argument.
	    		getOwner().emit("delete_purchase_issue", mIssueMid);
	    	}
		}
	    catch (Throwable e)
		{
	    	// Failures are reported at warning level, and mSuccess stays false.
	    	getOwner().emit("warning", e);
	    	return false;
		}
	    return true;
	}
	
	/**
	 * Returns false until doInBackground has completed without an exception.
	 */
	protected boolean isSuccessful()
	{
		return mSuccess;
	}
}
