/*
 * Fetches the store catalog from the server with a JSON-RPC POST in the background, then uses the
 * reply in one of three modes: look up a single issue by mid, merge it into the existing data (hot
 * update), or replace the data and save it to catalog.json. If a full pull leaves the data null,
 * the saved catalog.json is loaded instead, or an empty list if there is none. The background
 * result and mCheckedIssue pass to onPostExecute. That step either hands the found issue to the
 * manager and listener, or recomputes collections and then downloads assets or runs the callback.
 * State shared with the manager includes mCatalogResult, its catalog data and the static query id
 * counter.
 */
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

public class PullFromServerTask extends AsyncTaskWithCallback<Object, Object, Boolean>
{
	protected ModelManager mModelManager;
	protected String mCheckIssueMid;
	protected ICheckIssueListener mCheckIssueListener;
	/**
	 * Set in the background only when an issue's mid matches mCheckIssueMid. It stays null when
	 * nothing matches or the request fails, and onPostExecute passes that null to the listener.
	 */
	protected Map<String, Object> mCheckedIssue;
	/**
	 * Selects updateData instead of setData for the reply, and raises version_max_issues by 5.
	 */
	private boolean mHotUpdate;
	
	/**
	 * Receives the matched issue map, or null when none was found.
	 */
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
	
	/**
	 * Full-pull constructor: no issue lookup and no hot update.
	 */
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
		
