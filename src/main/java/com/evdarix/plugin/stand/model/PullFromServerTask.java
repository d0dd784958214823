package com.evdarix.plugin.stand.model;

import com.evdarix.api.task.AsyncTaskWithCallback;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.util.string.StringUtil;
import net.arnx.jsonic.JSON;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.stand.StandPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches the catalog over JSON-RPC in one of three modes. With a check mid it only looks for that
 * issue and leaves stored data alone. With hotUpdate it merges the reply through updateData.
 * Otherwise it replaces the data and saves it to catalog.json.
 */
public class PullFromServerTask extends AsyncTaskWithCallback<Object, Object, Boolean>
{
	protected ModelManager mModelManager;
	protected String mCheckIssueMid;
	protected ICheckIssueListener mCheckIssueListener;
	protected Map<String, Object> mCheckedIssue;
	private boolean mHotUpdate;
	
	public interface ICheckIssueListener
	{
		void onIssueChecked(Map<String, Object> issue);
	}
	
	public PullFromServerTask(ModelManager modelManager, Runnable callback, String checkIssueMid, ICheckIssueListener checkIssueListener, boolean hotUpdate)
	{
		super(callback);
		mModelManager = modelManager;
		mCheckIssueMid = checkIssueMid;
		mCheckIssueListener = checkIssueListener;
		mCheckedIssue = null;
		mHotUpdate = hotUpdate;
	}
	
	public StandPlugin getOwner()
	{
		return mModelManager.getOwner();
	}
	
	public ActivityBase getContext()
	{
		return mModelManager.getContext();
	}
	
