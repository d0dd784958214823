/*
 * Wraps an Android WebView so Java code can call functions in the loaded page by loading
 * "javascript:" URLs, and can open files from the app's assets. The constructor asks two
 * overridable init methods to create the chrome and view clients, then installs them on the view.
 * Every callJavascript overload turns its arguments into text. Each then hands off to
 * _callJavascript or to the no-argument form, and both of those log the call and load the URL.
 * readResource opens an asset stream and returns null if that fails.
 */
package com.evdarix.api.web;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.reader.epub.Epub;

import java.io.InputStream;

//  ----------------------------------------------------------------------------------------------------------------------
public class WebViewBase extends WebView
{
	//  ----------------------------------------------------------------------------------------------------------------------
	//  ATTRIBUTES
	//  ----------------------------------------------------------------------------------------------------------------------

	protected static                    String TAG               = "MLReader";

	protected Epub                      mEpub;
	/**
	 * Set by initWebChromeClient during construction and installed right after it, so an override
	 * that leaves it null installs a null chrome client.
	 */
	protected Client                    mWebChromeClient;
	protected ViewClient                mWebViewClient;

	//  ----------------------------------------------------------------------------------------------------------------------
	//	Constructors
	//  ----------------------------------------------------------------------------------------------------------------------

	public WebViewBase(Context context)
	{
		// Both init methods are overridable and run inside this constructor, so a subclass
		// override must not rely on the subclass's own field initializers. JavaScript is enabled
		// because all calls go through "javascript:" URLs.
		super(context);

		// Order matters here, because the init methods must fill both client fields before the set
		// calls below read them.
		initWebChromeClient();
		initWebViewClient();
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(mWebChromeClient);
		setWebViewClient(mWebViewClient);
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	//  PROTECTED AND PRIVATE METHODS
	//  ----------------------------------------------------------------------------------------------------------------------

	protected void initWebChromeClient()
	{
		mWebChromeClient			= new Client();
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void initWebViewClient()
	{
		mWebViewClient				= new ViewClient();
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void callJavascript(String method,Object[] params)
	{
		// params must not be null. Values are joined by plain string concatenation without
		// quoting, so callers quote strings themselves. For example, {1, 2.5f} gives "1,2.5".
		int len		= params.length;
		// An empty array falls back to the no-argument form, so the call becomes "method();" and
		// no empty join is needed.
		if (len == 0)
		{
			callJavascript(method);
			return;
		}
		// Starting from the first element keeps commas between values only, and a null element
		// turns into the text "null".
		String vars	= "" + params[0];
		for (int i = 1; i < len; ++i)
			vars	+= "," + params[i];
		_callJavascript(method, vars);
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void callJavascript(String method,int value)
	{
		// For example, method "go" with value 7 loads "javascript:go(7);".
		_callJavascript(method, "" + value);
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void callJavascript(String method,int first,int second)
	{
		// For example, 3 and 4 become "3,4", so the call reads "go(3,4);".
		_callJavascript(method, "" + first + "," + second);
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------

	protected void callJavascript(String method,float value)
	{
		// Java's string conversion is used, so 2.0f becomes "2.0", and its text for NaN and the
		// infinities matches JavaScript's names.
		_callJavascript(method, "" + value);
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void callJavascript(String method,String vars)
	{
		// vars is inserted verbatim between the parentheses.
		_callJavascript(method, vars);
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------

	protected void _callJavascript(String method,String vars)
	{
		// JavaScript is re-enabled if it was turned off, since a "javascript:" URL needs it. For
		// example, method "go" with vars "3,4" loads "javascript:go(3,4);".
		MLLog.d(TAG,"javascript:" + method + "(" + vars + ");");
		if (!getSettings().getJavaScriptEnabled())
			getSettings().setJavaScriptEnabled(true);
		loadUrl("javascript:" + method + "(" + vars + ");");
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void callJavascript(String method)
	{
		// This is the same as _callJavascript but with empty parentheses, so "reset" loads
		// "javascript:reset();".
		MLLog.d(TAG,"javascript:" + method + "();");
		if (!getSettings().getJavaScriptEnabled())
			getSettings().setJavaScriptEnabled(true);
		loadUrl("javascript:" + method + "();");
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected InputStream readResource(String path)
	{
		// Open failures are logged as errors.
		return readResource(path,false);
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected InputStream readResource(String path,boolean noerror)
	{
		InputStream data	= null;
		try
		{
			// The path is relative to the app's assets, and the caller owns the returned stream
			// and must close it.
			data	= getContext().getAssets().open(path);
		}
		catch (Exception e)
		{
			// noerror only silences the log, and the method returns null either way.
			if (!noerror)
				MLLog.e(TAG,e.toString());
		}
		// The result is null when the asset could not be opened, so callers must check it before
		// reading.
		return data;
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	public class Client extends WebChromeClient
	{
		/**
		 * Pass-through clients kept as extension points. Their constructors are protected, so
		 * instances come from the init methods or from subclasses.
		 */
		protected Client()
		{
			super();
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// This only forwards to the default handling, and an override here can react to load
			// progress from 0 to 100.
			super.onProgressChanged(view, newProgress);
		}
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	public class ViewClient extends WebViewClient
	{
		/**
		 * Nothing of WebViewClient is overridden, so page loads keep the default behaviour.
		 */
		protected ViewClient()
		{
			super();
		}
	}
}
//  ----------------------------------------------------------------------------------------------------------------------
