/*
 * Card showing an issue's HTML summary under its title's logo. The constructor stacks a logo
 * strip, a centred spinner and a hidden web view, then loads the summary URL for the issue mid.
 * When a page finishes, the spinner is removed and the web view is revealed 300 ms later. Load
 * errors and a 404 page title both redirect to the plugin's empty summary page. onMeasure sizes
 * the children as fractions of the available height on every pass.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.Map;

public class IssueSummaryView extends FrameLayout
{
	private StandPlugin mOwner;

	private Map<String, Object> mData;

	private ImageViewBase mLogoImageView;

	private SpinnerView mIndicatorView;

	private WebView mWebView;
	
	private FrameLayout mWebViewContainer;
	
	private LinearLayout mWebViewLinearLayout;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Set once the empty page has replaced a 404, so that page finishing does not trigger another
	 * reload.
	 */
	private Boolean mEmptyPageLoaded = false;

	public IssueSummaryView(StandPlugin owner, Map<String, Object> data)
	{
		super(owner.getContext());
		mOwner = owner;
		mData = data;
		// The title map for this issue's mid supplies the logo path.
		Map<String, Object> title = getOwner().getModelManager().getTitleFromIssueMid((String) mData.get("mid"));

		mLogoImageView = new ImageViewBase(getOwner(), getOwner().getModelManager().getTitleLogoPath(title), ImageView.ScaleType.FIT_CENTER)
		{
			@Override
			public void setImageBitmap(Bitmap bitmap)
			{
				super.setImageBitmap(bitmap);
			}

		};
		addView(mLogoImageView);

		mIndicatorView = new SpinnerView(getContext(), Color.BLACK);
		mIndicatorView.setBoxSize(32, 32);
		addView(mIndicatorView, new FrameLayout.LayoutParams(32, 32, Gravity.CENTER));

		mWebView = new WebView(getContext())
		{
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				return super.onTouchEvent(event);
			}
		};
		mWebView.setDrawingCacheEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setFocusable(false);
		mWebView.setVisibility(View.INVISIBLE);
		// The software layer type is applied where the platform has it. On older platforms the
		// NoSuchMethodError is swallowed and the view keeps its default layer.
		try
		{
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (NoSuchMethodError e)
		{
		}
		mWebViewContainer = new FrameLayout(getContext());
		mWebViewLinearLayout = new LinearLayout(getContext());
		mWebViewLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mWebViewLinearLayout.addView(mWebView);
		mWebViewContainer.addView(mWebViewLinearLayout);
		addView(mWebViewContainer);
		mLogoImageView.bringToFront();
		mWebView.bringToFront();
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// onPageFinished can fire again for the fallback page, so the spinner is detached
				// and dropped only the first time.
				if (mIndicatorView != null)
				{
					IssueSummaryView.this.removeView(mIndicatorView);
					mIndicatorView.clear();
					mIndicatorView = null;
				}
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mWebView.setVisibility(View.VISIBLE);
					}
				}, 300);
				// Fall back to the empty summary page once if the server answered with a 404 page
				if (view != null && view.getTitle() != null)
				{
					if (view.getTitle().contains("Erreur 404"))
					{
						if(!mEmptyPageLoaded)
						{
							// Rewrites the asset: prefix into an android_asset file URL the web
							// view can open.
							view.loadUrl(getOwner().getEmptySummaryPage().replace("asset:", "file:///android_asset/"));
							mEmptyPageLoaded = true;
						}
					}
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Enables JavaScript before loading the fallback page. This path neither checks
				// nor sets mEmptyPageLoaded.
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.loadUrl(getOwner().getEmptySummaryPage().replace("asset:", "file:///android_asset/"));
			}
		});
		// Keeps the spinner above the logo and the web container added earlier.
		mIndicatorView.bringToFront();
		setBackgroundColor(Color.WHITE);
		mEmptyPageLoaded = false;
		load();
	}

	public WebView getWebView()
	{
		return mWebView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// For example, with height 1000, width 800 and no padding, the logo is 100 tall, the
		// container 980, and the inner layout 760 by 860, anchored at the bottom.
		mLogoImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round((height - getPaddingTop() - getPaddingBottom()) * .1f), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		mWebViewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height - getPaddingTop() - getPaddingBottom() - 20, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		mWebViewLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width - getPaddingLeft() - getPaddingRight() - 40, Math.round((height - getPaddingTop() - getPaddingBottom()) * .9f) - 40, Gravity.CENTER | Gravity.BOTTOM));
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void load()
	{
		mWebView.loadUrl(getOwner().getModelManager().getHtmlSummaryUrl((String) mData.get("mid")));
	}

	/**
	 * Blanks the page and drops history and cache. Calling load() afterwards fetches the summary
	 * again.
	 */
	public void clear()
	{
		mWebView.loadUrl("about:blank");
		mWebView.clearView();
		mWebView.clearHistory();
		mWebView.clearCache(true);
		mLogoImageView.clear();
	}

	public StandPlugin getOwner()
	{
		return mOwner;
	}
}
