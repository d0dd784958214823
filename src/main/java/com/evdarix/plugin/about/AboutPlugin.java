/*
 * Adds an about button to the app's top bar and opens an about popup when it is touched. The
 * constructor wires event names to the handler methods. onPopulateLayout inserts the button's
 * entry into the top layout, onRequestView supplies the button view itself, and its touch opens an
 * AboutView inside the container that another component returns for the "about_container" view
 * request. The back key closes the popup, and the popup's close callback clears mAboutView so the
 * next request builds a fresh one.
 */
package com.evdarix.plugin.about;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;
import com.evdarix.plugin.core.ViewInfo;

import java.util.ArrayList;

public class AboutPlugin extends Plugin {
	/**
	 * The open popup, or null; at most one exists at a time.
	 */
	private AboutView mAboutView;
	private ImageViewBase mAbout;
    public boolean mDidAuthenticate;
	
	public AboutPlugin(ActivityBase context) {
		super(context);
		
		listen(context);

		bind("back_pressed").of(context).to("onBackPressed");
		
		bind("custom_about_show").to("onShowCustomAbout");
		
		bind("request_view").to("onRequestView");
		bind("populate_layout").to("onPopulateLayout");
	}
	
	/**
	 * Closes the popup only when it is open and no earlier handler has consumed the event; marking
	 * the event consumed and returning true tells the rest of the chain that the back press is
	 * handled.
	 */
	public boolean onBackPressed(Event event) {
		boolean consumed = false;

		if (!event.consumed && mAboutView != null) {
			mAboutView.close();
			event.consumed = consumed = true;
		}

		return consumed;
	}
	
    /**
     * Does nothing while a popup is open. The event is not read, which lets the button's touch
     * listener pass null.
     */
    public void onShowCustomAbout(Event event) {
        if (mAboutView == null) {
            mAboutView = new AboutView(this, new Runnable() {
                public void run() {
                	mAboutView = null;
                }
            });

            getAboutContainer().addView(mAboutView);
            mAboutView.bringToFront();
        }
    }
    
    public synchronized void onPopulateLayout(Event event) {

		// There are many components requesting parts for the display, discriminate by the 'top_layout' argument
		if (event.params[0] == "top_layout") {

			// Extract the layout object into an easy to use collection
			@SuppressWarnings("unchecked")
			ArrayList<ViewInfo> layout = (ArrayList<ViewInfo>) event.params[2];

			// Create the new item to insert by [ 'name', 'align' ]
			ViewInfo aboutButton = new ViewInfo("about_button", "right");

			// Detect the profile button and remember its position
			int i = 0, profileIndex = 0;
			// If several entries match, profileIndex ends at the last one. For [logo,
			// profile_button, menu] the index is 1, and the layout becomes [logo, about_button,
			// profile_button, menu].
			boolean hasProfileButton = false;
			for(ViewInfo view : layout) {
				if(view.name == "profile_button") {
					hasProfileButton = true;
					profileIndex = i;
				}
				i++;
			}

			if (hasProfileButton) {
				// insert the about button before the profile button
				layout.add(profileIndex, aboutButton); 
			} else {
				// ... just add it to the end of the layout
				layout.add(aboutButton); 
			}
		}
	}

	/**
	 * Asks the listeners of "request_view" for "about_container" and takes the first non-null
	 * answer as the popup host; returns null if no listener answers with a view.
	 */
	protected FrameLayout getAboutContainer() {
		FrameLayout about = null;

		for (Object view : emit("request_view", "about_container")) {
			if (view != null) {
				about = (FrameLayout)view;
				break;
			}
		}

		return about;
	}
    
    /**
     * Answers only unconsumed requests for "about_button"; any other name gets null, which is the
     * answer getAboutContainer's loop skips. The button is built once, and the same view is
     * returned on later requests.
     */
    public View onRequestView(Event event) {
        ImageViewBase about = null;

        if (!event.consumed && ((String)event.params[0]).equals("about_button")) {
            if (mAbout == null) {
                mAbout = new ImageViewBase(this, getCore().getString("app_settings_icon_image"), ImageView.ScaleType.CENTER_INSIDE);
                mAbout.setPadding(8, 14, 8, 14);
            }
            
            // The listener is replaced on each request. Returning false leaves the touch to the
            // view, and because every touch action calls onShowCustomAbout, the extra calls do
            // nothing while the popup is open.
            mAbout.setOnTouchListener(new View.OnTouchListener() { 
            	
                public boolean onTouch(View v, MotionEvent event) {
                	onShowCustomAbout(null);
                	
                	return false;
                }
            });

            about = mAbout;
        }

        return about;
    }
}
