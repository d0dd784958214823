/*
 * Runs the catalog application's shell. It routes activity and plugin events to handler methods,
 * shows auth and billing views in two centered overlay frames, switches between the splash screen,
 * catalog, library, empty and refresh controllers, and starts the reader activity for an issue.
 * Startup has a fixed order. The constructor binds events and builds the overlays. The core's
 * ready event then maps the controllers, shows the splash screen and pulls the catalog, and only
 * after that is the model manager available to the other handlers. Pending purchases are stored as
 * a list of string maps through "load" and "save" events and replayed after the first catalog
 * pull.
 */
package com.evdarix.plugin.stand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.api.billing.BillingManager;
import com.evdarix.api.view.dialog.DialogUtil;
import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.HexBin;
import com.evdarix.foundation.Release;
import com.evdarix.plugin.application.ApplicationPlugin;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.core.CorePlugin;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.EventDispatcher;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.stand.model.ModelManager;
import com.evdarix.plugin.stand.model.RegisterPurchaseTask;
import com.evdarix.plugin.stand.view.AboutView;
import com.evdarix.plugin.stand.view.CGUView;
import com.evdarix.plugin.stand.view.CatalogViewController;
import com.evdarix.plugin.stand.view.LibraryViewController;
import com.evdarix.plugin.stand.view.OffersView;
import com.evdarix.plugin.stand.view.RefreshViewController;
import com.evdarix.plugin.stand.view.SplashScreenController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Application plugin UI. Manage application container with:
 * <ul>
 * <li>Splash screen, catalog and library views
 * <li>Settings menu
 * <li>Profile menu
 * <li>Auth/Billing view
 * </ul> 
 */
public class StandPlugin extends ApplicationPlugin {
		
	/**
	 * Second event dispatcher on the activity, which this plugin listens to. Its bindings send the
	 * read, profile, settings, price and delete events to the handlers below, alongside the
	 * plugin's own bindings.
	 */
	private EventDispatcher mDispatcher = null;
	
	/**
	 * Frame over the app container that holds the auth view and its shadow. onContainerMeasure
	 * resizes it according to whether mAuthView is set.
	 */
	private FrameLayout mAuthContainer = null;
	/**
	 * The auth view currently shown, or null. Each path that hides it first clears it when it is
	 * Clearable, then removes it from mAuthContainer and nulls this field.
	 */
	private View mAuthView = null;
	/**
	 * Plain view drawn behind the auth view, 30 px larger on each axis. It is visible only while
	 * mAuthView is set.
	 */
	private View mAuthViewShadow = null;
	/**
	 * Plays the same role for the billing view as mAuthContainer does for auth. It is created
	 * after the auth frame, so it sits above it.
	 */
	private FrameLayout mBillingContainer = null;
	private View mBillingView = null;
	private View mBillingViewShadow = null;
	/**
	 * Null until onCoreReady runs. The handlers that call it (state changes, price results,
	 * reading, purchase replay) assume the core is already ready.
	 */
	private ModelManager mModelManager = null;
	
	/**
	 * Dimming layer behind the settings menu. It and mSettingsMenu are both null while the menu is
	 * closed, and closeAllMenus nulls them together.
	 */
	private FrameLayout mSettingsOverlay = null;
	private LinearLayout mSettingsMenu = null;
	
	/**
	 * Last measure specs passed to onContainerMeasure. They are kept so the no-argument overload
	 * can rerun the layout rules, for example after the settings menu is added.
	 */
	private int mContainerWidthMeasureSpec = 0;
	private int mContainerHeightMeasureSpec = 0;
	
	/**
	 * Key of the controller that was shown before the reader opened. onReadIssue sets it, and
	 * onActivityResult restores it and then clears it.
	 */
	private String mControllerBeforeReading = null;
	