	public PullFromServerTask(ModelManager modelManager, Runnable callback)
	{
		this(modelManager, callback, null, null, false);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected Boolean doInBackground(Object... args)
	{
		Thread.currentThread().setName("PullFromServerTask");
		mModelManager.clearCacheIfNeeded();
		
		File mFile = new File(mModelManager.getPath(ModelManager.CATALOG_PATH), "catalog.json");
		boolean mGetData = true;
		if(mFile.exists())
		{
		}
		if(mGetData)
		{
			HttpPost mRequest = new HttpPost(ModelManager.CATALOG_API_URL);
			
			Map<String, Object> mJsonRpcQuery = new HashMap<String, Object>();
			mJsonRpcQuery.put("jsonrpc", "2.0");
			mJsonRpcQuery.put("method", "for_point_of_sale");
			// The id comes from the static counter that RegisterPurchaseTask also advances.
			mJsonRpcQuery.put("id", ModelManager.sQueryId ++);
			
			{
				Map<String, Object> mParams = new HashMap<String, Object>();
				
				mParams.put("business", getOwner().getBusiness());
				mParams.put("basic_auth", getOwner().getBasicAuth());
				{
					Map<String, Object> mMethodParams = new HashMap<String, Object>();
					
					String mReleaseFormat = "android-phone";
					if(!getContext().isSmartphoneScreen())
					{
						mReleaseFormat = "android-tablet";
					}
					mMethodParams.put("release_format_in", mReleaseFormat);
					mMethodParams.put("point_of_sale", getOwner().getPointOfSale());
					mMethodParams.put("with_device_id", DeviceUtil.getId(getContext()));
					if(getOwner().getContext().getCore().getBoolean("get_price_from_platform"))
					{
						mMethodParams.put("with_price", true);
					}
					mMethodParams.put("only_main_version", true);
					
					String mMember = getOwner().getMember();
					// Members are sent only when set. Proxy credentials are added only when both
					// login and password are non-null.
					if(mMember != null)
					{
						List<String> mMembers = new ArrayList<String>();
						mMembers.add(mMember);
						mMethodParams.put("with_members", mMembers);
						
						if(getOwner().getLogin() != null && getOwner().getPassword() != null)
						{
							List<Map<String, String>> mProxyParams = new ArrayList<Map<String,String>>();
							Map<String, String> mProxyParam = new HashMap<String, String>();
							
							mProxyParam.put("user_name", getOwner().getLogin());
							mProxyParam.put("password", getOwner().getPassword());
							
							mProxyParams.add(mProxyParam);
							mMethodParams.put("proxy_params", mProxyParams);
						}
					}
					
					if(!getOwner().isMultiTitleCatalog())
					{
						int mNumIssues = getOwner().getNumIssues();
						// Single-title catalog: asks for the configured issue count, plus 5 on a
						// hot update. For example, getNumIssues() of 3 becomes 8.
						mMethodParams.put("version_max_issues", mNumIssues + (mHotUpdate ? 5 : 0));
					}
					else
					{
						// Multi-title catalog ignores getNumIssues and asks for a fixed 10 issues,
						// or 15 on a hot update.
						int mNumIssues = mHotUpdate ? 5 : 0;
						mNumIssues += 10;
						mMethodParams.put("version_max_issues", mNumIssues);
					}
					
					mParams.put("params", mMethodParams);
				}
				
				mJsonRpcQuery.put("params", mParams);
			}
			
			// Listeners get the query map before it is encoded, so any change they make to it is
			// sent with the request.
			getOwner().emit("populate_catalog_request", mJsonRpcQuery);
			
			String mJsonRpcQueryString = JSON.encode(mJsonRpcQuery);
			// the request carries credentials, so only the method name is logged
			getOwner().emit("info", "request=" + mJsonRpcQuery.get("method"));
		    
			List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>(2);
		    mNameValuePairs.add(new BasicNameValuePair("jsonrpc", mJsonRpcQueryString));
		    try
			{
				mRequest.setEntity(new UrlEncodedFormEntity(mNameValuePairs));
			}
			catch (UnsupportedEncodingException e)
			{
				getOwner().emit("error", e);
			}
		    getOwner().emit("info", "retrieving catalog");
		    
		    try
			{
		    	HttpResponse mHttpResponse = mModelManager.getClient().execute(mRequest);

		    	{
			    	String mJsonRpcReply = StringUtil.convertStreamToString(mHttpResponse.getEntity().getContent());
			    	
			    	getOwner().emit("info", mJsonRpcReply);
			    	
			    	mModelManager.mCatalogResult = (Map<String, Object>)JSON.decode(mJsonRpcReply);
	
			    	if(((Map<String, Object>)mModelManager.mCatalogResult.get("result")).containsKey("error"))
			    	{
			    		throw new Exception("remote error when fetching catalog: " + ((Map<String, Object>)mModelManager.mCatalogResult.get("error")).get("code") + " " + ((Map<String, Object>)mModelManager.mCatalogResult.get("error")).get("message"));
			    	}
			    	else
			    	{
			    		if(mCheckIssueMid != null)
			    		{
			    			List<Map<String, Object>> mNewCatalog = (List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mModelManager.mCatalogResult.get("result")).get("value")).get("catalog");
			    			
			    			for(Map<String, Object> mTitle : mNewCatalog)
			    			{
			    				Collection<Map<String, Object>> mVersions = (Collection<Map<String, Object>>)mTitle.get("versions");
			    				
			    				for(Map<String, Object> mVersion : mVersions)
			    				{
			    					Collection<Map<String, Object>> mIssues = (Collection<Map<String, Object>>)mVersion.get("issues");
			    					
			    					for(Map<String, Object> mIssue : mIssues)
			    					{
			    						if(mCheckIssueMid.equals(mIssue.get("mid")))
			    						{
			    							mCheckedIssue = mIssue;
			    							// Stops at the first issue whose mid matches, across
			    							// all titles and versions.
			    							return true;
			    						}
			    					}
			    				}
			    			}
			    			
			    			// No match: mCheckedIssue stays null, so the listener receives null.
			    			return false;
			    		}
			    		else
			    		{
			    			if(mHotUpdate)
			    			{
			    				mModelManager.updateData((List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mModelManager.mCatalogResult.get("result")).get("value")).get("catalog"));
			    				
			    				// Returning false makes onPostExecute skip downloadAssets and run
			    				// the callback directly.
			    				return false;
			    			}
			    			else
			    			{
					    		mModelManager.setData((List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mModelManager.mCatalogResult.get("result")).get("value")).get("catalog"));
					    		
								File mCatalogFile = new File(mModelManager.getPath(ModelManager.CATALOG_PATH), "catalog.json");
								FileOutputStream fos = new FileOutputStream(mCatalogFile);
								JSON.encode(mModelManager.getData(), fos);
								fos.close();
								getOwner().emit("debug", "saved catalog into " + mCatalogFile.getAbsolutePath());
			    			}
			    		}
			    	}
		    	}
			}
		    catch (Throwable e)
			{
		    	getOwner().emit("error", e);
		    			    	
		    	// In check mode a failure leaves the current data untouched. Otherwise the data is
		    	// cleared so the block below falls back to the saved file.
		    	if(mCheckIssueMid != null)
		    	{
		    		return false;
		    	}
		    	else
		    	{
		    		mModelManager.setData(null);
		    	}
			}
		    mModelManager.closeClient();;
		}
		
		// Fallback when nothing usable came back: load the last saved catalog.json, or an empty
		// list if the file is missing or unreadable. Either way getData() is non-null afterwards.
		if(mModelManager.getData() == null)
		{
			mModelManager.mCatalogResult = null;

			File mCatalogFile = new File(mModelManager.getPath(ModelManager.CATALOG_PATH), "catalog.json");
			if(!mCatalogFile.exists())
			{
				mModelManager.setData(new ArrayList<Map<String, Object>>());
			}
			else
			{
				try
				{
					mModelManager.setData((List<Map<String, Object>>) JSON.decode(new FileInputStream(mCatalogFile)));
				}
				catch (Throwable e)
				{
					getOwner().emit("error", e);
					mModelManager.setData(new ArrayList<Map<String, Object>>());
				}
			}
		}
		
		// The full-refresh path returns true even after falling back, so assets are still
		// downloaded.
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		// Check mode never recomputes collections or downloads assets. Issue data is stored only
		// when a match was found, but the listener is always told, with null on a miss or an
		// error.
		if(mCheckIssueMid != null)
		{
			if(mCheckedIssue != null)
			{
				mModelManager.setIssueData(mCheckedIssue);
			}
			if(mCheckIssueListener != null)
			{
				mCheckIssueListener.onIssueChecked(mCheckedIssue);
			}
		}
		else
		{
			mModelManager.computeCollections();
			
			// Runs 100 ms later on the manager's handler, after collections are recomputed. The
			// client is left open here: the next task may be using it already.
			mModelManager.getHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(result)
					{
						mModelManager.downloadAssets(getCallback());
					}
					else
					{
						if(getCallback() != null)
						{
							getCallback().run();
						}
					}
				}
			}, 100);
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... values)
	{
		super.onProgressUpdate(values);
	}
}
