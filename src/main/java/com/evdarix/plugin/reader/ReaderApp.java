/*
 * Full-screen activity that registers a set of named plugins, reads launch settings and a listener
 * from its intent, and then either shows a magazine view for a product with material or hands
 * everything to the older ReaderV1 activity and finishes. Launch values travel as normal extras,
 * except the listener, which lives in a process-wide table owned by the nested Intent class and is
 * found through the int "intentKey" extra. onCreate needs a content Uri, and the optional
 * "product" query parameter chooses between the two paths. A listener, when present, gets onFinish
 * from onDestroy whichever path ran.
 */
package com.evdarix.plugin.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evdarix.api.activity.ActivityBase;
import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import com.evdarix.old.reader.IReaderListener;
import com.evdarix.plugin.audio.AudioPlugin;
import com.evdarix.plugin.core.CorePlugin;
import com.evdarix.plugin.debug.DebugPlugin;
import com.evdarix.plugin.gallery.GalleryPlugin;
import com.evdarix.plugin.imageloader.ImageLoaderPlugin;
import com.evdarix.plugin.reader.locale.I18N;
import com.evdarix.plugin.reader.model.material.Material;
import com.evdarix.plugin.reader.view.magazine.MagazineViewController;
import com.evdarix.plugin.video.VideoPlugin;
import com.evdarix.plugin.webview.WebViewPlugin;

import java.util.Hashtable;

/**
 * Uses a ReaderPlugin as owner; getProduct stays null unless onCreate reached the product branch.
 */
public class ReaderApp extends ActivityBase
{
	/**
	 * Log tag, also used by the nested Intent class when it logs its object table.
	 */
	public static final String TAG				= "MLReader";

	/**
	 * Extra names read by onCreate: app, usr and key as strings, position as int, zoom as float or
	 * int.
	 */
	public static final String EXTRA_APP 		= "app";
	public static final String EXTRA_USR 		= "usr";
	public static final String EXTRA_KEY 		= "key";
	public static final String EXTRA_POSITION 	= "position";
	public static final String EXTRA_ZOOM 		= "zoom";
	/**
	 * This name is not read from the Bundle; it is looked up in the object table of
	 * ReaderApp.Intent.
	 */
	public static final String EXTRA_LISTENER 	= "listener";

	//  ----------------------------------------------------------------------------------------------------------------------
	//  OVERWRITES
	//  ----------------------------------------------------------------------------------------------------------------------

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, and readMagazine sets
        // one later, so this stays ahead of the routing below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        I18N.init();

        // Created before the registrations because the "reader" entry is taken from getOwner().
        mOwner = new ReaderPlugin(this);

		set("reader" , getOwner());
		set("video" , new VideoPlugin(this));
		set("gallery" , new GalleryPlugin(this));
		set("image_loader" , new ImageLoaderPlugin(this));
		set("webview" , new WebViewPlugin(this));
		set("core" , new CorePlugin(this));
		set("audio" , new AudioPlugin(this));
		set("debug" , new DebugPlugin(this, TAG));

		get("core").listen("reader");
		get("reader").listen("video","gallery","webview","core","audio");
		get("debug").listen("core","reader","video","audio","gallery","image_loader","webview");
		get("video").listen("core","reader");
		get("audio").listen("core","reader");
		get("gallery").listen("core","reader","image_loader");
		get("image_loader").listenToAll();
		get("webview").listen("core","reader");

        android.content.Intent intent = getIntent();
        mApp                        = intent.getStringExtra(EXTRA_APP);
        mUsr                        = intent.getStringExtra(EXTRA_USR);
        mKey                        = intent.getStringExtra(EXTRA_KEY);
        // Defaults to page 1 when absent; readMagazine clamps the value later.
        mPosition                   = intent.getIntExtra(EXTRA_POSITION,1);
        // Accepts zoom stored as either float or int: Bundle returns the float default when the
        // stored type differs, so an int 2 gives getIntExtra 2, which becomes 2.0, and with no
        // extra at all the result is 1.0.
        mZoom                       = intent.getFloatExtra(EXTRA_ZOOM,intent.getIntExtra(EXTRA_ZOOM,1));
		// Resolves to the nested ReaderApp.Intent, so a listener is found only when the launching
		// intent was built as one in this process and its intentKey extra arrived; otherwise this
		// is null.
		Object listener = Intent.getObjectExtra(intent, EXTRA_LISTENER, null);
		if (listener != null)
		{
			// Two listener kinds are accepted; any other object is ignored and mListener stays
			// null.
			if (listener instanceof IReaderAppListener)
				mListener = (IReaderAppListener) listener;
			else if (listener instanceof IReaderListener)
			{
				final IReaderListener readerListener = (IReaderListener) listener;
				// Adapts the older listener: positions go to onChangePage, zoom to
				// onChangeFontSize, and finish passes through unchanged.
				mListener = new IReaderAppListener()
				{
					@Override
					public void onChangePosition(int pageno)
					{
						readerListener.onChangePage(pageno);
					}
					
					@Override
					public void onChangeZoom(float zoomFactor)
					{
						readerListener.onChangeFontSize(zoomFactor);
					}
					
					@Override
					public void onFinish()
					{
						readerListener.onFinish();
					}
				};
			}
		}