	/**
	 * Steps run in this order: background scaling, bindings on the activity, the plugin's own
	 * event bindings, the dispatcher, and finally the overlay frames. The frames are added last
	 * and brought to front so they cover the app content.
	 */
	public StandPlugin(final ActivityBase activity) {
		
		super(activity);		
		
		// FIT_XY stretches the background image to fill both axes without keeping its aspect
		// ratio.
		getBackgroundView().setScaleType(ScaleType.FIT_XY);
	
		listen(activity);
		
		// Events from the activity go to the handlers of the same name. onBackPressed and
		// onConfigurationChanged return whether they used the event.
		bind("back_pressed").of(activity).to("onBackPressed");
		bind("configuration_changed").of(activity).to("onConfigurationChanged");
		bind("destroy").of(activity).to("onDestroy");
		
		bind("auth_show_view").to("onAuthShowView");
		bind("auth_hide_view").to("onAuthHideView");
		bind("billing_show_view").to("onBillingShowView");
		bind("billing_hide_view").to("onBillingHideView");
		
		bind("auth_state_changed").to("onAuthStateChanged");
		bind("billing_state_changed").to("onBillingStateChanged");
        bind("save_purchase_issue").to("onSavePurchaseIssue");
        bind("delete_purchase_issue").to("onDeletePurchaseIssue");
		bind("billing_purchase_issue_result").to("onBillingPurchaseIssueResult");
		bind("billing_get_issue_price_result").to("onBillingGetIssuePriceResult");
		
		bind("activity_result").to("onActivityResult");
		
		bind("request_view").to("onRequestView");
		
		// Everything that needs the core, such as the controllers and the model manager, is built
		// in onCoreReady and not here.
		bind("ready").of(CorePlugin.class).to("onCoreReady");
		
		mDispatcher = new EventDispatcher(activity);
		mDispatcher.listen(this);
		
		// These events also reach the same handlers through the dispatcher. delete_purchase_issue
		// and billing_get_issue_price_result are bound both on the plugin and here.
		mDispatcher.bind("read_issue").to(this, "onReadIssue");
		mDispatcher.bind("request_profile").to(this, "onRequestProfile");
		mDispatcher.bind("request_settings").to(this, "onRequestSettings");
		mDispatcher.bind("billing_get_issue_price").to(this, "onBillingGetIssuePrice");
		mDispatcher.bind("billing_get_issue_price_result").to(this, "onBillingGetIssuePriceResult");
		mDispatcher.bind("delete_purchase_issue").to(this, "onDeletePurchaseIssue");
		
		mAuthContainer = new FrameLayout(getContext());
		this.getAppContainer().addView(mAuthContainer);
		mAuthViewShadow = new View(getContext());
		mAuthContainer.addView(mAuthViewShadow);
		mAuthContainer.bringToFront();
		
		// A touch that reaches this frame while an auth view is shown dismisses the view and
		// consumes the touch. With no view shown, the listener returns false and the touch is not
		// consumed.
		mAuthContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mAuthView != null) {
					if (mAuthView instanceof Clearable) {
						((Clearable) mAuthView).clear();
					}
					mAuthContainer.removeView(mAuthView);
					mAuthView = null;
					return true;
				}
				return false;
			}
		});
		
		// Built the same way as the auth frame. It is added afterwards, so after bringToFront the
		// billing frame is on top.
		mBillingContainer = new FrameLayout(getContext());
		this.getAppContainer().addView(mBillingContainer);
		mBillingViewShadow = new View(getContext());
		mBillingContainer.addView(mBillingViewShadow);
		mBillingContainer.bringToFront();
		
		mBillingContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mBillingView != null) {
					if (mBillingView instanceof Clearable) {
						((Clearable) mBillingView).clear();
					}
					mBillingContainer.removeView(mBillingView);
					mBillingView = null;
					return true;
				}
				return false;
			}
		});
	}

    /**
     * Removes the saved pending purchase whose "issueMid" equals the first parameter, then saves
     * the list back. The scan keeps the index of the last match. For entries [A, B, A] with A
     * requested, index 2 is removed and [A, B] is saved. At most one entry is removed per call.
     */
    public void onDeletePurchaseIssue(Event event) {

        String issueMid = (String) event.params[0];

        ArrayList<HashMap<String, String>> issues = getPurchaseSaveIssues();
        if (issues != null) {
            Iterator<HashMap<String, String>> it = issues.iterator();
            int index = 0;
            int i = 0;
            boolean found = false;
            while (it.hasNext()) {
                HashMap<String, String> issue = it.next();
                if (issue.get("issueMid").equals(issueMid)) {
                    index = i;
                    found = true;
                }
                i++;
            }
            if (found) {
                issues.remove(index);
            }
        }

        // Saved even when nothing matched, which writes back the unchanged list. When no list had
        // been saved before, null is emitted.
        emit("save", "issues_purchase", issues);
    }

    /**
     * Replays only the entry at index 0. With no list, or an empty one, nothing happens. The first
     * catalog pull in onCoreReady calls this.
     */
    public void restoreIssuePurchasing() {
        ArrayList<HashMap<String, String>> issues = getPurchaseSaveIssues();
        if (issues != null && !issues.isEmpty()) {
            HashMap<String, String> issue = issues.get(0);
            purchaseRestoreIssue(issue);
        }
    }

    /**
     * Fields absent from the map are passed as null. The task object is not kept here. The catalog
     * is refreshed once the registration ends.
     */
    public void purchaseRestoreIssue(HashMap<String, String> issueInfo) {
        // mModelManager is both handed to the task and used in its callback, so this must not run
        // before onCoreReady has created it. The values are read from the map under the keys
        // productId, issueMid, provider, price and receipt, in the order the task takes them.
        new RegisterPurchaseTask(
                new Runnable() {
                    public void run() {
                        mModelManager.pullFromServerHot();
                    }
                },
                mModelManager,
                issueInfo.get("productId"),
                issueInfo.get("issueMid"),
                issueInfo.get("provider"),
                issueInfo.get("price"),
                issueInfo.get("receipt")
        ).execute();
    }

    /**
     * Stores or replaces a pending purchase keyed by "issueMid". An existing entry with the same
     * value is removed and the new map is appended, so a replaced entry moves to the end. For [A,
     * B] and a new A, the list saved is [B, A']. When nothing was saved yet, a new list is
     * started.
     */
    public void onSavePurchaseIssue(Event event) {
        HashMap<String, String>  issueInfo = (HashMap<String, String>) event.params[0];
        ArrayList<HashMap<String, String>> issues = getPurchaseSaveIssues();
        if (issueInfo != null) {
            if (issues != null) {
                Iterator<HashMap<String, String>> it = issues.iterator();
                int index = 0;
                int i = 0;
                boolean found = false;
                while(it.hasNext()){
                    HashMap<String,String> issue = it.next();
                    if(issue.get("issueMid").equals(issueInfo.get("issueMid"))){
                        index = i;
                        found = true;
                    }
                    i++;
                }
                if(found){
                    issues.remove(index);
                }
            } else {
                issues = new ArrayList<HashMap<String, String>>();
            }
            issues.add(issueInfo);
        }
        // A null map still triggers the save of the loaded list, unchanged. When the loaded list
        // is also null, null is emitted.
        this.emit("save", "issues_purchase", issues);
    }



    /**
     * Asks the listeners of "load" for the "issues_purchase" key and uses only the first result,
     * and only if that result is an ArrayList. Any other type, or an empty or null result array,
     * gives null. The save and delete handlers modify whatever list this returns before emitting
     * it to "save".
     */
    public ArrayList<HashMap<String, String>> getPurchaseSaveIssues() {
        ArrayList<HashMap<String, String>> issues = null;
        Object[] res = this.emit("load", "issues_purchase");
        if (res != null && res.length > 0) {
            if (res[0] instanceof ArrayList) {
                issues =  (ArrayList) res[0];
            }
        }
        return issues;
    }


	/**
	 * Closes any open settings menu before the base class switches to the controller under key, so
	 * the menu does not stay over the new screen.
	 */
	@Override
	public void show(String key) {
		
		closeAllMenus();
		
		super.show(key);
	}
	
	/**
	 * Reruns the layout rules with the last stored specs. Before the first real measure both specs
	 * are 0, which makes every computed size 0.
	 */
	protected void onContainerMeasure() {
		this.onContainerMeasure(mContainerWidthMeasureSpec, mContainerHeightMeasureSpec);
	}
	
	/**
	 * "app_container" gets the app container. The auth, billing, rss, about and popup names all
	 * get the same overlay container. A matched name marks the event consumed. An already consumed
	 * event, or an unknown name, returns null.
	 */
	public View onRequestView(Event event) {

		View view = null;
		
		if (!event.consumed) {

			String name = (String) event.params[0];
			
			if (name.equals("app_container")) {
	    		event.consumed = true; 
				view = getAppContainer();
			}
			else if (name.equals("auth_container")) {
	    		event.consumed = true; 
				view = getOverlayContainer();
			}
			else if (name.equals("billing_container")) {
	    		event.consumed = true; 
				view = getOverlayContainer();
			}
			else if (name.equals("rss_container")) {
	    		event.consumed = true; 
				view = getOverlayContainer();
			}
			else if (name.equals("about_container")) {
	    		event.consumed = true; 
				view = getOverlayContainer();
			}
			else if (name.equals("popup_container")) {
	    		event.consumed = true; 
				view = getOverlayContainer();
			}
		}
		
		return view;
	}
	
	/**
	 * Sizes the overlays from the size part of each spec. A shown auth view takes 80% of each
	 * side, capped at 512 by 600. For 1000 by 800 that is min(800, 512) = 512 by min(640, 600) =
	 * 600, with the frame filling its parent. With no auth view, the frame itself shrinks to that
	 * box, and the shadow is hidden and its drawable dropped.
	 */
	@Override
	protected void onContainerMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Stored first so onContainerMeasure() can repeat this pass later with the same specs.
		mContainerWidthMeasureSpec = widthMeasureSpec;
		mContainerHeightMeasureSpec = heightMeasureSpec;
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if (getCurrentViewController() != null) {
			getCurrentViewController().getTopLayoutHeight();
			getCurrentViewController().getBottomLayoutHeight();
		}
		
		if (mAuthView != null) {
			
			mAuthViewShadow.setVisibility(View.VISIBLE);
			mAuthViewShadow.setBackgroundDrawable(this.getContext().getCore().getDrawable("shadow_cover"));

			// The view and its shadow use the same sizes. The shadow adds 30 px, so 15 px of it
			// shows on each side of the centered view; for 512 by 600 the shadow is 542 by 630.
			mAuthView.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 512), Math.min(height * 8 / 10, 600), Gravity.CENTER));
			mAuthViewShadow.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 512) + 30, Math.min(height * 8 / 10, 600) + 30, Gravity.CENTER));
			mAuthContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
		}
		else if (mAuthContainer != null) {
			
			mAuthViewShadow.setVisibility(View.GONE);
			mAuthViewShadow.setBackgroundDrawable(null);

			mAuthContainer.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 512), Math.min(height * 8 / 10, 600), Gravity.CENTER));
		}
		else {
			mAuthViewShadow.setVisibility(View.GONE);
		}
		
		if (mBillingView != null) {
			
			mBillingViewShadow.setVisibility(View.VISIBLE);
			mBillingViewShadow.setBackgroundDrawable(this.getContext().getCore().getDrawable("shadow_cover"));

			// Billing uses 80% of the width capped at 600 and 90% of the height capped at 650. For
			// 1000 by 800 that gives min(800, 600) = 600 by min(720, 650) = 650, with a 630 by 680
			// shadow.
			mBillingView.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 600), Math.min(height * 9 / 10, 650), Gravity.CENTER));
			mBillingViewShadow.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 600) + 30, Math.min(height * 9 / 10, 650) + 30, Gravity.CENTER));
			mBillingContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
		}
		else if (mBillingContainer != null) {
			
			mBillingViewShadow.setVisibility(View.GONE);
			mBillingViewShadow.setBackgroundDrawable(null);
			
			mBillingContainer.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width * 8 / 10, 600), Math.min(height * 9 / 10, 650), Gravity.CENTER));
		}
		else {
			mBillingViewShadow.setVisibility(View.GONE);
		}
		
		// Pins the settings menu to the right edge at full height and at most 300 px wide. A
		// container narrower than 300 px gives it its whole width.
		if (mSettingsMenu != null) {
			mSettingsMenu.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width, 300), FrameLayout.LayoutParams.FILL_PARENT, Gravity.RIGHT));
		}
	}

	
	/**
	 * Answers a price request with one flat price read from the core's "price_by_issue" string.
	 * The parameters arrive as issue, parent, product, provider. The result event reorders them as
	 * issue, price, parent, product, provider, which matches what onBillingGetIssuePriceResult
	 * reads. A null, empty or blank setting sends no result.
	 */
	public void onBillingGetIssuePrice(Event event) {
		
		Map<String,Object> issue = (Map<String, Object>) event.params[0];
		Map<String,Object> issueParent = (Map<String, Object>) event.params[1];
        Map<String,Object> product = (Map<String, Object>) event.params[2];
        String provider = (String) event.params[3];
		
        String price =  getContext().getCore().getString("price_by_issue");

		if (price != null && !price.trim().equals("")) {
			
		    this.emit("billing_get_issue_price_result", issue, price, issueParent, product, provider);
		}
	}

			
	/**
	 * Opens the reader on the downloaded release of the issue whose id is the first parameter. A
	 * new context is built from random app and user values, and the release is opened from the
	 * model's path for that issue. The reader gets the release path plus the href of the
	 * manifest's first product as its data. A failure before the controller switch is emitted as
	 * an "error" event, and the shown controller stays as it was.
	 */
	public void onReadIssue(Event event) {
		try {
			
			String issueMid = (String) event.params[0];

			ReaderApp.Intent intent = new ReaderApp.Intent(getContext(), ReaderApp.class);
			
			Foundation.FoundationContext ctx = Foundation.createContext(getContext(), Foundation.toApp("" + Math.random()), Foundation.toUsr("" + Math.random()));
			Release release = new Release(ctx, Uri.parse("file://" + this.getModelManager().getIssueReleasePath(issueMid)));
			
			intent.setData(Uri.parse(release.getPath() + "?product=" + release.getManifest().getProducts()[0].getHref()));
			// The app and user values of the context are sent to the reader hex-encoded, next to
			// the data URI.
			intent.putExtra("app", HexBin.encode(ctx.getApp()));
			intent.putExtra("usr", HexBin.encode(ctx.getUsr()));

			getContext().startActivityForResult(intent, 1);
			
			// The key must be read before show("empty"). Otherwise onActivityResult would restore
			// the empty controller's key.
			mControllerBeforeReading = this.getKey(this.getCurrentViewController());
			this.show("empty");
		}
		catch (Throwable e) {
			this.emit("error", e);
		}
	}
	
	/**
	 * Only delegates to the base class.
	 */
	@Override
	public Object[] emit(String type, Event event) {
		
		return super.emit(type, event);
	}
	
	/**
	 * Puts back the controller saved by onReadIssue. The field is then cleared so a later result
	 * does not show the same key again.
	 */
	public void onActivityResult(Event event) {

		this.show(mControllerBeforeReading);

		mControllerBeforeReading = null;
	}
	
	/**
	 * Back presses are handled in layers. A shown billing view closes first, then a shown auth
	 * view. Only when neither is open is back_pressed emitted again to listeners, and the event
	 * counts as used as soon as one listener returns true; null results are skipped. An event that
	 * was already consumed returns false and changes nothing.
	 */
	public boolean onBackPressed(Event event) {
		
		boolean result = false;
		
		if (!event.consumed) {
			
			if (mBillingView != null) {
				
				if (mBillingView instanceof Clearable) {
					((Clearable) mBillingView).clear();
				}
				mBillingContainer.removeView(mBillingView);
				mBillingView = null;
				event.consumed = true;
				result = true;
			}
			else if (mAuthView != null) {
				
				if (mAuthView instanceof Clearable) {
					((Clearable) mAuthView).clear();
				}
				mAuthContainer.removeView(mAuthView);
				mAuthView = null;
				event.consumed = true;
				result = true;
			}
			else {
				Object[] res = this.emit("back_pressed");
				
				for (Object r : res) {
					if (r != null && (Boolean)r) {
						event.consumed = true;
						return true;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Emits the configuration change again with its parameter. Returns true as soon as any
	 * listener returns true, and false otherwise, including when the result array is empty.
	 */
	public boolean onConfigurationChanged(Event event) {
				
		Object[] res = this.emit("configuration_changed", event.params[0]);
		
    	for (Object r : res) {    		
    		if ((Boolean)r) {
    			return true;
    		}
    	}

    	return false;
	}
	
	/**
	 * Emits "destroy" to listeners, then ends the process in two steps: System.exit after 500 ms,
	 * then killProcess on its own pid after 2000 ms if the process is still running. Errors from
	 * either call are ignored.
	 */
	public void onDestroy(Event event) {
		
		this.emit("destroy");
				
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
	        	try {
	        		System.exit(0);
	        	}
	        	catch (Throwable t) {
	        	}
			}
		}, 500);
		
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
	        	try {
	        		android.os.Process.killProcess(android.os.Process.myPid());
	        	}
	        	catch (Throwable t) {
	        	}
			}
		}, 2000);
	}
	
	/**
	 * Optional top and bottom background images are added to their layouts, and the children
	 * layouts are brought to front so the images stay behind the controls. Controllers are mapped
	 * before show("splashscreen") because show takes a key given to map. The model manager is
	 * created only once the splash screen is showing. Its first pull switches to the catalog and
	 * asks for coupons when a user is signed in.
	 */
	public void onCoreReady(Event event) {

		
		String backgroundImageName = this.getAppTopLayoutBackgroundImage();
		if (backgroundImageName != null) {
			getTopLayout().addView(new ImageViewBase(this, backgroundImageName, ScaleType.FIT_XY));
			getTopChildrenLayout().bringToFront();
		}

		backgroundImageName = this.getAppBottomLayoutBackgroundImage();
		if (backgroundImageName != null) {
			getBottomLayout().addView(new ImageViewBase(this, backgroundImageName, ScaleType.FIT_XY));
			getBottomChildrenLayout().bringToFront();
		}
		
		
		map("splashscreen", new SplashScreenController(this));
		map("catalog", new CatalogViewController(this));
		map("library", new LibraryViewController(this));
		map("empty", new EmptyViewController(this));
		map("refresh", new RefreshViewController(this));
		
		show("splashscreen");
		
		mModelManager = new ModelManager(getContext(), this, false, new Runnable() {			
			@Override
			public void run() {
			}
		});
		
		mModelManager.pullFromServer(new Runnable() {				
			@Override
			public void run() {
				
				if (StandPlugin.this.isAuthenticated()) {
	            	StandPlugin.this.emit("billing_retrieve_coupons");
				}
     	    	StandPlugin.this.show("catalog");

				// Pending saved purchases are handed on once the catalog is loaded (the model's
				// tasks share one HTTP client, which each closes when it ends).
				restoreIssuePurchasing();
			}									
		}, false);
	}

	/**
	 * Shows the refresh controller while the catalog is pulled again, then returns to the catalog.
	 * Unlike the first pull, it does not replay saved purchases.
	 */
	public void refreshCatalog() {
		
		show("refresh");

		mModelManager.pullFromServer(new Runnable() {				
			@Override
			public void run() {
				
				if (StandPlugin.this.isAuthenticated()) {
					StandPlugin.this.emit("billing_retrieve_coupons");
				}
				StandPlugin.this.show("catalog");
			}									
		}, false);
	}
	
	/**
	 * True if any listener of "auth_is_authenticated" returned true. An empty result array gives
	 * false.
	 */
	public boolean isAuthenticated() {
		
		Object[] res = this.emit("auth_is_authenticated");
		
		for (Object r : res) {
			if ((Boolean) r) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The first non-null result from listeners of "auth_get_login" wins, and null is returned when
	 * none is found. getPassword, getMember and getPackInfos follow the same rule with their own
	 * events.
	 */
	public String getLogin() {
		
		Object[] res = this.emit("auth_get_login");
		
		for (Object r : res) {
			if (r != null) {
				return (String) r;
			}
		}
		
		return null;
	}
	
	public String getPassword() {
		
		Object[] res = this.emit("auth_get_password");
		
		for (Object r : res) {
			if (r != null) {
				return (String) r;
			}
		}
		
		return null;
	}
	
	public String getMember() {
		
		Object[] res = this.emit("auth_get_member");
		
		for (Object r : res) {
			if (r != null) {
				return (String) r;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Slides the settings menu out to the right by its own width and fades out the overlay over
	 * 300 ms. Both views are removed from their parents after the same 300 ms. They are captured
	 * in locals because the fields are nulled at once, which lets onRequestSettings build a new
	 * menu while the old one is still animating. With no menu open, the call only nulls the
	 * fields.
	 */
	public void closeAllMenus() {
		
		if (mSettingsMenu != null && mSettingsOverlay != null) {			
			
			final FrameLayout overlay = mSettingsOverlay;
			final LinearLayout menu = mSettingsMenu;
			
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(300);
			overlay.startAnimation(fadeOut);
			
			TranslateAnimation slideOut = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			slideOut.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOut.setDuration(300);
			menu.startAnimation(slideOut);

			mHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					((ViewGroup) overlay.getParent()).removeView(overlay);
					((ViewGroup) menu.getParent()).removeView(menu);
				}
			}, 300);
		}
		
		mSettingsOverlay = null;
		mSettingsMenu = null;
	}
	
	/**
	 * Builds and opens the settings menu only when none is open; a request while it is open does
	 * nothing. The menu is a vertical list of text items. Each item acts on ACTION_DOWN and
	 * consumes every touch event. The list sits over a dimming overlay, and touching the overlay
	 * closes the menu.
	 */
	public void onRequestSettings(Event event) {
				
		if (mSettingsMenu == null) {

			mSettingsOverlay = new FrameLayout(getContext());
			// In this ARGB value, alpha 0x88 over black dims the screen behind the menu by about
			// half.
			mSettingsOverlay.setBackgroundColor(0x88000000);
			mSettingsOverlay.setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					closeAllMenus();
					return true;
				}
			});
			
			mSettingsMenu = new LinearLayout(getContext());
			mSettingsMenu.setOrientation(LinearLayout.VERTICAL);
			mSettingsMenu.setBackgroundDrawable(this.getContext().getCore().getDrawable("tile_dark_repeat"));
			
			// Smartphone screens get smaller item text: 11 instead of 18.
			int textSize = this.getContext().isSmartphoneScreen() ? 11 : 18;

			final StandPlugin plugin = this;
			
			TextView offers = new TextView(getContext());
			offers.setTextColor(Color.WHITE);
			offers.setText("Les offres");
			offers.setTextSize(textSize);
			offers.setTextColor(Color.WHITE);
			offers.setPadding(16, 12, 16, 12);
			// The listener keeps its own reference to the offers panel, so repeated taps open only
			// one. The Runnable handed to the panel sets the reference back to null, after which a
			// tap can open a new panel.
			offers.setOnTouchListener(new OnTouchListener() {
				
				private OffersView mOffersView = null;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						if (mOffersView == null) {
							mOffersView = new OffersView(plugin, new Runnable() {								
								@Override
								public void run() {
									mOffersView = null;
								}
							});
							plugin.getAppContainer().addView(mOffersView);
							mOffersView.bringToFront();
						}
					}
					
			    	return true;
				}
			});
			mSettingsMenu.addView(offers);
			
			TextView suggestions = new TextView(getContext());
			suggestions.setTextColor(Color.WHITE);
			suggestions.setText("Vos suggestions");
			suggestions.setTextSize(textSize);
			suggestions.setTextColor(Color.WHITE);
			suggestions.setPadding(16, 12, 16, 12);
			suggestions.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Opens the system chooser for a send intent with a preset recipient and
                        // subject and an empty body. The support and share items build the same
                        // intent with other subjects.
                        final Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@newsstand.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "SUGGESTIONS - application android");
                        i.putExtra(Intent.EXTRA_TEXT, "");
                        getContext().startActivity(Intent.createChooser(i, ""));
					}
					
					return true;
				}
			});
			mSettingsMenu.addView(suggestions);

			TextView support = new TextView(getContext());
			support.setTextColor(Color.WHITE);
			support.setText("Support client");
			support.setTextSize(textSize);
			support.setTextColor(Color.WHITE);
			support.setPadding(16, 12, 16, 12);
			support.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        final Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@newsstand.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "SUPPORT CLIENT - application android");
                        i.putExtra(Intent.EXTRA_TEXT, "");
                        getContext().startActivity(Intent.createChooser(i, ""));
					}

					return true;
				}
			});
			mSettingsMenu.addView(support);
			
			TextView cgu = new TextView(getContext());
			cgu.setTextColor(Color.WHITE);
			cgu.setText("CGU/CGV");
			cgu.setTextSize(textSize);
			cgu.setTextColor(Color.WHITE);
			cgu.setPadding(16, 12, 16, 12);
			// Same single-instance pattern as the offers item, for the CGU panel.
			cgu.setOnTouchListener(new OnTouchListener() {
				
				private CGUView mCGUView = null;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						if (mCGUView == null) {
							mCGUView = new CGUView(plugin, new Runnable() {								
								@Override
								public void run() {
									mCGUView = null;
								}
							});
							plugin.getAppContainer().addView(mCGUView);
							mCGUView.bringToFront();
						}
					}
					
			    	return true;
				}
			});
			mSettingsMenu.addView(cgu);

			TextView share = new TextView(getContext());
			share.setTextColor(Color.WHITE);
			share.setText("Partager cette application");
			share.setTextSize(textSize);
			share.setTextColor(Color.WHITE);
			share.setPadding(16, 12, 16, 12);
			share.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        final Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@newsstand.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "Cette personne vous recommande l'application Kiosque");
                        i.putExtra(Intent.EXTRA_TEXT, "");
                        getContext().startActivity(Intent.createChooser(i, ""));
					}

					return true;
				}
			});
			mSettingsMenu.addView(share);
			
			TextView about = new TextView(getContext());
			about.setTextColor(Color.WHITE);
			about.setText("À propos");
			about.setTextSize(textSize);
			about.setTextColor(Color.WHITE);
			about.setPadding(16, 12, 16, 12);
			// Same single-instance pattern as the offers item, for the about panel.
			about.setOnTouchListener(new OnTouchListener() {
				
				private AboutView mAboutView = null;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						if (mAboutView == null) {
							mAboutView = new AboutView(plugin, new Runnable() {								
								@Override
								public void run() {
									mAboutView = null;
								}
							});
							plugin.getAppContainer().addView(mAboutView);
							mAboutView.bringToFront();
						}
					}
					
			    	return true;
				}
			});
			mSettingsMenu.addView(about);
			
			TextView moreInfos = new TextView(getContext());
			moreInfos.setTextColor(Color.WHITE);
			moreInfos.setText("Plus d'infos sur le blog Kiosque");
			moreInfos.setTextSize(textSize);
			moreInfos.setTextColor(Color.WHITE);
			moreInfos.setPadding(16, 12, 16, 12);
			moreInfos.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// Opens the blog address in whichever activity handles a VIEW intent for
						// it.
						final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.newsstand.example"));
						getContext().startActivity(browserIntent);
					}
					
			    	return true;
				}
			});
			mSettingsMenu.addView(moreInfos);

			// The overlay is added before the menu so the menu sits above it. Both are brought to
			// front over the controller layout's other children.
			this.getControllerLayout().addView(mSettingsOverlay);
			this.getControllerLayout().addView(mSettingsMenu);
			mSettingsOverlay.bringToFront();
			mSettingsMenu.bringToFront();
			
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(300);
			mSettingsOverlay.startAnimation(fadeIn);
			
			// Slides in from one menu width to the right of its final place, the reverse of the
			// closeAllMenus animation.
			TranslateAnimation slideIn = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			slideIn.setInterpolator(new AccelerateDecelerateInterpolator());
			slideIn.setDuration(300);
			mSettingsMenu.startAnimation(slideIn);
			
			// Rerunning the measure rules with the stored specs applies the right-aligned, 300 px
			// width cap to the menu just added.
			onContainerMeasure();
		}
	}
	
	/**
	 * Shows the account dialog when a user is signed in. Otherwise it emits "auth_login" with the
	 * overlay container. Open menus are closed first in both cases.
	 */
	public void onRequestProfile(Event event) {
		
		closeAllMenus();
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
		
		if (this.isAuthenticated()) {

			dialogBuilder.setTitle("Mon compte");
			// A fixed two-row adapter. Row 0 shows the login; row 1 shows the pack information
			// rendered as HTML, or an empty view when there is none. Each row gets a listener that
			// consumes every touch, so the rows do not react to taps.
			dialogBuilder.setAdapter(new BaseAdapter() {				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					switch (position) {
					
						case 0:
							
							convertView = new TextView(getContext());
							((TextView) convertView).setText("Compte : " + getLogin());
							((TextView) convertView).setGravity(Gravity.CENTER);
							((TextView) convertView).setTextSize(getContext().isSmartphoneScreen() ? 12 : 22);
							((TextView) convertView).setTextColor(Color.BLACK);
							((TextView) convertView).setPadding(16, 16, 16, 16);
							convertView.setOnTouchListener(new View.OnTouchListener() {								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});

							break;
	
						case 1:

							// Fetched again through billing_get_pack_infos each time the row is
							// built.
							String packInfos = getPackInfos();
							if (packInfos != null && !packInfos.equals("")) {
								
								convertView = new TextView(getContext());
								((TextView) convertView).setText(Html.fromHtml(packInfos));
								((TextView) convertView).setGravity(Gravity.CENTER);
								((TextView) convertView).setTextSize(getContext().isSmartphoneScreen() ? 12 : 22);
								((TextView) convertView).setTextColor(Color.BLACK);
								((TextView) convertView).setPadding(16, 16, 16, 16);
							}
							else {
								
								convertView = new View(getContext());
							}
							
							convertView.setOnTouchListener(new View.OnTouchListener() {								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});
							
							break;
					}
					
					return convertView;
				}

				@Override
				public long getItemId(int position) {
					
	    			return 0;
				}

				@Override
				public Object getItem(int position) {
					
	    			return null;
				}

				@Override
				public int getCount() {
					
					return 2;
				}
			}, new DialogInterface.OnClickListener() {								
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			// The positive button only closes the dialog. The negative one emits "auth_logout".
			AlertDialog accountDialog = dialogBuilder.create();
			accountDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Fermer", new DialogInterface.OnClickListener() {								
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			});
			accountDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Se déconnecter", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					
					StandPlugin.this.emit("auth_logout");
				}
			});
			
			accountDialog.show();			
		}
		else {

			this.emit("auth_login", getOverlayContainer());
		}
	}
	
	public String getPackInfos() {
		
		Object[] res = this.emit("billing_get_pack_infos");
		
		for (Object r : res) {
			if (r != null) {
				return (String) r;
			}
		}
		
		return null;
	}
	
	/**
	 * Adds the view given as first parameter to the auth frame. A null parameter just leaves
	 * mAuthView null. The view's size and the shadow come from onContainerMeasure, which reads
	 * mAuthView.
	 */
	public void onAuthShowView(Event event) {
		
		mAuthView = (View) event.params[0];
		if (mAuthView != null) {
			mAuthContainer.addView(mAuthView);
			mAuthView.bringToFront();
		}
	}
	
	/**
	 * Removes the auth view, then emits request_profile if the user is signed in at that point.
	 */
	public void onAuthHideView(Event event) {
		
		if (mAuthView != null) {
			if (mAuthView instanceof Clearable) {
				((Clearable) mAuthView).clear();
			}
			mAuthContainer.removeView(mAuthView);
			mAuthView = null;
		}

		if (this.isAuthenticated()) {

			this.emit("request_profile");
		}
	}
	
	/**
	 * Same as onAuthShowView, for the billing frame and mBillingView.
	 */
	public void onBillingShowView(Event event) {
		
		mBillingView = (View) event.params[0];
		if (mBillingView != null) {
			mBillingContainer.addView(mBillingView);
			mBillingView.bringToFront();
		}
	}
	
	/**
	 * Same as the first half of onAuthHideView. No follow-up event is emitted.
	 */
	public void onBillingHideView(Event event) {
		
		if (mBillingView != null) {
			if (mBillingView instanceof Clearable) {
				((Clearable) mBillingView).clear();
			}
			mBillingContainer.removeView(mBillingView);
			mBillingView = null;
		}
	}
	
	/**
	 * Any auth or billing state change triggers a hot catalog pull from the server. Both handlers
	 * need mModelManager, which onCoreReady sets.
	 */
	public void onAuthStateChanged(Event event) {

		mModelManager.pullFromServerHot();
	}
		
	public void onBillingStateChanged(Event event) {

		mModelManager.pullFromServerHot();
	}
	
	/**
	 * Stores the price in the model against the issue's "mid". It then emits issue_price_updated
	 * with the same id and price.
	 */
	public void onBillingGetIssuePriceResult(Event event) {
		
		Map<String, Object> issue = (Map<String, Object>) event.params[0];
		String issueMid = (String) issue.get("mid");
		String price = (String) event.params[1];
		
		this.getModelManager().setIssuePrice(issueMid, price);
		this.emit("issue_price_updated", issueMid, price);
	}
	
	/**
	 * On success, the user is told, listeners get issue_just_purchasing with the issue id, and a
	 * status check is scheduled. On failure, the alert shown depends on whether the third
	 * parameter is the coupon retrieval message.
	 */
	public void onBillingPurchaseIssueResult(Event event) {
		
		final Map<String, Object> issue = (Map<String, Object>) event.params[0];
		String result = (String) event.params[1];
		String message = (String) event.params[2];
		
		if (result != null  &&  result.equals("success")) {
			DialogUtil.alert(getContext(), "Votre achat s'est effectué avec succès.");
				
			this.emit("issue_just_purchasing", issue.get("mid"), "purchasing");
			Runnable r = new Runnable() {				
				@Override
				public void run() {
					if (StandPlugin.this.getModelManager().getIssueStatus(issue).equals("downloadable")) {
						
						StandPlugin.this.emit("request_issue", new Object[] { issue.get("mid") });
					}
				}
			};
			// The same Runnable is posted at 0, 100, … 9900 ms, so the status is checked 100 times
			// over about ten seconds. Each check that finds the issue "downloadable" emits
			// request_issue.
			for (int i = 0; i < 100; ++i) {				
				mHandler.postDelayed(r, i * 100);
			}
		}
		else {
			if (message != null  &&  message.equals("could not retrieve coupons")) {
				
				DialogUtil.alert(getContext(), "Désolé, votre demande n'a pas aboutie. Veuillez vérifier que vous êtes bien connecté à internet.");
			}
			else {
				DialogUtil.alert(getContext(), "Désolé, votre achat n'a pas abouti. Veuillez vérifier que les informations saisies sont correctes ou que vous êtes bien connecté à internet");
			}
		}
    }

		
	/**
	 * Null until onCoreReady creates it.
	 */
	public ModelManager getModelManager() {
		
		return mModelManager;
	}

	public BillingManager getBillingManager() {
		
		return null;
	}
	

	/**
	 * Reads the same "point_of_sale" key as getPointOfSale.
	 */
	public String getBusiness() {
		
	    return getCore().getString("point_of_sale");
	}
	
	public String getPointOfSale() {
		
	    return getCore().getString("point_of_sale");
	}

	public String getPointOfSaleSlug() {
		
	    return getCore().getString("point_of_sale_slug");
	}

	public String getBasicAuth() {
		
	    return getCore().getString("basic_auth");
	}

	/**
	 * Each getter from here down reads one setting from the core under a fixed key, and nothing is
	 * cached here.
	 */
	public boolean isCatalogWithSummaries() {
		
	    return getCore().getBoolean("catalog_with_summaries");
	}

	public boolean isMultiTitleCatalog() {
		
	    return getCore().getBoolean("multi_title_catalog");
	}

	public boolean isBiTitleCatalog() {
		
	    return getCore().getBoolean("bi_title_catalog");
	}

	public int getNumIssues() {
		
	    return getCore().getInteger("num_issues");
	}

	public boolean shouldShowWeekDay() {
		
	    return getCore().getBoolean("show_week_day");
	}
	
	/**
	 * On smartphone screens "_small" is appended, so the key becomes
	 * grid_num_columns_portrait_small. The other three grid getters use the same rule.
	 */
	public int getGridNumColumnsPortrait() {
		
	    return getCore().getInteger("grid_num_columns_portrait" + (getContext().isSmartphoneScreen() ? "_small" : ""));
	}
	
	public int getGridNumRowsPortrait() {
		
	    return getCore().getInteger("grid_num_rows_portrait" + (getContext().isSmartphoneScreen() ? "_small" : ""));
	}
	
	public int getGridNumColumnsLandscape() {
		
	    return getCore().getInteger("grid_num_columns_landscape" + (getContext().isSmartphoneScreen() ? "_small" : ""));
	}
	
	public int getGridNumRowsLandscape() {
		
	    return getCore().getInteger("grid_num_rows_landscape" + (getContext().isSmartphoneScreen() ? "_small" : ""));
	}
	
	public String getCatalogBackgroundImage() {
		
	    return getCore().getString("catalog_background_image");
	}
	
	public String getSummaryBackgroundImage() {
		
	    return getCore().getString("summary_background_image");
	}
	

	public int getAppTopLayoutHeight() {
		
	    return getCore().getInteger("app_top_layout_height");
	}
	
	/**
	 * Read as a plain integer setting, not through getColor like getSplashScreenIndicatorColor.
	 */
	public int getAppTopLayoutBackgroundColor() {
		
	    return getCore().getInteger("app_top_layout_background_color");
	}

	public String getAppTopLayoutBackgroundImage() {
		
	    return getCore().getString("app_top_layout_background_image");
	}
	
	public int getAppBottomLayoutHeight() {
		
	    return getCore().getInteger("app_bottom_layout_height");
	}
	
	public int getAppBottomLayoutBackgroundColor() {
		
	    return getCore().getInteger("app_bottom_layout_background_color");
	}

	public String getAppBottomLayoutBackgroundImage() {
		
	    return getCore().getString("app_bottom_layout_background_image");
	}
	
	public String getCopyrightImage() {
		
	    return getCore().getString("copyright_image");
	}
	
	public String getCatalogIconImage() {
		
	    return getCore().getString("app_catalog_icon_image");
	}
	
	public String getLibraryIconImage() {
		
	    return getCore().getString("app_library_icon_image");
	}
	
	public String getProfileIconImage() {
		
	    return getCore().getString("app_profile_icon_image");
	}
	
	public String getSettingsIconImage() {
		
	    return getCore().getString("app_settings_icon_image");
	}
	
	public String getSupplementIconImage() {
		
	    return getCore().getString("app_supplement_icon_image");
	}

	public String getPreviousIssuesIconImage() {
		
	    return getCore().getString("app_previous_issues_icon_image");
	}

	public String getSummaryIconImage() {
		
	    return getCore().getString("app_summary_icon_image");
	}

	public String getCoverIconImage() {
		
	    return getCore().getString("app_cover_icon_image");
	}

	public String getLibraryHrImage() {
		
	    return getCore().getString("app_library_hr_image");
	}
	
	public String getTagPurchasedImage() {
		
	    return getCore().getString("tag_purchased_image");
	}

	/**
	 * The second argument supplies "tag_purchased_image" as the default when
	 * "tag_downloaded_image" gives no value.
	 */
	public String getTagDownloadedImage() {

		return getCore().getString("tag_downloaded_image", getCore().getString("tag_purchased_image"));
	}

	public String getTagSupplementImage() {
		
	    return getCore().getString("tag_supplement_image");
	}
	
	public String getTagFreeImage() {
		
	    return getCore().getString("tag_free_image");
	}
	
	public String getTagPreviousImage() {
		
	    return getCore().getString("tag_previous_image");
	}
	
	public String getSplashScreenPortraitImage() {
		
	    return getCore().getString("splashscreen_portrait_image");
	}
	
	public String getSplashScreenLandscapeImage() {
		
	    return getCore().getString("splashscreen_landscape_image");
	}

	public float getSplashScreenPortraitIndicatorX() {
		
	    return getCore().getFloat("splashscreen_portrait_indicator_x");
	}
	
	public float getSplashScreenPortraitIndicatorY() {
		
	    return getCore().getFloat("splashscreen_portrait_indicator_y");
	}

	public float getSplashScreenLandscapeIndicatorX() {
		
	    return getCore().getFloat("splashscreen_landscape_indicator_x");
	}
	
	public float getSplashScreenLandscapeIndicatorY() {
		
	    return getCore().getFloat("splashscreen_landscape_indicator_y");
	}
	
	public float getSplashScreenPortraitCopyrightY() {
		
	    return getCore().getFloat("splashscreen_portrait_copyright_y");
	}
	
	public float getSplashScreenPortraitCopyrightHeight() {
		
	    return getCore().getFloat("splashscreen_portrait_copyright_height");
	}

	public float getSplashScreenLandscapeCopyrightY() {
		
	    return getCore().getFloat("splashscreen_landscape_copyright_y");
	}
	
	public float getSplashScreenLandscapeCopyrightHeight() {
		
	    return getCore().getFloat("splashscreen_landscape_copyright_height");
	}

	public String getEmptySummaryPage() {
		
	    return getCore().getString("empty_summary_page");	    
	}
	
	/**
	 * Read through the core's color accessor, not as a plain integer setting.
	 */
	public int getSplashScreenIndicatorColor() {
		
	    return getCore().getColor("splashscreen_indicator_color");
	}

	
	public boolean showTagWhenAuthenticated() {
		
	    return getCore().getBoolean("show_tag_when_authenticated");
	}
}
