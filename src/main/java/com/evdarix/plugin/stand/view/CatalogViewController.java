/*
 * Builds and drives the catalog screen, which shows issues either as a grid (GRID_MODE) or as a
 * swipeable gallery centred on one issue (FOCUS_MODE), plus an optional strip of a title's
 * previous issues laid over the bottom of the screen. The constructor links plugin event names to
 * the handler methods below and installs a container whose measure pass sizes the bottom spacers.
 * buildView always clears the current views first, then creates the grid or gallery for mMode,
 * restores mPosition and asks the owner to rebuild the top and bottom bars; the view-list methods
 * name the bar views and onRequestView builds and caches them in mSavedViews. Status, progress and
 * price events are pushed into the issue views cached by the adapters. A mode switch goes through
 * savePosition before buildView so the position carries over.
 */
package com.evdarix.plugin.stand.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.api.view.animation.BaseAnimationListener;
import com.evdarix.api.view.widget.GalleryViewBase;
import com.evdarix.api.view.widget.GridViewBase;
import com.evdarix.api.view.widget.HorizontalScrollableView;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.api.view.widget.Spacer;
import com.evdarix.api.view.widget.TextViewWithShadow;
import com.evdarix.plugin.application.ViewController;
import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.ViewInfo;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.stand.model.ModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CatalogViewController extends ViewController {
	
	/**
	 * Negative sentinel values for mMode; savePosition falls back to position 0 for any value
	 * other than these two.
	 */
	public static final int GRID_MODE = -1;
	public static final int FOCUS_MODE = -2;
	
	/**
	 * Current display mode; every shown change of it is followed by buildView, so the grid or
	 * gallery on screen matches it.
	 */
	private int mMode = GRID_MODE;
	/**
	 * Mid of the title whose previous-issues strip is open, or null when none is. buildView
	 * reopens the strip without animation while this is non-null, so callers that close the strip
	 * for good set it to null before hiding.
	 */
	private String mShowingPreviousNumbersOfTitle = null;
	/**
	 * Position restored by buildView: first visible cell in grid mode, selected item in focus
	 * mode. A grid click stores the tapped index here so the gallery opens on that issue; 0 skips
	 * the setSelection call.
	 */
	private int mPosition = 0;
	/**
	 * Views built by onRequestView, keyed by request name. Once stored, a name always yields the
	 * same instance, which is why updateRequestIssueText and updateIssueDate can update bar views
	 * in place.
	 */
	private HashMap<String,View> mSavedViews = new HashMap<String,View>();
	/**
	 * Whether gallery covers show their summary side; passed to each new IssueView, reset to false
	 * on every grid build and toggled by toggleSummary.
	 */
	private boolean mIssuesFlipped = false;
	/**
	 * Transparent view placed behind the previous-issues strip; while it is non-null the grid and
	 * gallery touch listeners swallow touches, and touching it closes the strip.
	 */
	private View mOverlayView = null;
	/**
	 * Set while the strip's slide-out animation runs so a second hide request does nothing until
	 * finishHide has run.
	 */
	private boolean mPreviousIssuesViewHiding = false;
	/**
	 * Handler bound to the looper of the thread that builds the controller; used for the delayed
	 * resets of mCanFlipCovers and mMovingFocus.
	 */
	private Handler mHandler = new Handler();
	/**
	 * False for 700 ms after a summary toggle; meanwhile toggleSummary ignores calls and the
	 * gallery consumes touches without scrolling.
	 */
	private boolean mCanFlipCovers = true;
	/**
	 * Number of gallery touch events in the last 500 ms: each event increments it and posts a
	 * decrement, so toggleSummary only acts when no touch happened in that window.
	 */
	private int mMovingFocus = 0;
	
	private LinearLayout mLayout;
	private FrameLayout mIssuesView;
	
	private GridViewBase mGridView;
	private ViewsAdapter mGridViewAdapter;
	private GalleryViewBase mFocusView;
	private ViewsAdapter mFocusViewAdapter;
	/**
	 * Mid of the title shown by a bi-title catalog; buildView defaults it to the first title and
	 * the bi-title adapters filter issues by it.
	 */
	private String titleSelected;
	private RelativeLayout mTitleToolBar;
	
	private HorizontalScrollableView mPreviousIssuesView;
	private PreviousIssuesAdapter mPreviousIssuesViewAdapter;
	
	// display properties
	private int mOrientation;
	
	// view controller
	private CatalogViewController mViewController = this;
	
	/**
	 * Each pair links an event name to the handler method of the given name below, so the strings
	 * must stay in step with the method names.
	 */
	public CatalogViewController(final StandPlugin plugin) {
		super(plugin);
		
		// listening
		listen(plugin);
		
		// bindings
		bind("show_controller").to("onShowController");
		bind("hide_controller").to("onHideController");
		
		bind("request_view").to("onRequestView");
		bind("back_pressed").to("onBackPressed");
		bind("configuration_changed").to("onConfigurationChanged");
		bind("issue_status_changed").to("onIssueStatusChanged");
		bind("issue_download_progress").to("onIssueDownloadProgress");
		bind("issue_price_updated").to("onIssuePriceUpdated");
		bind("issue_just_purchasing").to("onIssueBuy");
		
		// Only smartphone screens handle show_issue_summary, by placing the supplied summary view
		// in this controller's container.
		if ( plugin.getContext().isSmartphoneScreen() ) {
			bind("show_issue_summary").to("onShowIssueSummary");
		}
		
		// initialisation orientation
		final DisplayMetrics dm = new DisplayMetrics();
		getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Orientation is inferred from pixel size before any configuration event arrives: 480 x
		// 800 gives portrait, while a square display counts as landscape.
		mOrientation = dm.widthPixels < dm.heightPixels ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		
		// base view
		mLayout = new LinearLayout(getContext());
		mLayout.setOrientation(LinearLayout.VERTICAL);
		
		// FrameLayout containing the issues
		mIssuesView = new FrameLayout(getContext());
		
		//bi-title
        if (getOwner().isBiTitleCatalog()){
        	// The toolbar is added to mLayout before mIssuesView, so in a vertical layout it sits
        	// above the issues; buildTitleTopView needs mLayout to exist already.
        	buildTitleTopView();	
        }
        
		// add FrameLayout containing issues to main layout
        mLayout.addView(mIssuesView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
		// replacement for root container : will inject mLayout as a child
		mContainer = new FrameLayout(getContext()) {

			// cached dimensions
			private int mParentWidth = -1;
			// Last measured size, only written during measuring.
			private int mParentHeight = -1;
			
			// Spacer widths depend on the width passed in by the parent. Example: landscape, width
			// 1280, not low definition: 1280 * 0.25 = 320, plus 16 gives 336 for the right spacer;
			// the left spacer adds round(1280 * 0.025) = 32, so 368. With low definition the
			// factor is 0.2, giving 272 and 304. In portrait both spacers stay at 16 and the left
			// offset is 0.
			@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

				// get parent dimensions
				final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
				final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
				mParentWidth = parentWidth;
				mParentHeight = parentHeight;
				
				// get spacers
				final Spacer leftSpacer = (Spacer) requestView("bottom_left_spacer");
				// Spacers come from the cached request views; before the bottom bar has requested
				// them they may be absent, hence the null checks below.
				final Spacer rightSpacer = (Spacer) requestView("bottom_right_spacer");
				
				// compute space
				int computedSpace = 16;
				
				if ( mOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
					if (!getOwner().getContext().hasLowDefinition() ){				
						computedSpace = (int) (Math.round((double) parentWidth * 0.25) + 16);
					} else {
						computedSpace = (int) (Math.round((double) parentWidth * 0.2) + 16);
					}
				}
				
		    	// set spacers width
		    	if ( leftSpacer != null ) {
		    		final int offset = (computedSpace > 16) ? (int) Math.round(((double) parentWidth) * 0.025 ) : 0;
		    		leftSpacer.setWidth(computedSpace + offset);
		    	}
		    	if ( rightSpacer != null ) {
		    		rightSpacer.setWidth(computedSpace);
		    	}
		    	
				// call super method at the end of measure step !
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
			}
			
		};
		// mLayout becomes the content of the new container and is moved to the top of its child
		// order.
		getContainer().addView(mLayout);
		mLayout.bringToFront();
	}

	/**
	 * Refreshes the request button label only when the repriced issue is the one selected in the
	 * gallery; in grid mode price updates are ignored here.
	 */
	public void onIssuePriceUpdated(final Event event) {
		final String issueMid = (String) event.params[0];
		if ( mMode == FOCUS_MODE && mFocusView != null ) {
			final Map<String, Object> selectedIssue = (Map<String, Object>) mFocusView.getSelectedItem();
			final String midSelectedIssue = (String) selectedIssue.get("mid");
			if ( midSelectedIssue.equals(issueMid) ) {
				updateRequestIssueText();
			}
		}
	
	}
	
	/**
	 * Answers a named view request unless another listener has consumed it. A cached name returns
	 * its stored view; otherwise a matching name builds and caches a new view. Any non-null result
	 * marks the event consumed, while unknown names return null and leave the event free for other
	 * listeners. bottom_issue_date, and any name starting with it, is only built in focus mode.
	 */
	public View onRequestView(final Event event) {
		View view = null;
		if ( !event.consumed ) {
			final String name = (String) event.params[0];
			if ( mSavedViews.containsKey(name) ) {
				event.consumed = true;
				view = mSavedViews.get(name);
			} else {
				if ( name.equals("catalog_button") ) {
					view = new ImageViewBase(getOwner(), getOwner().getCatalogIconImage(), ImageView.ScaleType.CENTER_INSIDE);
					view.setPadding(12, 14, 8, 14);
					view.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(final View view, final MotionEvent event) {
							boolean consumed = false;
							if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
								// When the catalog is already current the button leaves focus mode
								// for the grid, saving the gallery position first, and does
								// nothing in grid mode; from another screen it asks the owner to
								// show the catalog. Only ACTION_DOWN is consumed.
								if ( getOwner().getCurrentViewController() == mViewController ) {
									if ( mMode == FOCUS_MODE ) {
										savePosition();
										mMode = GRID_MODE;
										buildView();
									}
								} else {
									getOwner().show("catalog");
								}
								consumed = true;
							}
							return consumed;
						}
					});
					mSavedViews.put(name, view);
				} else if ( name.equals("profile_button")) {
					view = new ImageViewBase(getOwner(), getOwner().getProfileIconImage(), ImageView.ScaleType.CENTER_INSIDE);
					view.setPadding(8, 14, 8, 14);
					view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Emits the event name configured under profile_button_event with the
                            // overlay container as its argument; getTopLayoutViewList lists this
                            // button only when that name is set. The settings button below works
                            // the same way.
                            getOwner().emit(getOwner().getCore().getString("profile_button_event"), getOwner().getOverlayContainer());
                        }
                    });
					mSavedViews.put(name, view);
				} else if ( name.equals("settings_button")) {
					view = new ImageViewBase(getOwner(), getOwner().getSettingsIconImage(), ImageView.ScaleType.CENTER_INSIDE);
					view.setPadding(8, 14, 8, 14);
					view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            getOwner().emit(getOwner().getCore().getString("settings_button_event"), getOwner().getOverlayContainer());
                        }
                    });
					mSavedViews.put(name, view);
				} else if ( name.equals("catalog_title") || name.equals("library_title") ) {
					final String title = getOwner().getCore().getString("catalog_top_layout_title");
					// A title beginning with asset: is shown as an image loaded by ImageViewBase;
					// any other value becomes bold white shadowed text. The refresh-on-tap
					// listener depends on the state when the view is first built, and that choice
					// stays with the cached view.
					if ( title.startsWith("asset:") ) {
						final ImageViewBase logoView = new ImageViewBase(getOwner(), title, ImageView.ScaleType.FIT_CENTER);
						if ( getContext().isSmartphoneScreen() ) {
							logoView.setPadding(150, 0, 150, 0);
						}
						view = logoView;
						if ( getOwner().isCurrent("catalog") && !getContext().isSmartphoneScreen() ) {
							view.setOnClickListener(new OnClickListener() {
								public void onClick(final View view) {
									refresh();
								}
							});
						}
					} else {
						// set Catalog title according to display
						final TextViewWithShadow titleText = new TextViewWithShadow(getContext());
						titleText.setShadowColor(Color.BLACK);
						titleText.setShadowPosition(0, -2);
						titleText.setText(title);
						titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getContext().isSmartphoneScreen() ? 16 : 28);
						titleText.setTextColor(Color.WHITE);
						titleText.setTypeface(Typeface.DEFAULT_BOLD);
						view = titleText;
					}
					mSavedViews.put(name, view);
				} else if ( name.equals("bottom_previous_issues_button") ) {
					final IconWithTextView buttonView = new IconWithTextView(getOwner(), getOwner().getPreviousIssuesIconImage(), "Précédent", Gravity.BOTTOM | Gravity.RIGHT);
					buttonView.setPadding(8, 8, 8, 4);
					buttonView.setOnTouchListener(new OnTouchListener() {
						@SuppressWarnings("unchecked")
						@Override
						public boolean onTouch(final View view, final MotionEvent event) {
							boolean consumed = false;
							// Opens the strip only when none is open; the title mid is found from
							// the issue selected in the gallery, a button that
							// getBottomLayoutViewList lists only in focus mode.
							if ( mShowingPreviousNumbersOfTitle == null && event.getAction() == MotionEvent.ACTION_DOWN ) {
								// show previous issues
								final Map<String,Object> selectedIssue = (Map<String,Object>) mFocusView.getSelectedItem();
								final Map<String,Object> issueTitle = getOwner().getModelManager().getTitleFromIssueMid((String) selectedIssue.get("mid"));
								mShowingPreviousNumbersOfTitle = (String) issueTitle.get("mid");
								showPreviousIssues(300);
								
								consumed = true;
							}
							return consumed;
						}
					});
					view = buttonView;
					mSavedViews.put(name, view);
				} else if ( name.equals("bottom_issue_summary_button") ) {
					final IconWithTextView buttonView = new IconWithTextView(getOwner(), getOwner().getSummaryIconImage(), "Sommaire", Gravity.BOTTOM | Gravity.RIGHT);
					buttonView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(final View view, final MotionEvent event) {
							boolean consumed = false;
							// The summary button and the cover button below both call
							// toggleSummary; getBottomLayoutViewList picks which of the two to
							// show from mIssuesFlipped.
							if ( getOwner().getCurrentViewController() == mViewController && event.getAction() == MotionEvent.ACTION_DOWN ) {
								toggleSummary();
								consumed = true;
							}
							return consumed;	
						}
					});
					buttonView.setPadding(8, 8, 8, 4);
					view = buttonView;
					mSavedViews.put(name, view);
				} else if ( name.equals("bottom_issue_cover_button") ) {
					final IconWithTextView buttonView = new IconWithTextView(getOwner(), getOwner().getCoverIconImage(), "Couverture", Gravity.BOTTOM | Gravity.RIGHT);
					buttonView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(final View view, final MotionEvent event) {
							boolean consumed = false;
							if ( getOwner().getCurrentViewController() == mViewController && event.getAction() == MotionEvent.ACTION_DOWN ) {
								toggleSummary();
								consumed = true;
							}
							return consumed;	
						}
					});
					buttonView.setPadding(8, 8, 8, 4);
					view = buttonView;
					mSavedViews.put(name, view);
				} else if ( name.equals("bottom_left_spacer") ) {
					// Spacers carry no content; their widths come from the container's onMeasure.
					view = new Spacer(getContext());
					mSavedViews.put(name, view);
				} else if ( name.equals("bottom_right_spacer") ) {
					view = new Spacer(getContext());
					mSavedViews.put(name, view);
				} else if ( name.equals("bottom_request_issue_button") ) {
					final TextViewWithShadow textView = new TextViewWithShadow(getContext());
					textView.setShadowPosition(0, -1);
					// The label starts from the selected issue's status and is later rewritten in
					// place through updateRequestIssueText.
					textView.setText(getRequestButtonTextForSelectedIssue());
					// 12 dip on smartphones and 1024 tablets, 20 dip elsewhere.
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getContext().isSmartphoneScreen() || getContext().is1024Tab() ? 12 : 20);

					textView.setTextColor(Color.WHITE);
					textView.setTypeface(Typeface.DEFAULT_BOLD);
					textView.setGravity(Gravity.CENTER);
					textView.setPadding(16, 8, 16, 8);
					textView.setMinimumWidth(120);
					textView.setBackgroundDrawable(getContext().getCore().getDrawable("button_action"));
					textView.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onClick(final View view) {
							// Outside focus mode there is no selected gallery issue, so clicks are
							// ignored.
							if ( mMode == FOCUS_MODE ) {
								requestIssue((Map<String,Object>)mFocusView.getSelectedItem());
							}
						}
					});
					view = textView;
					mSavedViews.put(name, view);
				} else if ( mMode == FOCUS_MODE && name.startsWith("bottom_issue_date") ) {
					// Bound to the gallery item selected at creation time; updateIssueDate rebinds
					// the cached view on later selections.
					final IssueDateView dateView = new IssueDateView(getOwner(), (Map<String,Object>) mFocusView.getSelectedItem(), Gravity.LEFT);
					dateView.setPadding(0, 0, 0, 0);
					dateView.getYearMonthDayView().setTextColor(getOwner().getCore().getColor("app_bottom_layout_text_h2", Color.GRAY));
					dateView.getYearMonthDayViewShadow().setTextColor(getOwner().getCore().getColor("app_bottom_layout_text_h2_shadow", Color.GRAY));
					view = dateView;
					mSavedViews.put(name, view);
				}
			}
			if ( view != null ) {
				event.consumed = true;
			}
		}
		return view;
	}
	
	/**
	 * Does nothing beyond closing menus unless a title is set, the gallery is showing and no strip
	 * exists yet. Otherwise it creates the strip, its adapter and the transparent overlay, adds
	 * both to the owner's overlay container and, for a positive duration, slides the strip up;
	 * buildView passes 0 to reopen it instantly.
	 */
	public void showPreviousIssues(final int duration) {
		// close menus
		getOwner().closeAllMenus();
		// check mode
		if ( mShowingPreviousNumbersOfTitle != null && mMode == FOCUS_MODE && mPreviousIssuesView == null ) {
			// create horizontal list
			mPreviousIssuesView = new HorizontalScrollableView(getContext());
										
			mPreviousIssuesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(final AdapterView<?> parentView, final View clickedView, final int position, final long id) {
					// Opens the issue the strip reports as selected after a tap.
					requestIssue((Map<String,Object>) mPreviousIssuesView.getSelectedItem());
				}
			});
			
			mPreviousIssuesViewAdapter = new PreviousIssuesAdapter(getContext(), getOwner(), mShowingPreviousNumbersOfTitle) {		
				// Each position's view is built once and reused. The width follows the cover ratio
				// with a fixed 250 base: a ratio of 1.25 gives round(250 / 1.25) = 200 px, with
				// height 318 matching the strip height.
				public View getView(final int position, final View convertView, final ViewGroup parent) {
					IssueWithDateView issueView = (IssueWithDateView) getView(position);
					if ( issueView == null ) {
						final IssueView iv = new IssueView(getContext(), getOwner(), (Map<String,Object>) getItem(position), IssueView.TN, false, false, true);
						issueView = new IssueWithDateView(getOwner(), iv);
						setView(position, issueView);
					}					
					final float ratio = issueView.getIssueView().getCoverRatio();
					final int w = Math.round(250f/ratio);
					issueView.setLayoutParams(new LinearLayout.LayoutParams(w, 318));
					issueView.getIssueView().setPadding(5, 10, 5, 10);
					return issueView;
				}				
			};
			
			// prepare transparent view (simulate OverlayView)
			mOverlayView = new View(getContext());
			// Touching outside the strip clears the title first so it is not reopened, then slides
			// the strip out; returning false leaves the touch unconsumed.
			mOverlayView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(final View v, final MotionEvent event) {
					mShowingPreviousNumbersOfTitle = null;
					hidePreviousIssues(300);
					return false;
				}
			});
			
			mPreviousIssuesView.setAdapter(mPreviousIssuesViewAdapter);
			// ARGB colour with alpha 0xEE (238 of 255), so the black is nearly opaque.
			mPreviousIssuesView.setBackgroundColor(0xEE000000);
			
			// The overlay is added and raised before the strip, so the strip ends up above the
			// overlay and the overlay catches touches everywhere else.
			getOwner().getOverlayContainer().addView(mOverlayView);
			getOwner().getOverlayContainer().addView(mPreviousIssuesView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					318,
					Gravity.BOTTOM));
			mOverlayView.bringToFront();
			mPreviousIssuesView.bringToFront();
			if ( duration > 0 ) {
				// Starts one own height below its resting place (fromY 1.0 relative to self) and
				// ends in place.
				final TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setDuration(duration);
				animation.setFillAfter(false);
				mPreviousIssuesView.startAnimation(animation);
			}
		}
	}
	
	public void hidePreviousIssues(final int duration) {
        // The hiding flag is set first so repeated taps during the animation do not start another
        // one. This method never clears mShowingPreviousNumbersOfTitle; clearView relies on that
        // so buildView can reopen the strip.
        if ( !mPreviousIssuesViewHiding && mPreviousIssuesView != null ) {
        	
        	mPreviousIssuesViewHiding = true;
        	
        	// Clears every cached strip item view, detaches the strip and overlay from their
        	// parents and resets the fields, which lets showPreviousIssues create a fresh strip
        	// later.
        	final Runnable finishHide = new Runnable() {
        		@Override
        		public void run() {
        			for ( View view : mPreviousIssuesViewAdapter.getViews() ) {
        				if ( view != null ) {
                   			((IssueWithDateView) view).clear();
        				}
        			}
           			// detach and destroy
           			((ViewGroup) mPreviousIssuesView.getParent()).removeView(mPreviousIssuesView);
           			mPreviousIssuesView.setOnItemClickListener(null);
           			mPreviousIssuesView = null;
           			mPreviousIssuesViewAdapter = null;
           			mPreviousIssuesViewHiding = false;
           			if ( mOverlayView != null ) {
           				((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
           				mOverlayView = null;
           			}
        		}
        	};

        	// With a positive duration cleanup waits for the slide-down to end; with 0 the strip
        	// is removed at once, which clearView needs before rebuilding.
        	if ( duration > 0 ) {
	           	final TranslateAnimation animation = new TranslateAnimation(
	           			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	           			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
	           	animation.setInterpolator(new AccelerateDecelerateInterpolator());
	           	animation.setDuration(duration);
	           	animation.setFillAfter(false);
	           	animation.setAnimationListener(new BaseAnimationListener() {
	           		public void onAnimationEnd(final Animation animation) {
                        finishHide.run();
                    }
            	});
				mPreviousIssuesView.startAnimation(animation);
			} else {
				finishHide.run();
			}
		}
	}

	public void onShowIssueSummary(final Event event) {
		// The event supplies a ready-made summary view; it is added to this container and raised
		// above the catalog layout.
		final IssueSummaryView summaryView = (IssueSummaryView) event.params[0];
		getContainer().addView(summaryView);
		summaryView.bringToFront();
	}
	
	public synchronized void toggleSummary() {
		// Flips gallery covers between cover and summary side, at most once per 700 ms and only if
		// the gallery was not touched in the last 500 ms. In landscape the visible items animate;
		// say positions 2 to 4 are visible, then the others flip instantly and load their summary
		// after 600 ms. In portrait only the selected item animates. In grid mode only the 700 ms
		// lock is taken.
		if (mCanFlipCovers && mMovingFocus <= 0) {
			mCanFlipCovers = false;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCanFlipCovers = true;
				}
			}, 700);
			if ( this.mMode == FOCUS_MODE ) {
				int firstPos = mFocusView.getFirstVisiblePosition();
				int lastPos = mFocusView.getLastVisiblePosition();
				int currentSelectedPos = mFocusView.getSelectedItemPosition();
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					firstPos = currentSelectedPos;
					lastPos = currentSelectedPos;
				}
				final int len = mFocusViewAdapter.getCount();
				mIssuesFlipped = !mIssuesFlipped;
				final Handler h = new Handler();
				for ( int i = 0; i < len; ++i ) {
					final IssueView issueView = (IssueView) mFocusViewAdapter.getView(i);
					if ( issueView != null ) {
						if ( i >= firstPos && i <= lastPos ) {
							issueView.setFlipped(mIssuesFlipped);
						} else {
							issueView.loadSummaryAfterFlip(600);
							issueView.setFlipped(mIssuesFlipped, 0);
						}
					}
				}			
				// Rebuilding the bottom bar swaps the summary button for the cover button or back,
				// following the new flag.
				getOwner().buildBottomLayout();
				// Checked at 600, 1000 and 1500 ms: if the selected cover has stopped flipping and
				// disagrees with mIssuesFlipped, the flag is turned back and the bar rebuilt, so
				// the flag follows what the selected cover shows. Errors, such as after the
				// gallery was cleared, are ignored.
				final Runnable checkFlip = new Runnable() {
					@Override
					public void run() {
						try {
							if (mMode == FOCUS_MODE) {
								IssueView iv = (IssueView) mFocusView
										.getSelectedView();
								if (!iv.isFlipping()
										&& mIssuesFlipped != iv.isFlipped()) {
									mIssuesFlipped = !mIssuesFlipped;
									getOwner().buildBottomLayout();
								}
							}
						} catch (final Throwable t) {
						}
					}
				};
				h.postDelayed(checkFlip, 600);
				h.postDelayed(checkFlip, 1000);
				h.postDelayed(checkFlip, 1500);
				// When going back to covers, the summary background image is named in a
				// disable_bitmap_cache event.
				if (!mIssuesFlipped) {
	                getOwner().emit("disable_bitmap_cache", getOwner().getSummaryBackgroundImage());
				}
			}			
		}
	}
		
	public void onIssueBuy(final Event event) {
		// A purchase is handled exactly like a status change.
		onIssueStatusChanged(event);
	}
	
	public void onIssueStatusChanged(final Event event) {
		// Only acts while the catalog is current. The whole event is forwarded to every cached
		// issue view regardless of its mid; in focus mode the request button label is refreshed
		// too when the selected issue is the one that changed.
		if ( getOwner().getCurrentViewController() == this ) {
			final String issueMid = (String) event.params[0];
			if ( mMode == FOCUS_MODE && mFocusViewAdapter != null ) {
				if ( isSelectedIssue(issueMid) ) {
					updateRequestIssueText();
				}
				for ( final View view : mFocusViewAdapter.getViews() ) {
					if ( view != null ) {
						((IssueView) view).onIssueStatusChanged(event);
					}
				}
			}
			if ( mMode == GRID_MODE && mGridViewAdapter != null ) {
				// Grid cells are plain IssueViews in multi-title catalogs and IssueWithDateViews
				// otherwise, so the date wrapper is unwrapped before forwarding.
				for ( final View view : mGridViewAdapter.getViews() ) {
					if ( view != null ) {
						if (view instanceof IssueView){
							((IssueView) view).onIssueStatusChanged(event);
						} else if (view instanceof IssueWithDateView) {
							((IssueWithDateView) view).getIssueView().onIssueStatusChanged(event);
						}
						
					}
				}
			}
			// Strip items are always IssueWithDateViews, as built by the strip adapter in
			// showPreviousIssues.
			if (mPreviousIssuesViewAdapter != null) {
				for (final View view : mPreviousIssuesViewAdapter.getViews()) {
					if (view != null) {
						((IssueWithDateView) view).getIssueView()
								.onIssueStatusChanged(event);
					}
				}
			}
		}
	}
	/**
	 * Same routing as onIssueStatusChanged, except that gallery views are skipped while the
	 * gallery scrolls; the request label is still updated in that case.
	 */
	public void onIssueDownloadProgress(final Event event) {
		if ( getOwner().getCurrentViewController() == this ) {
			if ( mMode == FOCUS_MODE ) {
				final String issueMid = (String) event.params[0];
				if ( isSelectedIssue(issueMid) ) {
					updateRequestIssueText();
				}
				if (!mFocusView.isScrolling() && mFocusViewAdapter != null) {
					for (final View view : mFocusViewAdapter.getViews()) {
						if (view != null) {
							((IssueView) view).onIssueDownloadProgress(event);
						}
					}
				}
			} else if ( mMode == GRID_MODE && mGridViewAdapter != null ) {
				for ( final View view : mGridViewAdapter.getViews() ) {
					if ( view != null ) {
						if (view instanceof IssueView){
							((IssueView) view).onIssueDownloadProgress(event);
						} else if (view instanceof IssueWithDateView) {
							((IssueWithDateView) view).getIssueView().onIssueDownloadProgress(event);
						}					
					}
				}
			}
			if (mPreviousIssuesViewAdapter != null) {
				for (final View view : mPreviousIssuesViewAdapter.getViews()) {
					if (view != null) {
						((IssueWithDateView) view).getIssueView()
								.onIssueDownloadProgress(event);
					}
				}
			}
		}
	}
	
	/**
	 * Always false outside focus mode; in focus mode compares with the mid of the gallery's
	 * selected item.
	 */
	public boolean isSelectedIssue(final String issueMid) {
		if ( mMode == FOCUS_MODE ) {
			final Map<String, Object> issue = (Map<String, Object>) mFocusView.getSelectedItem();
			return issueMid.equals(issue.get("mid"));
		} else {
			return false;
		}
	}
	
	private void requestIssue(final Map<String,Object> issue) {
		// The issue's mid is emitted under request_issue for other listeners to act on.
		getOwner().emit("request_issue", (String) issue.get("mid"));
	}
	
	@Override
	public ViewInfo[] getTopLayoutViewList() {
		final ArrayList<ViewInfo> list = new ArrayList<ViewInfo>();
		if ( mMode == GRID_MODE ) {
			list.add(new ViewInfo("catalog_button", "left"));
		} else {
			list.add(new ViewInfo("catalog_button", "left"));
		}
		list.add(new ViewInfo("library_button", "left"));
		// add catalog name (not for low definition in portrait mode)
		if ( !getOwner().getContext().hasLowDefinition() || mOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
			list.add(new ViewInfo("catalog_title", "center"));
		}
		if ( getOwner().getCore().getString("settings_button_event") != null ){
			list.add(new ViewInfo("settings_button", "right"));
		}	
		if ( getOwner().getCore().getString("profile_button_event") != null ){
			list.add(new ViewInfo("profile_button", "right"));
		}
		getOwner().emit("populate_layout", "top_layout", "catalog", list);
		return list.toArray(new ViewInfo[list.size()]);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ViewInfo[] getBottomLayoutViewList() {
		final ArrayList<ViewInfo> list = new ArrayList<ViewInfo>();
		
		if ( mMode == FOCUS_MODE ) {
			// left space
			list.add(new ViewInfo("bottom_left_spacer", "left"));
			// selected issue date
            list.add(new ViewInfo("bottom_issue_date", "left"));
			// right space
			list.add(new ViewInfo("bottom_right_spacer", "right"));
			// request selected issue
			list.add(new ViewInfo("bottom_request_issue_button", "right"));

			if (getOwner().isMultiTitleCatalog()) {
                list.add(new ViewInfo("bottom_previous_issues_button", getOwner().getContext().hasLowDefinition() ? "left" : "center_left"));
                if ((!getContext().isSmartphoneScreen() || mOrientation == Configuration.ORIENTATION_PORTRAIT) && getOwner().isCatalogWithSummaries()) {
                    final String position = getOwner().getContext().hasLowDefinition() ? "left" : "center_right";
                    if ( mIssuesFlipped ) {
                        list.add(new ViewInfo("bottom_issue_cover_button", position));
                    } else {
                        list.add(new ViewInfo("bottom_issue_summary_button", position));
                    }
                }
            } else if ((!getContext().isSmartphoneScreen() || mOrientation == Configuration.ORIENTATION_PORTRAIT) && getOwner().isCatalogWithSummaries()) {
				// catalog with summaries
				final String position = getOwner().getContext().hasLowDefinition() ? "center_left" : "center";
				if ( mIssuesFlipped ) {
					list.add(new ViewInfo("bottom_issue_cover_button", position));
				} else {
					list.add(new ViewInfo("bottom_issue_summary_button", position));
				}
			}
		}
		if ( mMode == FOCUS_MODE && mFocusView != null && mFocusView.getSelectedItem() != null) {
			final Map<String,Object> issue =((Map<String,Object>) mFocusView.getSelectedItem());
			getOwner().emit("populate_layout", "bottom_layout", "catalog", list, issue);
		} else {
			getOwner().emit("populate_layout", "bottom_layout", "catalog", list, null);
		}
		return list.toArray(new ViewInfo[list.size()]);
	}
	
	@Override
	public String getBackgroundImage() {
		return getOwner().getCatalogBackgroundImage();
	}

	@Override
	public int getTopLayoutHeight() {
		return getOwner().getAppTopLayoutHeight();
	}
	
	@Override
	public int getBottomLayoutHeight() {
		return getOwner().getAppBottomLayoutHeight();
	}

	/**
	 * requestView returns the cached button from mSavedViews, so this rewrites the label of the
	 * view already on screen.
	 */
	public void updateRequestIssueText() {
		((TextViewWithShadow) requestView("bottom_request_issue_button")).setText(getRequestButtonTextForSelectedIssue());
	}
	
	/**
	 * Rebinds the cached date view to the newly selected item; grid mode has no date view.
	 */
	public void updateIssueDate() {
		if ( mMode == FOCUS_MODE ) {
			((IssueDateView) requestView("bottom_issue_date")).setData((Map<String,Object>) mFocusView.getSelectedItem());
		}
	}
	
	/**
	 * Any failure reading the selected item is reported as an error event and yields null; outside
	 * focus mode the label is empty.
	 */
	protected String getRequestButtonTextForSelectedIssue() {
		if ( mMode == FOCUS_MODE ) {
			try {
				final Map<String,Object> issue = (Map<String,Object>) mFocusView.getSelectedItem();
				final String issueMid = (String) issue.get("mid");
				return getRequestButtonTextForIssue(issueMid);
			} catch (final Throwable t) {
				getOwner().emit("error", t);
				return null;
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Chooses the label from the issue status. Example: a downloading issue at progression 0.437
	 * gives round(43.7) = 44, shown as 44 %. A purchasable issue shows its price when the model
	 * has one and a fixed label otherwise; an unknown status yields an empty label.
	 */
	protected String getRequestButtonTextForIssue(final String issueMid) {
		String result = null;

		final String status = getOwner().getModelManager().getIssueStatus(issueMid);
		if ( status.equals(ModelManager.ISSUE_STATUS_PURCHASABLE) ) {
			final String price = getOwner().getModelManager().getIssuePrice(issueMid);
			result = price != null ? price : "Acheter";   
		} else if ( status.equals(ModelManager.ISSUE_STATUS_DOWNLOADED) ) {
			result = "Lire";
		} else if ( status.equals(ModelManager.ISSUE_STATUS_DOWNLOADABLE) ) {
			result = "Télécharger";
		} else if ( status.equals(ModelManager.ISSUE_STATUS_DOWNLOADING) ) {
			result = Math.round(getOwner().getModelManager().getIssueDownloadProgression(issueMid) * 100) + " %";
		} else {
			result = "";
		}
		
		return result;
	}
	
	public void onShowController(final Event event) {
		// Reacts only when the event names this controller; the view is then rebuilt from mMode
		// and mPosition.
		if ( this == event.params[0] ) {
			getOwner().emit("error", "SHOW CATALOG");
			buildView();
		}
	}

	public void onHideController(final Event event) {
		if ( this == event.params[0] ) {
			getOwner().emit("error", "HIDE CATALOG");
			// The position is saved before clearing so the next buildView reopens at the same
			// place.
			savePosition();
			clearView();
		}
	}
	
	/**
	 * First closes the previous-issues strip, otherwise leaves focus mode for the grid. In grid
	 * mode with no strip it returns false and leaves the event for other listeners.
	 */
	public boolean onBackPressed(final Event event) {
		boolean consumed = false;
		if ( !event.consumed && getOwner().getCurrentViewController() == this ) {
			if ( mPreviousIssuesView != null ) {
				mShowingPreviousNumbersOfTitle = null;
				hidePreviousIssues(300);
				consumed = true;
			} else if ( mMode == FOCUS_MODE ) {
				savePosition();
				mMode = GRID_MODE;
				buildView();
				event.consumed = true;
				consumed = true;
			}
		}
		return consumed;
	}

	public boolean onConfigurationChanged(final Event event) {
		if ( !event.consumed ) {
			final Configuration configuration = (Configuration) event.params[0];
			// The orientation is recorded even when the catalog is hidden, so the next buildView
			// uses it; a visible catalog is rebuilt at once. Returning false lets other listeners
			// see the change too.
			mOrientation = configuration.orientation;
			// rebuild if current
			if ( getOwner().getCurrentViewController() == this ) {
				savePosition();
				clearView();
				buildView();
				getContainer().requestLayout();
			}
		}
		return false;
	}

	/**
	 * Records where to reopen after a rebuild: the first visible grid cell, or the selected
	 * gallery item; a missing view leaves the previous value in place.
	 */
	public void savePosition() {
		// grid view
		if ( mMode == GRID_MODE ) {
			if ( mGridView != null ) {
				mPosition = mGridView.getFirstVisiblePosition();
			}
		} else if ( mMode == FOCUS_MODE ) {
			if ( mFocusView != null ) {
				mPosition = mFocusView.getSelectedItemPosition();
			}
		} else {
			mPosition = 0;
		}
	}
	
	/**
	 * clearView runs first, so calling this twice in a row never leaves two grids or galleries in
	 * mIssuesView.
	 */
	public void buildView() {
		// free previous views
		clearView();

        if(getOwner().isBiTitleCatalog()){ 
        	// Each title entry holds the mid at index 0 and the display name at index 1, as used
        	// here and in addButtonsToTopView.
        	final ArrayList<ArrayList<String>> titles = getOwner().getModelManager().getTitlesMidAndName();
        	if ( titleSelected == null ){
                final ArrayList<String> firstTitle = titles.get(0);
                titleSelected = firstTitle.get(0);
            }
        	    
            // The title toolbar only shows in grid mode when there is more than one title.
            if (mMode == GRID_MODE && titles.size() > 1){
            	addButtonsToTopView();
            	mTitleToolBar.setVisibility(View.VISIBLE);
            } else {
            	mTitleToolBar.setVisibility(View.GONE);
            }     
        }
		
		// get issues prices
		for ( final Map<String,Object> issue : getOwner().getModelManager().getFirstIssues() ) {
			getOwner().getModelManager().getIssuePrice((String)issue.get("mid"));
		}

		if ( mMode == GRID_MODE ) {
            // The grid always shows covers, so the flip state is reset here.
            mIssuesFlipped = false;
			// create grid
			mGridView = new GridViewBase(getContext());
			mGridView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(final View view, final MotionEvent event) {
					return false;
				}
			});
			final CatalogViewController controller = this;
			mGridView.setOnItemClickListener(new OnItemClickListener() {
				// Opening an issue stores its index, switches to focus mode and rebuilds, so the
				// gallery starts on the tapped issue; if supplements_force_mode_auto is set,
				// supplements for that issue are then shown in the overlay container.
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					controller.getOwner().emit("debug", "clicked on item " + position);
					mPosition = position;
					mMode = FOCUS_MODE;
					buildView();
					final boolean autoShowSupplements =  getOwner().getCore().getBoolean("supplements_force_mode_auto");
					
					if ( autoShowSupplements ) {
						if ( mFocusView != null && mFocusView.getSelectedItem() != null ) {
							final Map<String, Object> issue =((Map<String,Object>) mFocusView.getSelectedItem());
							getOwner().emit("supplements_show", getOwner().getOverlayContainer(), issue.get("mid"));
						}
					}	
					
				}
			});
			final int numRows;
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				numRows = getOwner().getGridNumRowsPortrait();
			} else {
				numRows = getOwner().getGridNumRowsLandscape();
			}
			
			final int numColumns;
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				numColumns = getOwner().getGridNumColumnsPortrait();
			} else {
				numColumns = getOwner().getGridNumColumnsLandscape();
			}
			// grid view, spacing 0
			mGridView.setNumColumns(numColumns);
			mGridView.setPadding(0, 0, 0, 0);
			mGridView.setHorizontalSpacing(0);
			mGridView.setVerticalSpacing(0);
			
			mGridView.setOnScrollListener(new OnScrollListener() {
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				}
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
					if ( mGridView != null && mGridViewAdapter != null ) {
						mGridViewAdapter.clearInvisibleIssues(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
					}
				}
			});
			
			// While the strip overlay is shown, grid touches are swallowed; otherwise each
			// touch-down frees cached views outside the visible range.
			mGridView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(final View view, final MotionEvent event) {
                    boolean consumed;
                    if (mOverlayView != null){
                        consumed = true;
                    } else {
                        consumed = false;
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mGridViewAdapter.clearInvisibleIssues(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
                        }
                    }
                    return consumed;
                }
            });
			
			mGridView.setAdapter(getGridViewAdapter());
			mIssuesView.addView(mGridView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Position 0 needs no setSelection call because a new grid starts at the top.
			if ( mPosition != 0 ) {
				mGridView.setSelection(mPosition);
			}
		} else if ( mMode == FOCUS_MODE ) {
			// The flip state survives only where summaries can show: anywhere but a smartphone, or
			// a smartphone in portrait. A smartphone turned to landscape goes back to covers.
			mIssuesFlipped = mIssuesFlipped && (!getContext().isSmartphoneScreen() || mOrientation == Configuration.ORIENTATION_PORTRAIT);
			// create gallery
			mFocusView = new GalleryViewBase(getContext(), getOwner()) {
                @Override
				public boolean onTouchEvent(final MotionEvent event) {
					boolean result;
					if (!mCanFlipCovers) {
						result = true;
					} else {
						mMovingFocus ++;
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mMovingFocus --;
							}
						}, 500);
						result = super.onTouchEvent(event);
						if ( mMode == FOCUS_MODE ) {
							try {
								IssueView iv = (IssueView) mFocusView.getSelectedView();
								if (iv.isFlipped())
								{
									IssueSummaryView summaryView = iv.getSummaryView();
									if (summaryView != null) {
										WebView wv = summaryView.getWebView();
										result |= wv.onTouchEvent(event);
									}
								}
							} catch (ClassCastException e) {
							}
						}
						if (mIssuesFlipped && getOwner().getContext().isSmartphoneScreen())
						{
							result = false;
						}
					}
					return result;
				}

                @Override
				public boolean onInterceptTouchEvent(MotionEvent event) {
					// Lets a flipped cover's summary WebView take part in intercepting touches as
					// well.
					boolean result = super.onInterceptTouchEvent(event);
					if ( mMode == FOCUS_MODE ) {
						try {
							IssueView iv = (IssueView) mFocusView.getSelectedView();
							if (iv.isFlipped())
							{
								IssueSummaryView summaryView = iv.getSummaryView();
								if (summaryView != null) {
									WebView wv = summaryView.getWebView();
									result |= wv.onInterceptTouchEvent(event);
								}
							}
						} catch (ClassCastException e) {
						}
					}
					return result;
				}

			};
			mFocusView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(final View view, final MotionEvent event) {
					boolean consumed = false;
					// the overlay sets its flag to consumed (to avoid touches on catalog layout)
					if ( mOverlayView != null ) {
						consumed = true;
					}
					return consumed;
				}
			});
			// focus view : spacing -1
			mFocusView.setSpacing(-1);
			mFocusView.setAdapter(getFocusViewAdapter());
			mFocusView.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // notify bottom layout rebuild
                    getOwner().buildBottomLayout();
                    updateRequestIssueText();
                    updateIssueDate();
                    mFocusViewAdapter.clearInvisibleIssues(mFocusView.getFirstVisiblePosition(), mFocusView.getLastVisiblePosition());
                }

                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
			if ( mPosition != 0 ) {
				// Selection is restored without animation.
				mFocusView.setSelection(mPosition, false);
			}
			mIssuesView.addView(mFocusView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		// recreate previous issues if needed
		if ( mShowingPreviousNumbersOfTitle != null ) {
			// clearView removed the strip, so it is rebuilt instantly when a title is still set.
			showPreviousIssues(0);
		}
		
		// trigger layout rebuild
		getOwner().buildTopLayout();
		getOwner().buildBottomLayout();

		((ImageViewBase) this.requestView("catalog_button")).setAlpha(1.0f);
		((ImageViewBase) this.requestView("library_button")).setAlpha(0.5f);
	}

	/**
	 * Toolbar height is 80 px on smartphones and 1024 tablets, 40 px elsewhere; it is added to
	 * mLayout, which must already exist.
	 */
	public void buildTitleTopView(){
		mTitleToolBar = new RelativeLayout(getContext());
		mTitleToolBar.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				 getOwner().getContext().isSmartphoneScreen() || getOwner().getContext().is1024Tab() ? 80 : 40));
		
		mTitleToolBar.setGravity(Gravity.CENTER);	
		mTitleToolBar.setBackgroundColor(0xff1F1F1F);
		
		getLayout().addView(mTitleToolBar);
	}
	
	public void addButtonsToTopView(){
		// Buttons are only created once, when the toolbar is empty. Example with three titles: ids
		// 1, 2 and 3; button 1 aligns to the parent's left and each next one sits right of the
		// previous id. A tap maps its id minus one back to the title and rebuilds.
		if (mTitleToolBar.getChildCount() == 0){
			final ArrayList<ArrayList<String>> titles = getOwner().getModelManager().getTitlesMidAndName();
            final int sizeTitle = titles.size();
			
            int previousId = -1; 
			for (int i=0; i< sizeTitle; i++){
				final Button newButton = new Button(getContext());
				newButton.setId(i + 1);
				newButton.setText(titles.get(i).get(1));
				newButton.setTextSize(16);
				newButton.setTextColor(Color.WHITE);
				newButton.setBackgroundColor(Color.TRANSPARENT);
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(5, 2, 0, 0);
                newButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                        	titleSelected = titles.get(newButton.getId()-1).get(0);
                			buildView();	
                        }
                        
                });
				if(previousId == -1){
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	            } else {
	            	lp.addRule(RelativeLayout.RIGHT_OF, previousId);
	            }
	           
	            previousId = newButton.getId();
     
				mTitleToolBar.addView(newButton, lp);
			}
		}
	}	
	
	/**
	 * Builds a new gallery adapter each call and stores it in mFocusViewAdapter for the event
	 * handlers. Each position's IssueView is built once in HD with the current flip state. In
	 * portrait an item fills the gallery with 4 px side padding; in landscape its width is 80% of
	 * the shorter screen side, so 1280 x 800 gives 640 px.
	 */
	public ViewsAdapter getFocusViewAdapter() {
		if ( !getOwner().isBiTitleCatalog() ){
			mFocusViewAdapter = new FirstIssuesAdapter(getContext(), getOwner()) {
				@Override
				public View getView(final int position, final View contentView, final ViewGroup parent) {
					IssueView issueView = (IssueView) getView(position);
					if ( issueView == null ) {
						issueView = new IssueView(getContext(), getOwner(), (Map <String,Object>) getItem(position), IssueView.HD, mIssuesFlipped, false, true);
						setView(position, issueView);
					}
					final View view = issueView;
					final DisplayMetrics dm = new DisplayMetrics();
					getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
					
					if (mOrientation ==  Configuration.ORIENTATION_PORTRAIT ) {
						view.setPadding(4, 0, 4, 0);
						view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					} else {
						final int w = (int) Math.round(Math.min(dm.widthPixels,dm.heightPixels)*0.80);				
						view.setLayoutParams(new Gallery.LayoutParams(w,ViewGroup.LayoutParams.MATCH_PARENT));
					}
					return view;
				}	
			};
		}
		else{
		 	// The bi-title variant lists only the issues of titleSelected and sizes items the same
		 	// way.
		 	mFocusViewAdapter = new BiIssuesAdapter(getContext(), getOwner(), this.titleSelected) {
								@Override
								public View getView(final int position, final View contentView, final ViewGroup parent) {
									IssueView issueView = (IssueView) getView(position);
									if ( issueView == null ) {
										issueView = new IssueView(getContext(), getOwner(), (Map <String,Object>) getItem(position), IssueView.HD, mIssuesFlipped, false, true);
										setView(position, issueView);
									}
									final View view = issueView;
									final DisplayMetrics dm = new DisplayMetrics();
									getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
									
									if (mOrientation ==  Configuration.ORIENTATION_PORTRAIT ) {
										view.setPadding(4, 0, 4, 0);
										view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
									} else {
										final int w = (int) Math.round(Math.min(dm.widthPixels,dm.heightPixels)*0.80);				
										view.setLayoutParams(new Gallery.LayoutParams(w,ViewGroup.LayoutParams.MATCH_PARENT));
									}
									return view;
								}				
		 };
		}
			
		return mFocusViewAdapter;
	}
	
	/**
	 * Builds the grid adapter, stored in mGridViewAdapter. Each cell is built once, thumbnail size
	 * on smartphones and LD elsewhere, and announced in an appends_issue_view event. Multi-title
	 * catalogs use bare IssueViews padded by 30; others wrap each issue with its date.
	 */
	public ViewsAdapter getGridViewAdapter() {
		final int numRows;
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			numRows = getOwner().getGridNumRowsPortrait();
		} else {
			numRows = getOwner().getGridNumRowsLandscape();
		}
		
		if ( !getOwner().isBiTitleCatalog() ) {
			mGridViewAdapter = new FirstIssuesAdapter(getContext(), getOwner()) {
				@Override
				public View getView(final int position, final View contentView, final ViewGroup parent) {
					View issueView;
					if (getOwner().isMultiTitleCatalog()) {
						IssueView singleView = (IssueView) getView(position);
						if (singleView == null) {
							singleView = new IssueView(getContext(), getOwner(), (Map <String,Object>) getItem(position), getOwner().getContext().isSmartphoneScreen() ? IssueView.TN : IssueView.LD, mIssuesFlipped, true, true);
							singleView.setPadding(30, 30, 30, 30);
							setView(position, singleView);
							getOwner().emit("appends_issue_view", "GRID_MODE", singleView);
						}
						issueView = singleView;
					} else {
						IssueWithDateView datedView = (IssueWithDateView) getView(position);
						if (datedView == null) {
							datedView = new IssueWithDateView(getOwner(),
									new IssueView(getContext(), getOwner(), (Map <String,Object>) getItem(position), getOwner().getContext().isSmartphoneScreen() ? IssueView.TN : IssueView.LD, mIssuesFlipped, true, true));
							datedView.getIssueView().setPadding(5, 30, 5, 0);
							datedView.setIssueHeight(0.85f);							
							datedView.setPadding(0, 15, 0, 15);
							datedView.getDateView().setMode("yearmonthday");
							datedView.getDateView().getYearMonthDayView().setTextColor(getOwner().getCore().getColor("app_catalog_text_h1", Color.WHITE));
							datedView.getDateView().getYearMonthDayViewShadow().setTextColor(getOwner().getCore().getColor("app_catalog_text_h1_shadow", Color.BLACK));
							setView(position, datedView);
							getOwner().emit("appends_issue_view", "GRID_MODE", datedView.getIssueView());
						}
						issueView = datedView;
					}
					final DisplayMetrics dm = new DisplayMetrics();
					getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
					
					// Row height splits the grid height evenly: height 1000, no padding or spacing
					// and 3 rows give 1000 / 3 = 333 px. Before the grid has been laid out its
					// height is 0, so the resize is deferred until layout.
					if (mGridView != null && mGridView.getHeight()>0){
						final int h = (mGridView.getHeight() - 
								mGridView.getPaddingBottom() - 
								mGridView.getPaddingTop() -
								mGridView.getVerticalSpacing() * (numRows-1))  /
								numRows;
						issueView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,h));	
					} else {
						final View finalConvertView = issueView;
						// delayed resize once the grid is laid out
						if (mGridView != null){
							mGridView.addOnLayoutRunnable(new Runnable(){
								@Override
								public void run() {
									final int h = (mGridView.getHeight() - 
											mGridView.getPaddingBottom() - 
											mGridView.getPaddingTop() -
											mGridView.getVerticalSpacing() * (numRows-1))  / 
											numRows;
									finalConvertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,h));
								}
							});					
						}
					}				
					return issueView;
				}
			};
		 return mGridViewAdapter;
		}else{
			
			// The bi-title adapter always wraps issues with their date and lists only the issues
			// of titleSelected.
			mGridViewAdapter = new BiIssuesAdapter(getContext(), getOwner(),this.titleSelected) {
				@Override
				public View getView(final int position, final View contentView, final ViewGroup parent) {
					IssueWithDateView issueView = (IssueWithDateView) getView(position);
					if (issueView == null) {
						issueView = new IssueWithDateView(getOwner(), 
										new IssueView(getContext(), getOwner(), (Map <String,Object>) getItem(position), getOwner().getContext().isSmartphoneScreen() ? IssueView.TN : IssueView.LD, mIssuesFlipped, true, true));
						issueView.getIssueView().setPadding(5, 30, 5, 0);
						issueView.setIssueHeight(0.85f);							
						issueView.setPadding(0, 15, 0, 15);
						issueView.getDateView().setMode("yearmonthday");
						issueView.getDateView().getYearMonthDayView().setTextColor(getOwner().getCore().getColor("app_catalog_text_h1", Color.WHITE));
						issueView.getDateView().getYearMonthDayViewShadow().setTextColor(getOwner().getCore().getColor("app_catalog_text_h1_shadow", Color.BLACK));
						setView(position, issueView);
						getOwner().emit("appends_issue_view", "GRID_MODE", issueView.getIssueView());
					}
					
					
					final DisplayMetrics dm = new DisplayMetrics();
					getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Same row-height rule as the single-title adapter.
					if (mGridView != null && mGridView.getHeight()>0){
						final int h = (mGridView.getHeight() - 
								mGridView.getPaddingBottom() - 
								mGridView.getPaddingTop() -
								mGridView.getVerticalSpacing() * (numRows-1))  /
								numRows;
						issueView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,h));	
					} else {
						final View finalConvertView = issueView;
						// delayed resize once the grid is laid out
						if (mGridView != null){
							mGridView.addOnLayoutRunnable(new Runnable(){
								@Override
								public void run() {
									final int h = (mGridView.getHeight() - 
											mGridView.getPaddingBottom() - 
											mGridView.getPaddingTop() -
											mGridView.getVerticalSpacing() * (numRows-1))  / 
											numRows;
									finalConvertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,h));
								}
							});					
						}
					}				
					return issueView;
				}	
			};
		
		}
		return mGridViewAdapter;
	}
		
	/**
	 * Clears every cached issue view, detaches the grid and gallery and drops their adapters, then
	 * removes the strip immediately. mShowingPreviousNumbersOfTitle is kept, so a following
	 * buildView can reopen the strip.
	 */
	public void clearView() {
		if ( mGridView != null ) {
            for (final View view : mGridViewAdapter.getViews()) {
                if (view != null) {
            		((Clearable) view).clear();
                }
            }
			mIssuesView.removeView(mGridView);
			mGridView.setOnItemClickListener(null);
			mGridView = null;
			mGridViewAdapter = null;
		}
		if ( mFocusView != null ) {
            for (final View view : mFocusViewAdapter.getViews()) {
                if (view != null) {
            		((IssueView) view).clear();
                }
            }
			mIssuesView.removeView(mFocusView);
			mFocusView.setOnItemClickListener(null);
			mFocusView = null;
			mFocusViewAdapter = null;
		}
		hidePreviousIssues(0);
		if ( mOverlayView != null ) {
			getOwner().getAppContainer().removeView(mOverlayView);
			mOverlayView = null;
		}
	}
	
	public void refresh() {
		// Refreshing is handed to the owner plugin.
		getOwner().refreshCatalog();
	}
	
	@Override
	public StandPlugin getOwner() {
		// The owner is always the StandPlugin passed to the constructor.
		return (StandPlugin) super.getOwner();
	}
	
	public LinearLayout getLayout() {
		return mLayout;
	}
	
	@Override
	public FrameLayout getContainer() {
		// The container is the FrameLayout subclass installed by the constructor.
		return (FrameLayout) super.getContainer();
	}
	
}