		File file = new File(mModelManager.getPath(ModelManager.CATALOG_PATH), "catalog.json");
		boolean pull = true;
		if(file.exists())
		{
		}
		if(pull)
		{
			HttpPost request = new HttpPost(ModelManager.CATALOG_API_URL);
			
			Map<String, Object> query = new HashMap<String, Object>();
			query.put("jsonrpc", "2.0");
			query.put("method", "for_point_of_sale");
			// Post-increments the static counter on ModelManager, so each request gets a distinct
			// id; RegisterPurchaseTask draws from the same counter.
			query.put("id", ModelManager.sQueryId ++);
			
			{
				Map<String, Object> params = new HashMap<String, Object>();
				
				params.put("business", getOwner().getBusiness());
				params.put("basic_auth", getOwner().getBasicAuth());
				{
					Map<String, Object> methodParams = new HashMap<String, Object>();
					
					String releaseFormat = "android-phone";
					if(!getContext().isSmartphoneScreen())
					{
						releaseFormat = "android-tablet";
					}
					methodParams.put("release_format_in", releaseFormat);
					methodParams.put("point_of_sale", getOwner().getPointOfSale());
					methodParams.put("with_device_id", DeviceUtil.getId(getContext()));
					if(getOwner().getContext().getCore().getBoolean("get_price_from_platform"))
					{
						methodParams.put("with_price", true);
					}
					methodParams.put("only_main_version", true);
					
					String member = getOwner().getMember();
					// Members are only sent when a member is set, and proxy credentials only when
					// both login and password are non-null.
					if(member != null)
					{
						List<String> members = new ArrayList<String>();
						members.add(member);
						methodParams.put("with_members", members);
						
						if(getOwner().getLogin() != null && getOwner().getPassword() != null)
						{
							List<Map<String, String>> proxyParams = new ArrayList<Map<String,String>>();
							Map<String, String> proxyParam = new HashMap<String, String>();
							
							proxyParam.put("user_name", getOwner().getLogin());
							proxyParam.put("password", getOwner().getPassword());
							
							proxyParams.add(proxyParam);
							methodParams.put("proxy_params", proxyParams);
						}
					}
					
					// Example: a single-title catalog with getNumIssues() of 3 asks for 3 issues,
					// or 8 on a hot update. A multi-title catalog always asks for 10, or 15 on a
					// hot update.
					if(!getOwner().isMultiTitleCatalog())
					{
						int numIssues = getOwner().getNumIssues();
						methodParams.put("version_max_issues", numIssues + (mHotUpdate ? 5 : 0));
					}
					else
					{
						int numIssues = mHotUpdate ? 5 : 0;
						numIssues += 10;
						methodParams.put("version_max_issues", numIssues);
					}
					
					params.put("params", methodParams);
				}
				
				query.put("params", params);
			}
			
			getOwner().emit("populate_catalog_request", query);
			
			String queryString = JSON.encode(query);
			// the request carries credentials, so only the method name is logged
			getOwner().emit("info", "request=" + query.get("method"));
		    
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    // The whole encoded request travels as one form field named jsonrpc.
		    nameValuePairs.add(new BasicNameValuePair("jsonrpc", queryString));
		    try
			{
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			catch (UnsupportedEncodingException e)
			{
				getOwner().emit("error", e);
			}
		    getOwner().emit("info", "retrieving catalog");
		    
		    try
			{
		    	HttpResponse response = mModelManager.getClient().execute(request);

		    	{
			    	String reply = StringUtil.convertStreamToString(response.getEntity().getContent());
			    	
			    	getOwner().emit("info", reply);
			    	
			    	// Stored on the manager; it is reset to null further down when the catalog
			    	// data ends up null.
			    	mModelManager.mCatalogResult = (Map<String, Object>)JSON.decode(reply);
	
			    	// A thrown remote error lands in the catch below like any network or parse
			    	// failure.
			    	if(((Map<String, Object>)mModelManager.mCatalogResult.get("result")).containsKey("error"))
			    	{
			    		throw new Exception("remote error when fetching catalog: " + ((Map<String, Object>)mModelManager.mCatalogResult.get("error")).get("code") + " " + ((Map<String, Object>)mModelManager.mCatalogResult.get("error")).get("message"));
			    	}
			    	else
			    	{
			    		if(mCheckIssueMid != null)
			    		{
			    			// Walks catalog, titles, versions, issues in order and returns at the
			    			// first issue whose mid equals mCheckIssueMid, skipping the file
			    			// fallback.
			    			List<Map<String, Object>> catalog = (List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mModelManager.mCatalogResult.get("result")).get("value")).get("catalog");
			    			
			    			for(Map<String, Object> title : catalog)
			    			{
			    				Collection<Map<String, Object>> versions = (Collection<Map<String, Object>>)title.get("versions");
			    				
			    				for(Map<String, Object> version : versions)
			    				{
			    					Collection<Map<String, Object>> issues = (Collection<Map<String, Object>>)version.get("issues");
			    					
			    					for(Map<String, Object> issue : issues)
			    					{
			    						if(mCheckIssueMid.equals(issue.get("mid")))
			    						{
			    							mCheckedIssue = issue;
			    							return true;
			    						}
			    					}
			    				}
			    			}
			    			
			    			return false;
			    		}
			    		else
			    		{
			    			// A hot update merges the reply into the current data and writes no
			    			// file. Returning false makes onPostExecute run the callback without
			    			// downloading assets.
			    			if(mHotUpdate)
			    			{
			    				mModelManager.updateData((List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mModelManager.mCatalogResult.get("result")).get("value")).get("catalog"));
			    				
			    				return false;
			    			}
			    			else
			    			{
					    		// A full pull replaces the data and saves it to the same
					    		// catalog.json that the fallback below reads.
					    		mModelManager.setData((List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mModelManager.mCatalogResult.get("result")).get("value")).get("catalog"));
					    		
								File catalogFile = new File(mModelManager.getPath(ModelManager.CATALOG_PATH), "catalog.json");
								FileOutputStream fos = new FileOutputStream(catalogFile);
								JSON.encode(mModelManager.getData(), fos);
								fos.close();
								getOwner().emit("debug", "saved catalog into " + catalogFile.getAbsolutePath());
			    			}
			    		}
			    	}
		    	}
			}
		    catch (Throwable e)
			{
		    	getOwner().emit("error", e);
		    			    	
		    	// In lookup mode a failure returns false and leaves mCheckedIssue null.
		    	if(mCheckIssueMid != null)
		    	{
		    		return false;
		    	}
		    	else
		    	{
		    		// Clearing the data makes the fallback below reload the last saved catalog.
		    		mModelManager.setData(null);
		    	}
			}
		    mModelManager.closeClient();
		}
		
		// Fallback after a failed full pull: reload the saved catalog, or use an empty list if the
		// file is missing or cannot be decoded. Data is therefore non-null on return.
		if(mModelManager.getData() == null)
		{
			mModelManager.mCatalogResult = null;

			File catalogFile = new File(mModelManager.getPath(ModelManager.CATALOG_PATH), "catalog.json");
			if(!catalogFile.exists())
			{
				mModelManager.setData(new ArrayList<Map<String, Object>>());
			}
			else
			{
				try
				{
					mModelManager.setData((List<Map<String, Object>>) JSON.decode(new FileInputStream(catalogFile)));
				}
				catch (Throwable e)
				{
					getOwner().emit("error", e);
					mModelManager.setData(new ArrayList<Map<String, Object>>());
				}
			}
		}
		
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		// In lookup mode the issue is stored only when found, but the listener is called either
		// way, possibly with null.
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
			// Full pull and hot update share this path; only the background result decides whether
			// assets are downloaded.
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
