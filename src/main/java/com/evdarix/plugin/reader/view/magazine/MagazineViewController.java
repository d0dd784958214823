/*
 * Shows a magazine-style material as a horizontal pager of page groups, and routes touches between
 * tap, zoom/pan and paging handlers. The constructor loads the material and summary on a
 * background task, then on the UI thread creates the gesture helpers and calls buildView, either
 * at once or at the first onLayout. buildView groups the pages and lays them into the pager, then
 * leaves a runnable that onLayout runs to scroll to mPosition and call onCurrentPageChange.
 * mPosition is the zero-based page index shared by zoom, navigation, the go-to-page dialog and the
 * listener. clearView followed by buildView regroups the same page views after a rotation or a
 * jump.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdarix.api.activity.ActivityBase;
import com.evdarix.api.locale.__;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.api.view.controller.ViewController;
import com.evdarix.api.view.image.ImageManager;
import com.evdarix.api.view.progress.SpinnerView;
import com.evdarix.api.view.scroll.HorizontalScrollPager;
import com.evdarix.api.view.scroll.IScrollListener;
import com.evdarix.foundation.Product;
import com.evdarix.old.graphics.interactions.IMovable;
import com.evdarix.old.graphics.interactions.IResizable;
import com.evdarix.old.graphics.interactions.MultitouchGestureAdapter;
import com.evdarix.old.reader.summary.SummaryViewBase;
import com.evdarix.plugin.reader.IReaderAppListener;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.reader.model.boxes.Box;
import com.evdarix.plugin.reader.model.boxes.ManagerBoxFile;
import com.evdarix.plugin.reader.model.material.Material;
import com.evdarix.plugin.reader.model.material.Page;
import com.evdarix.plugin.reader.model.summary.Summary;

import java.util.ArrayList;
import java.util.Iterator;

public class MagazineViewController extends ViewController {

	private final static String TAG = "MLReader";

	private static final String MENU_ITEM_GO_TO_PAGE = __.get("Go to page");

	private Material mMaterial;
	/**
	 * Zero-based index into the material's pages, already mapped for inverted material; after a
	 * page change it holds the last page index of the shown group.
	 */
	private int mPosition = 0;
	private ImageManager mImageManager = null;

	private MagazineScrollView mScrollView = null;
	private MagazineEnrichmentManager mEnrichmentManager = null;

	private LinearLayout mReaderLayout = null;
	private LinearLayout mPagesScrollerLayout = null;

	/**
	 * One-shot task that onLayout runs and then clears; while the load task is pending it also
	 * marks that no layout has happened yet.
	 */
	private Runnable mOnLayoutRunnable = null;
	private LinearLayout mScrollViewLayout = null;
	private HorizontalScrollPager mScrollPager = null;
	private IScrollListener mScrollListener = null;
	private OnTouchListener mOnTouchListener = null;
	private GestureDetector mGestureDetector;
	private MultitouchGestureAdapter mGestureAdapter;

	/**
	 * Set between a touch-down and the end of the gesture or scroll.
	 */
	private boolean mTileManagersPaused;

	/**
	 * Rebuilt by every buildView and emptied by clearView; the list order is the pager's page
	 * order.
	 */
	private ArrayList<PageGroupView> mPageGroupViews = new ArrayList<PageGroupView>();
	/**
	 * Ordered by page index, because groups are first built in index order; kept through clearView
	 * so buildView can regroup the same views by index.
	 */
	private ArrayList<PageView> mPageViews = new ArrayList<PageView>();
	private Handler mHandler = new Handler();

	/**
	 * True once a touch has more than one pointer, and reset by the next single-finger down; it
	 * sends touches to the multitouch adapter instead of the pager.
	 */
	private boolean mMovingPageGroup = false;
	private boolean mLastTranslateFailed = false;
	private ArticleNavigatorView mArticleNavigatorView;
	private Summary mSummary = null;

	/**
	 * Only non-null while the go-to-page dialog is shown, so progress callbacks after dismissal
	 * update nothing.
	 */
	private TextView mGoToPageSliderItemLabel;
	/**
	 * Last slider value as a fraction from 0 to 1.
	 */
	private float mGoToPageSliderPosition;
	private boolean mViewDidBuild = false;

	private Product mProduct = null;
	private IReaderAppListener mListener;

	private SummaryViewBase mWebSummary = null;
	private ManagerBoxFile mManagerBox;
	
	/**
	 * Field initializers run after super(context), so getContext() is already available here.
	 */
	private SpinnerView mSpinnerView = new SpinnerView(getContext(), -1);

	public MagazineViewController(Context context, final Product product) {

		this(context, product, 0, 1.0f, null);
	}

	/**
	 * position is a 1-based page number in the order a reader counts pages; values below 1 are
	 * treated as 1.
	 */
	public MagazineViewController(Context context, final Product product, final int position, final float scale, IReaderAppListener listener) {
		super(context);

		mEnrichmentManager = new MagazineEnrichmentManager((ReaderApp) getContext());
		this.mListener = listener;
		this.mProduct = product;

		final int pos = position < 1 ? 1 : position;

		// A no-op listener stands in when none is given, so later calls to mListener need no null
		// check.
		if (mListener == null) {
			mListener = new IReaderAppListener() {

				@Override
				public void onFinish() {

				}

				@Override
				public void onChangeZoom(float zoom) {

				}

				@Override
				public void onChangePosition(int position) {

				}
			};
		}


		AsyncTask<Object, Object, Object> loadTask = new AsyncTask<Object, Object, Object>()
		{

			@Override
			protected Object doInBackground(Object... params) {
				
				mMaterial = new Material(product);
				// Converts the 1-based number to a zero-based index, counting from the end when
				// the material is inverted; with 10 inverted pages, pos 3 gives 10 - 1 - 2 = 7.
				mPosition = mMaterial.isInverted() ? mMaterial.getPages().length - 1 - (pos - 1) : pos - 1;

				if (Summary.isProductWithSummary(product)) {

					mSummary = new Summary(product);

				} else {

					MLLog.w(TAG, "this release doesn't have summary");

				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);

				// A WebView can only be built on a thread with a Looper, so the web summary is
				// built here, on the UI thread that shows it.
				if(Summary.isProductWithWebSummary(product) && ((ReaderApp)getContext()).isEnrichmentActive())
				{
					mWebSummary = new SummaryViewBase(getContext(), product);
				}

				mGestureDetector = new GestureDetector(new MagazineGestureListener());

				mGestureAdapter = new MultitouchGestureAdapter(getContext());
				mGestureAdapter.setResizable(new IResizable() {

					@Override
					public void zoomIn(float zoom) {
						zoomIn(zoom, getWidthFromOrientation() / 2, getHeightFromOrientation() / 2);
					}

					@Override
					public void zoomIn(float zoom, float px, float py) {
						// Zoom factors multiply the current zoom and never go below 1.0, so
						// zooming out past the unscaled page stops at 1.0.
						float newZoom = getZoom() * zoom;
						setZoom(newZoom < 1.0f ? 1.0f : newZoom, px, py);
					}

					@Override
					public void zoomOut(float zoom) {
						// Zooming out by a factor is zooming in by its reciprocal; zoomOut(2)
						// becomes zoomIn(0.5).
						zoomIn(1.0f / zoom);
					}

					@Override
					public void zoomOut(float zoom, float px, float py) {
						zoomIn(1.0f / zoom, px, py);
					}

				});

				mGestureAdapter.setMovable(new IMovable() {

					@Override
					public void translateX(float tx) {
						translate(tx, 0.0f);
					}

					@Override
					public void translateY(float ty) {
						translate(0.0f, ty);
					}

					@Override
					public void translate(float tx, float ty) {
						float x = getTranslateX();
						float y = getTranslateY();

						// Moves are relative, added to the current group's translation.
						setTranslate(x + tx, y + ty);
					}

				});

				// The spinner is nulled so onLayout stops positioning it.
				removeView(mSpinnerView);
				mSpinnerView = null;
				
				// The non-null marker set below means the first layout has not happened yet, so
				// building waits for onLayout; otherwise the view is built right away.
				if (mOnLayoutRunnable != null) {


					mOnLayoutRunnable = new Runnable() {

						@Override
						public void run() {

							buildView();
							loadManager();
							loadSummary(mWebSummary);
						}

					};

				} else {

					buildView();
					loadManager();
					loadSummary(mWebSummary);
				}

			}

		};

		// Marker only: onLayout clears it on the first layout, which tells onPostExecute whether
		// to build at once.
		mOnLayoutRunnable = new Runnable() {

			@Override
			public void run() {
				
				

			}

		};
		
		setBackgroundColor(android.graphics.Color.BLACK);
		addView(mSpinnerView);
		mSpinnerView.bringToFront();
		// Must run after the marker above is set, because onPostExecute reads it.
		loadTask.execute();
	}

	protected void loadManager()
	{
		mManagerBox = new ManagerBoxFile(((ReaderApp) getContext()).getProduct(), getPages(), ((ReaderApp)getContext()).isEnrichmentActive());
	}

	public ManagerBoxFile getManagerBoxFile()
	{
		return mManagerBox;
	}

	protected Summary getSummary() {

		return mSummary;
	}

	protected Material getMaterial() {

		return mMaterial;
	}

	protected int getPosition() {

		return mPosition;
	}

	/**
	 * The zoom, pan and tile calls below all act on the group that holds mPosition.
	 */
	protected synchronized void setZoom(float zoom, float px, float py) {

		getClosestPageGroupView().setZoom(zoom, px, py);
	}

	protected synchronized void toggleZoom(float px, float py) {

		getClosestPageGroupView().toggleZoom(px, py);
	}

	protected float getZoom() {

		return getClosestPageGroupView().getZoom();
	}

	protected synchronized boolean setTranslate(float tx, float ty) {

		return getClosestPageGroupView().setTranslate(tx, ty);
	}

	protected float getTranslateX() {

		return getClosestPageGroupView().getTranslateX();
	}

	protected float getTranslateY() {

		return getClosestPageGroupView().getTranslateY();
	}

	/**
	 * Returns the first group whose page index range contains mPosition, or null when none does,
	 * such as before buildView has filled the list.
	 */
	protected PageGroupView getClosestPageGroupView() {

		PageGroupView result = null;
		Iterator<PageGroupView> iterator = mPageGroupViews.iterator();
		while (iterator.hasNext() && result == null) {

			PageGroupView pgv = iterator.next();

			if (mPosition >= pgv.getFirstPage().getIndex() && mPosition <= pgv.getLastPage().getIndex()) {

				result = pgv;
			}
		}

		return result;
	}

	/**
	 * Picks the group's first page view when its translation is zero or negative, and its last
	 * page view otherwise.
	 */
	protected PageView getClosestPageView() {

		PageView result = null;
		PageGroupView pgv = getClosestPageGroupView();
		float x = pgv.getTranslateX();

		MLLog.e(TAG, "X = " + x);

		if (x <= 0.0f) {

			result = pgv.getFirstPageView();

		} else {

			result = pgv.getLastPageView();
		}

		return result;
	}

	/**
	 * Paging is allowed with a single pointer at zoom 1.0, or with a single pointer after a failed
	 * translate.
	 */
	protected boolean getScrollEnabled() {

		return (!mMovingPageGroup && getZoom() == 1.0f) || (mLastTranslateFailed && !mMovingPageGroup);
	}

	/**
	 * Without a built pager nothing is scrolling.
	 */
	protected boolean isScrolling() {

		if (mScrollView != null && mScrollPager != null) {

			return mScrollPager.isScrolling();
		}

		return false;
	}

	protected Page[] getPages() {

		return mMaterial.getPages();
	}

	/**
	 * Safe to call again after clearView: each helper view is created only when null, and
	 * clearView nulls the layout, pager and listener so they are made fresh and the groups are
	 * re-added.
	 */
	protected synchronized void buildView() {

		if (mOnTouchListener == null) {

			mOnTouchListener = new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The tap detector sees every event, so taps, double taps and long presses
					// work at any zoom.
					mGestureDetector.onTouchEvent(event);

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// Tile loading is paused for the whole gesture; on release it resumes here
						// unless the pager is still scrolling, in which case onScrollFinished
						// resumes it.
						pauseTileManagers();

					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						if (!isScrolling()) {

							resumeTileManagers();

							updateTileSets();
						}
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {

						mMovingPageGroup = false;

					} else if (event.getPointerCount() > 1) {

						mMovingPageGroup = true;
					}

					boolean result = false;

					// The multitouch adapter gets the event only when zoomed in or when several
					// fingers are down.
					if ((getZoom() > 1.0f || mMovingPageGroup) && mGestureAdapter.onTouch(v, event)) {

						result = true;
					}

					// The pager always gets ACTION_UP, even when paging is off, so a pager drag
					// that was started can end.
					if ( (getScrollEnabled() || event.getAction() == MotionEvent.ACTION_UP ) && mScrollPager != null && mScrollPager.onTouch(v, event)) {

						result = true;
					}
					return result;
				}

			};
		}

		if (mReaderLayout == null) {

			mReaderLayout = new LinearLayout(getContext());
			mReaderLayout.setOrientation(LinearLayout.VERTICAL);
			mReaderLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			addView(mReaderLayout);
		}

		if (mPagesScrollerLayout == null) {

			mPagesScrollerLayout = new LinearLayout(getContext());
			mPagesScrollerLayout.setOrientation(LinearLayout.VERTICAL);
			mPagesScrollerLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mReaderLayout.addView(mPagesScrollerLayout);
		}

		if (mImageManager == null) {

			mImageManager = new ImageManager();
			mImageManager.setInverted(mMaterial.isInverted());
		}

		// Sets how many images the manager keeps loadable: 3 in portrait and 5 in landscape from
		// Honeycomb on, 2 and 5 on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			if (getWidthFromOrientation() < getHeightFromOrientation()) {

				mImageManager.setNumLoadable(3);

			} else {

				mImageManager.setNumLoadable(5);
			}

		} else {

			if (getWidthFromOrientation() < getHeightFromOrientation()) {

				mImageManager.setNumLoadable(2);

			} else {

				mImageManager.setNumLoadable(5);
			}
		}

		if (mScrollView == null) {

			mScrollView = new MagazineScrollView(this);
			mScrollView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mScrollView.setFadingEdgeLength(0);

			mPagesScrollerLayout.addView(mScrollView);
		}

		if (mScrollViewLayout == null) {

			mScrollViewLayout = new LinearLayout(getContext());
			mScrollViewLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mScrollViewLayout.setOrientation(LinearLayout.HORIZONTAL);

			mScrollView.addView(mScrollViewLayout);
		}

		if (mScrollListener == null) {

			mScrollListener = new IScrollListener() {

				@Override
				public void onScrollStarted() {

				}

				@Override
				public void onScrollFinished() {

					resumeTileManagers();
				}

				@Override
				public void onCurrentPageChange(int page) {

					MagazineViewController.this.onCurrentPageChange(page);
				}

			};
		}

		if (mScrollPager == null) {

			mScrollPager = new HorizontalScrollPager(mScrollView, mScrollViewLayout, true);
			mScrollPager.setListener(mScrollListener);
			mScrollView.setOnTouchListener(mOnTouchListener);
		}

		if (mArticleNavigatorView == null) {

			mArticleNavigatorView = new ArticleNavigatorView(this);
			mArticleNavigatorView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		Page[] pages = mMaterial.getPages();
		int w = getWidthFromOrientation();
		int h = getHeightFromOrientation();

		MLLog.d(TAG, "w=" + w + " h=" + h);

		PageGroupView pgv;

		// Groups are only built when the list is empty; on a rebuild the existing page views are
		// reused by index instead of making new ones from the pages.
		if (mPageGroupViews.size() == 0) {

			boolean noViews = mPageViews.size() == 0;
			int i, len = pages.length;

			if (len > 0) {

				if (noViews) {

					// The first page is always shown alone, whatever the orientation.
					pgv = makePageGroupView(pages, 0);
					mPageViews.addAll(pgv.getPageViews());

				} else {

					pgv = makePageGroupView(mPageViews, 0);
				}

				pgv.setBoxSize(w, h);
				mPageGroupViews.add(pgv);
			}

			// Landscape pairs pages (1,2), (3,4)...; with 10 pages the loop makes four pairs, up
			// to (7,8), and page 9 is handled below. Portrait gives every middle page its own
			// group.
			if (w > h) {

				for (i = 1; i < len - 1; i += 2) {

					if (noViews) {

						pgv = makePageGroupView(pages, i, i + 1);
						mPageViews.addAll(pgv.getPageViews());

					} else {

						pgv = makePageGroupView(mPageViews, i, i + 1);
					}

					pgv.setBoxSize(w, h);
					mPageGroupViews.add(pgv);
				}

			} else {

				for (i = 1; i < len - 1; i++) {

					if (noViews) {

						pgv = makePageGroupView(pages, i);
						mPageViews.addAll(pgv.getPageViews());

					} else {

						pgv = makePageGroupView(mPageViews, i);
					}

					pgv.setBoxSize(w, h);
					mPageGroupViews.add(pgv);
				}
			}

			// The last page gets its own group in portrait whenever there is more than one page,
			// and in landscape when len - 1 is odd, as with 10 pages. With no pages, (len - 1) % 2
			// is -1 in Java, so no group is made.
			if (w > h ? (len - 1) % 2 == 1 : len > 1) {

				if (noViews) {

					pgv = makePageGroupView(pages, len - 1);
					mPageViews.addAll(pgv.getPageViews());

				} else {

					pgv = makePageGroupView(mPageViews, len - 1);
				}

				pgv.setBoxSize(w, h);
				mPageGroupViews.add(pgv);
			}
		}

		for (PageGroupView pageGroupView : mPageGroupViews) {

			mScrollViewLayout.addView(pageGroupView);
		}

		// Scrolling to the group holding mPosition waits for the next layout, after the new groups
		// have been laid out; requestLayout and forceLayout below bring that layout on.
		mOnLayoutRunnable = new Runnable() {

			@Override
			public void run() {

				int scrollingPage = getScrollingPageFromPageIndex(mPosition);

				mScrollPager.setCurrentPage(scrollingPage, getWidthFromOrientation());

				onCurrentPageChange(scrollingPage);
			}

		};

		requestLayout();
		forceLayout();

		mViewDidBuild = true;
	}

	protected void updateTileSets() {

		// Refreshes tiles only for the group holding mPosition.
		getClosestPageGroupView().updateTileSets();
	}

	protected void loadArticleFromBox(Box box) {

		// Only opens the navigator when it exists and is not already shown, so a second box tap
		// while it is open does nothing.
		if (mArticleNavigatorView != null && mArticleNavigatorView.getParent() == null) {

			addView(mArticleNavigatorView);
			mArticleNavigatorView.bringToFront();
			mArticleNavigatorView.load(box);
			requestLayout();
		}
	}

	@Override
	public boolean onBackPressed() {

		// Back first shows the web summary again when it is hidden, then closes an open article
		// navigator and drops the group's boxes; only when neither applies is the event offered to
		// other handlers and then to the default.
		if (mWebSummary != null && mWebSummary.getParent() == null) {
			
			loadSummary(mWebSummary);
		}
		else if (mArticleNavigatorView != null && mArticleNavigatorView.getParent() != null) {

			mArticleNavigatorView.clearView();
			removeView(mArticleNavigatorView);
			getClosestPageGroupView().disposeBoxes();

		} else {

			for (Object result : ((ActivityBase) getContext()).emit("back_pressed")) {

				// Any handler returning true consumes the back press.
				if ((Boolean) result) {

					return true;
				}
			}

			return super.onBackPressed();
		}

		return true;
	}

	protected boolean tileManagersShouldBePaused() {

		return mTileManagersPaused;
	}

	/**
	 * The flag is set before pausing, and every TileManager among all image managers is paused,
	 * not only the ones for this view.
	 */
	protected void pauseTileManagers() {

		mTileManagersPaused = true;

		for (ImageManager manager : ImageManager.getManagers()) {

			if (manager instanceof TileManager) {

				manager.pause();
			}
		}
	}

	protected void resumeTileManagers() {

		mTileManagersPaused = false;

		for (ImageManager manager : ImageManager.getManagers()) {

			if (manager instanceof TileManager) {

				manager.resume();
			}
		}
	}

	/**
	 * Returns the pager index of the group holding a page index, or 0 when no group holds it.
	 */
	protected int getScrollingPageFromPageIndex(int index) {

		int result = 0;
		int i = 0;

		for (PageGroupView pgv : mPageGroupViews) {

			if (index >= pgv.getFirstPage().getIndex() && index <= pgv.getLastPage().getIndex()) {

				result = i;
				break;
			}
			i++;
		}

		return result;
	}

	protected ImageManager getImageManager() {

		return mImageManager;
	}

	/**
	 * Builds a group from page models by index; the overload below reuses existing page views at
	 * the same indexes.
	 */
	protected PageGroupView makePageGroupView(Page[] pages, int... indexes) {

		PageGroupView result = new PageGroupView(this);

		for (int i : indexes) {

			result.addPage(pages[i]);
		}

		return result;
	}

	protected PageGroupView makePageGroupView(ArrayList<PageView> pageViews, int... indexes) {

		PageGroupView result = new PageGroupView(this);

		for (int i : indexes) {

			result.addPageView(pageViews.get(i));
		}

		return result;
	}

	protected void onCurrentPageChange(int scrollingPage) {

		MLLog.d(TAG, "page=" + scrollingPage);

		// The group's last page becomes the position, so in landscape turning to pair (3,4) sets
		// mPosition to 4.
		int position = mPageGroupViews.get(scrollingPage).getLastPage().getIndex();

		mImageManager.setCurrent(position);

		mPosition = position;

		for (PageView pageView : mPageViews) {

			pageView.updateFromPosition(mPosition);
		}

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

		activityManager.getMemoryInfo(memoryInfo);

		// 1048576 bytes is one megabyte.
		long availableMegs = memoryInfo.availMem / 1048576L;

		MLLog.i(TAG, "available memory = " + availableMegs + "Mo");

		requestLayout();
		forceLayout();

		// Reports a 1-based number in reading order; for 10 inverted pages, index 7 becomes 10 - 7
		// = 3, undoing the mapping in the load task.
		if (mMaterial.isInverted()) {
			mListener.onChangePosition(mMaterial.getPages().length - mPosition);
		} else {
			mListener.onChangePosition(mPosition + 1);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.add(MENU_ITEM_GO_TO_PAGE);

		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				showGoToPageSlider();

				return true;
			}

		});

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The options menu is hidden while the article navigator is shown.
		return mArticleNavigatorView == null || mArticleNavigatorView.getParent() == null;
	}

	protected Dialog buildDialog() {

		Dialog result = new Dialog(getContext());

		result.setCancelable(true);

		return result;
	}

	protected LinearLayout buildDialogContainer(Dialog dialog) {

		LinearLayout result = new LinearLayout(getContext());

		result.setOrientation(LinearLayout.VERTICAL);
		result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		result.setMinimumWidth(400);

		// The container is added to the dialog here, so callers only fill it.
		dialog.addContentView(result, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		return result;
	}

	protected void showGoToPageSlider() {

		final Dialog dialog = buildDialog();
		LinearLayout container = buildDialogContainer(dialog);
		dialog.setTitle(__.get("Go to page"));

		TextView itemLabel = new TextView(getContext());
		itemLabel.setPadding(25, 0, 25, 25);
		itemLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		itemLabel.setText("");
		itemLabel.setMaxWidth(300);
		itemLabel.setMaxLines(1);
		itemLabel.setTextColor(Color.WHITE);

		SeekBar slider = new SeekBar(getContext());
		slider.setPadding(25, 0, 25, 25);
		// SeekBar progress runs from 0 to 100 by default, so it is turned into a fraction before
		// use.
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Navigates before dismissing, because dismissal clears the label that the
				// progress callbacks update.
				MagazineViewController.this.onStopGoToPageSliderTrackingTouch(seekBar);
				dialog.dismiss();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				MagazineViewController.this.onStartGoToPageSliderTrackingTouch(seekBar);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				float fraction = progress / 100.0f;

				MagazineViewController.this.onGoToPageSliderProgressChanged(seekBar, fraction, fromUser);
			}

		});

		Button button = new Button(getContext());
		button.setPadding(25, 0, 25, 25);
		button.setGravity(Gravity.CENTER_HORIZONTAL);
		button.setText("Annuler");
		button.setTextSize(19);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
			}

		});

		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		container.addView(itemLabel);
		container.addView(slider);
		container.addView(button);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				onHideGoToPageSlider();
			}

		});

		onShowGoToPageSlider(dialog, slider, itemLabel);

		dialog.show();
	}

	protected void onShowGoToPageSlider(Dialog dialog, SeekBar slider, TextView itemLabel) {

		// The slider starts at the current index divided by the number of page views; with 10
		// pages and index 4, that is 0.4, shown as "Page 5".
		float progress = getProgressFromPosition(mPosition);

		MLLog.d(TAG, "progress = " + progress);

		if (progress >= 0) {

			setGoToPageSliderProgress(slider, progress);

			String text = "Page " + (getPositionFromProgress(progress) + 1);

			itemLabel.setText(text);

		} else {

			itemLabel.setText("");
		}

		mGoToPageSliderItemLabel = itemLabel;
	}

	/**
	 * Turns a fraction into an index by flooring; with 10 pages, 0.55 gives index 5. A fraction of
	 * 1.0 would give 10, one past the end, so it is lowered to the last index, 9.
	 */
	protected int getPositionFromProgress(float progress) {

		int children = mPageViews.size();
		int result = (int) Math.floor(children * progress);

		if (result == children) {

			result--;
		}

		return result;
	}

	protected float getProgressFromPosition(int position) {

		int children = mPageViews.size();
		float result = 1.0f * position / children;

		return result;
	}

	protected void onHideGoToPageSlider() {

		mGoToPageSliderItemLabel = null;
	}

	protected void onGoToPageSliderProgressChanged(SeekBar slider, float progress, boolean fromUser) {

		mGoToPageSliderPosition = progress;

		if (mGoToPageSliderItemLabel != null) {

			String text = "Page " + (getPositionFromProgress(progress) + 1);

			mGoToPageSliderItemLabel.setText(text);
		}
	}

	protected void onStopGoToPageSliderTrackingTouch(SeekBar slider) {

		int position = getPositionFromProgress(mGoToPageSliderPosition);

		goToPage(position);
	}

	protected void onStartGoToPageSliderTrackingTouch(SeekBar slider) {

	}

	/**
	 * Turns the fraction back to the slider's 0 to 100 scale, rounded.
	 */
	protected void setGoToPageSliderProgress(SeekBar slider, float progress) {

		slider.setProgress(Math.round(progress * 100));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		if (mOnLayoutRunnable != null) {

			// The field is cleared before running, because the runnable may call buildView, which
			// sets a new runnable for the next layout; clearing afterwards would lose it.
			Runnable runnable = mOnLayoutRunnable;

			mOnLayoutRunnable = null;

			runnable.run();
		}

		if (mSpinnerView != null) {

			mSpinnerView.bringToFront();
			// Keeps the loading spinner as a 40 by 40 square centred in this view.
			mSpinnerView.layout((r - l) / 2 - 20, (b - t) / 2 - 20, (r - l) / 2 + 20, (b - t) / 2 + 20);
			mSpinnerView.setBoxSize(40, 40);
		}
	}
	
	protected synchronized void clearView() {

		// Errors while detaching the pager content are ignored, so the rest of the teardown still
		// runs.
		if (mScrollView != null && mScrollViewLayout != null) {

			try {

				mScrollView.removeView(mScrollViewLayout);

			} catch (Throwable t) {

			}
		}

		if (mScrollViewLayout != null) {

			mScrollViewLayout.removeAllViews();
		}
		mScrollViewLayout = null;

		if (mScrollView != null) {

			mScrollView.setOnTouchListener(null);
		}

		if (mScrollPager != null) {

			mScrollPager.setListener(null);
			mScrollPager.stop();
		}
		mScrollPager = null;
		mScrollListener = null;

		if (mPageGroupViews != null) {

			for (PageGroupView pageGroupView : mPageGroupViews) {

				if (pageGroupView.getParent() != null) {

					ViewGroup parent = (ViewGroup) pageGroupView.getParent();

					parent.removeView(pageGroupView);
				}

				// Each group lets go of its page views, so buildView can put the same views into
				// new groups.
				pageGroupView.removePageViews();
			}

			mPageGroupViews.clear();
		}

		// Page views stay in mPageViews for reuse; only their tile sets are cleared.
		for (PageView pageView : mPageViews) {

			pageView.clearTileSet();
		}

	}

	@Override
	protected void onOrientationChanged(int orientation) {

		super.onOrientationChanged(orientation);

		// Rotation before the first build is ignored, because buildView will use the new size
		// anyway.
		if (mViewDidBuild) {

			// Posting lets the current callback finish before the rebuild, which regroups pages
			// for the new width and height and goes back to the same page.
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					clearView();
					buildView();

					onCurrentPageChange(getScrollingPageFromPageIndex(mPosition));
				}

			});
		}
	}

	/**
	 * Takes a zero-based page index and sets mPosition at once, so the posted rebuild scrolls to
	 * the group holding it.
	 */
	public void goToPage(final int position) {

		mPosition = position;

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				clearView();
				buildView();

				onCurrentPageChange(getScrollingPageFromPageIndex(mPosition));
			}

		});

	}

	@Override
	public void onDestroy() {

		((ReaderApp) getContext()).getOwner().emit("removeContents");

		// Page views are cleared first, then clearView detaches them, and then the box files,
		// image manager and gesture adapter are released.
		for (PageView pageView : mPageViews) {

			pageView.clear();
		}

		clearView();

		if(mManagerBox != null)
		{
			mManagerBox.destroy();
		}
		
		if (mImageManager != null) {

			mImageManager.clear();
			mImageManager = null;
		}

		if (mGestureAdapter != null) {

			mGestureAdapter.stop();
		}

		super.onDestroy();
	}

	protected class MagazineGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			super.onSingleTapConfirmed(e);

			// Single taps and long presses go to the group holding mPosition, using the first
			// pointer's coordinates.
			return getClosestPageGroupView().onSingleTapConfirmed(e.getX(0), e.getY(0));
		}


		@Override
		public boolean onDoubleTap(MotionEvent e) {

			// A double tap always toggles the zoom and is always consumed.
			toggleZoom(e.getX(0), e.getY(0));

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			super.onLongPress(e);

			getClosestPageGroupView().onLongPress(e.getX(0), e.getY(0));
		}
		
	}

	/**
	 * True when the first page view is shown wider than the page's width as reported by
	 * getLdWidth; false when there are no page views.
	 */
	public boolean shouldLoadTilesWithoutZoom() {
		
		if(mPageViews != null && mPageViews.size() != 0)
		{
			return mPageViews.get(0).getDisplayedLdPageWidthWithoutPadding() > mPageViews.get(0).getPage().getLdWidth(getContext());
		}
		else
		{
			return false;
		}
	}

	public void openEnrichmentFromWebSummary(String url)
	{
		// The catalog link closes the activity and leaves the summary in place; every other link
		// removes the summary after it is handled.
		if(url.equals("evdarix://catalog"))
		{
			goBack();
		}
		else
		{
			if(url.contains("evdarix://reader/leafmode"))
			{
				// The text after the leafmode prefix must be an integer, or Integer.valueOf throws
				// NumberFormatException.
				int page = Integer.valueOf(url.replace("evdarix://reader/leafmode/", ""));
				goToPage(page);
			}
			else
			{
				mEnrichmentManager.openEnrichmentFromWebSummary(url, this);
			}

			removeSummaryWebview();
		}

	}
	
	public void openEnrichment(BoxView box)
	{
		mEnrichmentManager.openEnrichmentFromBox(box.getBox().getType(), box.getBox().getHref(), box.getBox().getApiVideo(), this);
	}
	
	public void goBack()
	{
		((Activity)getContext()).finish();
	}

	public void removeSummaryWebview()
	{
		if(mWebSummary != null)
		{
			removeView(mWebSummary);
		}
	}

	public void loadSummary(SummaryViewBase summary)
	{
		if(summary != null)
		{
			summary.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					if(url.contains("evdarix://"))
					{
						openEnrichmentFromWebSummary(url);
						result = true;
					}
					return result;
				}

			});
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			summary.setLayoutParams(layoutParams);
			summary.load();
			// Added last, so it sits above the pager at full size; onBackPressed adds it again
			// after it has been removed.
			addView(summary);
		}
	}
}
