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

/**
 * Registers a store purchase with the server through the register_by_product_id JSON-RPC method.
 * The task yields true only when the reply carries no error member.
 */
public class RegisterPurchaseTask extends AsyncTaskWithCallback<Object, Object, Boolean>
{
	private ModelManager mModelManager;
	private String mProductId;
	private String mIssueMid;
	private String mPrice;
	private String mReceipt;
	private String mProvider;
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
		mSuccess = false;
		
		HttpPost request = new HttpPost(ModelManager.PURCHASE_API_URL);
		
		getOwner().emit("info", "product id = " + mProductId);
		
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("jsonrpc", "2.0");
		query.put("method", "register_by_product_id");
		query.put("id", ModelManager.sQueryId ++);
		
		{
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("business", getOwner().getBusiness());
			params.put("basic_auth", getOwner().getBasicAuth());
			{
				Map<String, Object> methodParams = new HashMap<String, Object>();
				
				methodParams.put("point_of_sale", getOwner().getPointOfSale());
				methodParams.put("device_id", DeviceUtil.getId(getContext()));
				methodParams.put("product_id", mProductId);
				methodParams.put("issue", mIssueMid);
				methodParams.put("receipt", mReceipt);
				methodParams.put("payment_service_provider", mProvider);
				// Format comes from screen size, with the same phone/tablet rule the catalog
				// request uses.
				String	format = "android-phone";
				
				if(!getContext().isSmartphoneScreen())
				{
					format = "android-tablet";
				}
				methodParams.put("format", format);
				
				params.put("params", methodParams);
			}
			
			query.put("params", params);
		}
		
		String queryString = JSON.encode(query);
	    
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    nameValuePairs.add(new BasicNameValuePair("jsonrpc", queryString));
	    try
		{
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}
		catch (UnsupportedEncodingException e)
		{
			getOwner().emit("error", e);
		}
	    getOwner().emit("info", "registering purchase");
	    
	    try
		{
	    	HttpResponse response = mModelManager.getClient().execute(request);
	    	
	    	String replyText = StringUtil.convertStreamToString(response.getEntity().getContent());
	    	
	    	getOwner().emit("info", replyText);

	    	Map<String, Object> reply = (Map<String, Object>)JSON.decode(replyText);

	    	// A reply with an error member is turned into an exception, so it takes the same
	    	// warning-and-false path as a network or parse failure.
	    	if(reply.containsKey("error"))
	    	{
	    		throw new Exception("remote error when registering purchase: " + ((Map<String, Object>)reply.get("error")).get("code") + " " + ((Map<String, Object>)reply.get("error")).get("message"));
	    	}
	    	else
	    	{
	    		mSuccess = true;
	    		
	    		// Emitted only after the server accepted the purchase. On any failure it is never
	    		// emitted.
	    		getOwner().emit("delete_purchase_issue", mIssueMid);
	    	}
		}
	    catch (Throwable e)
		{
	    	getOwner().emit("warning", e);
	    	return false;
		}
	    return true;
	}
	
	/**
	 * Matches the value doInBackground returns: true only when registration succeeded.
	 */
	protected boolean isSuccessful()
	{
		return mSuccess;
	}
}