        mUri                        = intent.getData();
        // Without data the activity stays empty, and a listener picked up above still receives
        // onFinish from onDestroy.
        if (mUri == null)
        {
            MLLog.e(TAG,ExceptionFormatter.getStackTrace("ReaderApp requires a content Uri to work"));
            return;
        }
        String path                 = mUri.getPath();
        // A "product" query parameter selects a product inside the release at the Uri path.
        // Without it readBook hands the Uri on to the older reader.
        if (mUri.getQueryParameter("product") != null)
        {
            // The app and user strings go to the Foundation context exactly as they arrived in the
            // extras.
            Foundation.FoundationContext  foundationContext = Foundation.createContext(this,mApp,mUsr);
            Release release                                 = new Release(foundationContext, Uri.parse("file://" + path));
            Product product                                 = release.getManifest().getProduct(mUri.getQueryParameter("product"));
            // The key goes to the product only when one was passed in the extras.
            if (mKey != null)
                product.setBlobIfNeeded(mKey);

            // Stored before routing so getProduct answers on both the magazine and the book path
            // of this branch.
            mProduct                    = product;
            // A product without material still falls back to readBook even though it was resolved
            // here.
            if (Material.isProductWithMaterial(product))
                readMagazine(product);
            else
                readBook();
        }
        else
            readBook();
    }

	/**
	 * Null until onCreate has created the plugin.
	 */
	public ReaderPlugin getOwner()
	{
		return mOwner;
	}

	/**
	 * Always true in this class.
	 */
	public boolean isEnrichmentActive()
	{
		return true;
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	//  INTERFACE
	//  ----------------------------------------------------------------------------------------------------------------------

	public Product getProduct() { return mProduct; }

	//  ----------------------------------------------------------------------------------------------------------------------
	//  IMPLEMENTATION
	//  ----------------------------------------------------------------------------------------------------------------------

	protected void readMagazine(Product product)
	{
        // Positions of 10000 or more restart at page 1, and Math.max below lifts 0 or negatives to
        // 1: 12000 becomes 1, 0 becomes 1, and 5 stays 5.
        if (mPosition >= 10000)
            mPosition   = 1;

        MagazineViewController view     = new MagazineViewController(this,product,Math.max(1,mPosition),mZoom,mListener);
        setContentView(view);
        // The view is also registered through setActivityListener, and RESULT_OK is set as soon as
        // it is shown.
        setActivityListener(view);
        setResult(RESULT_OK);
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	protected void readBook()
	{
        // The older reader shows what ReaderApp cannot (an EPUB). It gets the same data and extras,
        // the listener through its own object table, and it answers the caller of this activity.
        com.evdarix.old.reader.ReaderV1.Intent intent  = new com.evdarix.old.reader.ReaderV1.Intent(this, com.evdarix.old.reader.ReaderV1.class);
        // Reads the intentKey the new intent already carries (-1 if none) before putExtras copies
        // this activity's extras. Those extras include the caller's intentKey when the caller
        // launched with ReaderApp.Intent, so putting the saved value back keeps the new intent
        // pointing at its own entry.
        int key                                         = intent.getIntExtra("intentKey", -1);
        intent.setData(getIntent().getData());
        // Copies every extra of the launching intent, including position, zoom and key.
        intent.putExtras(getIntent());
        intent.putExtra("intentKey", key);
        if (mListener != null)
            intent.putExtra(EXTRA_LISTENER, mListener);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        // finish() right after startActivity removes this activity, so onDestroy runs and calls
        // the listener's onFinish while the older reader holds the same listener.
        finish();
	}

    //  ----------------------------------------------------------------------------------------------------------------------
    //  PUBLIC
    //  ----------------------------------------------------------------------------------------------------------------------

    public static class Intent extends android.content.Intent
	{
        /**
         * Each constructor calls initObjects after the superclass one, so every instance gets its
         * own empty entry in the shared table.
         */
        public Intent()
        {
            super();
            initObjects();
        }

        public Intent(Context packageContext, Class<?> cls)
        {

            super(packageContext, cls);
            initObjects();
        }

        /**
         * The superclass copy brings over other's extras, including its intentKey, but initObjects
         * then stores a new key, so the copy does not share other's objects.
         */
        public Intent(Intent other)
        {

            super(other);
            initObjects();
        }

        public Intent(String action)
        {

            super(action);
            initObjects();
        }

        public Intent(String action, Uri uri)
        {

            super(action, uri);
            initObjects();
        }

        public Intent(String action, Uri uri, Context packageContext, Class<?> cls)
        {

            super(action, uri, packageContext, cls);
            initObjects();
        }

        /**
         * mInit keeps one key per instance. Keys come from keyCounter in order 0, 1, 2, and so on.
         * Here the int overload of putExtra is chosen because an exact primitive match beats
         * boxing, so the key is a real Bundle extra that travels with the intent while the objects
         * stay in process memory.
         */
        private synchronized void initObjects()
        {
            if (!mInit)
            {
                mKey = keyCounter++;
                MLLog.i(TAG,"mKey = " + mKey);
                objects.put(mKey, new Hashtable<String, Object>());
                putExtra(EXTRA_INTENT_KEY, mKey);
                mInit = true;
            }
        }

        private static final String EXTRA_INTENT_KEY = "intentKey";
        /**
         * Process-wide map from an intent key to that intent's name-to-object extras; only code in
         * the same process can reach it.
         */
        private static Hashtable<Integer, Hashtable<String, Object>> objects = new Hashtable<Integer, Hashtable<String, Object>>();
        /**
         * Starts at 0 and grows by one per instance; getObjectExtra uses -1 to mean no key.
         */
        private static int keyCounter = 0;

        private int mKey;
        private boolean mInit = false;

        /**
         * Java picks this overload only when no more specific putExtra of the base class applies,
         * for example for an IReaderAppListener. Strings, primitives, Serializable and Parcelable
         * values stay Bundle extras.
         */
        public void putExtra(String name, Object object)
        {
            // These checks only log; the store happens on the last line.
            if (object != null)
                MLLog.i(TAG,"name = " + name);
            else
                MLLog.w(TAG,"name is NULL");

            if (object != null)
                MLLog.i(TAG,"object = " + object.toString());
            else
                MLLog.w(TAG,"value is NULL");

            if (objects != null)
                MLLog.i(TAG,"objects = " + objects.toString() + " len=" + objects.size());
            else
                MLLog.w(TAG,"objects is NULL");

            MLLog.i(TAG,"mKey = " + mKey);
            if (objects.get(mKey) != null)
                MLLog.i(TAG,"objects[" + mKey + "] = " + objects.get(mKey).toString());
            else
                MLLog.w(TAG,"objects[" + mKey + "] is NULL");

            // Hashtable rejects nulls, so a null name or object throws NullPointerException here
            // after the warnings above.
            objects.get(mKey).put(name, object);

        }

        /**
         * Works on any android.content.Intent, such as the one an activity receives, because it
         * needs only the int intentKey extra; a missing key, an unknown key or an absent name all
         * give null.
         */
        public static Object getObjectExtra(android.content.Intent intent, String name)
        {
            int key = intent.getIntExtra(EXTRA_INTENT_KEY, -1);
            if (key != -1)
            {
                if (objects.containsKey(key))
                {
                    if (objects.get(key).containsKey(name))
                    {
                        return objects.get(key).get(name);
                    }
                }
            }

            return null;
        }

        /**
         * Same lookup as above. The table cannot hold null values, so defaultObject is returned
         * exactly when the name is absent.
         */
        public static Object getObjectExtra(android.content.Intent intent, String name, Object defaultObject)
        {
            int key = intent.getIntExtra(EXTRA_INTENT_KEY, -1);
            if (key != -1)
            {
                if (objects.containsKey(key))
                {
                    if (objects.get(key).containsKey(name))
                    {
                        return objects.get(key).get(name);
                    }
                }
            }
            return defaultObject;
        }
    }

	//  ----------------------------------------------------------------------------------------------------------------------
    //  PROTECTED AND PRIVATE
	//  ----------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mListener != null)
			mListener.onFinish();
	}

    //  ----------------------------------------------------------------------------------------------------------------------

	private ReaderPlugin                mOwner;
	/**
	 * Page to open; 1 when the extra is absent.
	 */
	private int                         mPosition;
	private float                       mZoom;
    private String                      mApp;
	private String                      mUsr;
	private String                      mKey;
	private Uri                         mUri;
    /**
     * Null unless onCreate resolved a product from the query.
     */
    private Product                     mProduct;
	private IReaderAppListener          mListener;
}
