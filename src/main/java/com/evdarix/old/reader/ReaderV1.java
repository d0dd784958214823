/*
 * Hosts a full-screen reader that opens the intent's data URI in a bitmap or EPUB controller, or
 * shows an EvdarixView. onCreate reads the start position, zoom and credentials from the extras
 * and wraps the caller's listener. init then picks a controller from the URI's "product" query
 * parameter and the product's material. Objects such as listeners travel through the nested
 * Intent, which keeps them in a static per-intent table and puts only an integer key into the real
 * extras. Lifecycle, menu and back-key calls are passed on to the controller, and onStateChange
 * relaunches the activity into the EvdarixView branch.
 */
package com.evdarix.old.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.evdarix.api.activity.ActivityBase;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import com.evdarix.old.graphics.EvdarixView;
import com.evdarix.old.reader.bitmap.BitmapReaderController;
import com.evdarix.old.reader.epub.Epub;
import com.evdarix.old.reader.epub.EpubReaderController;
import com.evdarix.plugin.reader.IReaderAppListener;
import com.evdarix.plugin.reader.model.material.Material;

import java.util.Hashtable;

/**
 * Reader activity. It opens the data URI in a bitmap or EPUB controller, or shows a EvdarixView
 * when it is relaunched with the "evdarix" flag.
 */
public class ReaderV1 extends ActivityBase {
    public static final String EXTRA_APP = "app";
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_LISTENER = "listener";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_START_FONT_SIZE = "startFontSize";
    public static final String EXTRA_START_PAGE = "startPage";
    public static final String EXTRA_START_PARAGRAPH = "startParagraph";
    public static final String EXTRA_TEXT_MODE_ENABLED = "textModeEnabled";
    public static final String EXTRA_USR = "usr";
    public static final String EXTRA_ZOOM = "zoom";
    public static final String EXTRA_ZOOM_MODE_ENABLED = "zoomModeEnabled";
    private static final String EXTRA_EVDARIX = "evdarix";
    public static final String TAG = "MLReader";
    /**
     * Set to the most recently created instance in onCreate, so the static errorMessage can show
     * the error dialog without an activity reference.
     */
    private static ReaderV1 sReader;
    private String mApp;
    /**
     * Handler of the last dialog opened by showProgressDialog; the error path in onCreate sends it
     * a message to dismiss that dialog.
     */
    private Handler mProgressDialog;
    protected BaseReaderController mReaderController;
    private IReaderListener mListener;
    private EvdarixView mEvdarixView;
    private String mUsr;
    private String mKey;
    protected Uri mUri;
    /**
     * One-based page, or, for EPUB without a paragraph, an encoded position that launchEpubReader
     * splits.
     */
    private int mCurrentPage;
    private int mCurrentParagraph;
    /**
     * Font size handed to the EPUB controller; it is -1 when no zoom extra was given.
     */
    private float mCurrentFontSize;
    private boolean mZoomModeEnabled;
    private boolean mTextModeEnabled;
    /**
     * The listener object exactly as found in the extras, passed unchanged to the EPUB controller.
     */
    private Object mOrigListener;
    protected Epub mEpub;

    protected Release mRelease;
    protected Material mMaterial;
    protected Product mProduct;
    protected String mPath;

    /**
     * Intent subclass that carries arbitrary objects. Each instance takes the next value of
     * keyCounter in initObjects, stores it as a real int extra, and keeps its objects under that
     * key in the static table, so a receiver finds them with getObjectExtra.
     */
    public static class Intent extends android.content.Intent {
        private boolean mInit;
        private int mKey;
        private static int keyCounter = 0;
        private static final String EXTRA_INTENT_KEY = "intentKey";
        /**
         * Static, so the stored objects can be found only by code running in the same process.
         */
        private static Hashtable<Integer, Hashtable<String, Object>> objects = new Hashtable<Integer, Hashtable<String, Object>>();

        public Intent() {
            super();
            mInit = false;
            initObjects();
        }

        public Intent(Context packageContext, Class<?> cls) {
            super(packageContext, cls);
            mInit = false;
            initObjects();
        }

        public Intent(Intent o) {
            super(o);
            mInit = false;
            initObjects();
        }

        public Intent(String action) {
            super(action);
            mInit = false;
            initObjects();
        }

        public Intent(String action, Uri uri) {
            super(action, uri);
            mInit = false;
            initObjects();
        }

        public Intent(String action, Uri uri, Context packageContext, Class<?> cls) {
            super(action, uri, packageContext, cls);
            mInit = false;
            initObjects();
        }

        private synchronized void initObjects() {
            MLLog.d("MLReader", "initObjects()");
            MLLog.i("MLReader", "mInit = " + (mInit ? "true" : "false"));
            if (!mInit) {
                mKey = keyCounter++;
                MLLog.i("MLReader", "mKey = " + mKey);
                objects.put(mKey, new Hashtable<String, Object>());
                // An int argument matches the inherited putExtra(String, int) before boxing is
                // tried, so the key lands in the real extras where getIntExtra reads it, not in
                // the object table.
                putExtra(EXTRA_INTENT_KEY, mKey);
                mInit = true;
            }
        }

        /**
         * Overloads the inherited putExtra methods for Object values only; arguments typed as a
         * primitive or String still reach the inherited versions and go into the real extras.
         */
        public void putExtra(String name, Object value) {
            if (value != null)
                MLLog.i("MLReader", "name = " + name);
            else
                MLLog.w("MLReader", "name is NULL");
            if (value != null)
                MLLog.i("MLReader", "object = " + value.toString());
            else
                MLLog.w("MLReader", "value is NULL");
            if (objects != null)
                MLLog.i("MLReader", "objects = " + objects.toString() + " len=" + objects.size());
            else
                MLLog.w("MLReader", "objects is NULL");
            MLLog.i("MLReader", "mKey = " + mKey);
            if (objects.get(mKey) != null)
                MLLog.i("MLReader", "objects[" + mKey + "] = " + objects.get(mKey).toString());
            else
                MLLog.w("MLReader", "objects[" + mKey + "] is NULL");
            // Stores the value in this intent's table entry. Hashtable does not accept null
            // values, so a null value throws a NullPointerException here after the warning.
            objects.get(mKey).put(name, value);
        }

        public static Object getObjectExtra(android.content.Intent intent, String name) {
            // -1 marks an intent without a key, such as a plain Intent not built from this class;
            // null is returned then.
            int key = intent.getIntExtra(EXTRA_INTENT_KEY, -1);
            if (key != -1 && objects.containsKey(key) && objects.get(key).containsKey(name))
                return objects.get(key).get(name);
            else 
                return null;
        }

        /**
         * Same lookup as above, returning defaultObject instead of null.
         */
        public static Object getObjectExtra(android.content.Intent intent, String name, Object defaultObject) {
            int key = intent.getIntExtra(EXTRA_INTENT_KEY, -1);
            if (key != -1 && objects.containsKey(key) && objects.get(key).containsKey(name))
                return objects.get(key).get(name);
            else 
                return defaultObject;
        }
    }

    /**
     * Fallback that ignores every callback, so later code can call mListener without null checks.
     */
    protected class NullReaderListener implements IReaderListener {

        @Override
        public void onChangePage(int pageIndex) {

        }

        @Override
        public void onChangeFontSize(float size) {

        }

        @Override
        public void onChangeParagraph(int paragraphIndex) {

        }

        @Override
        public void onFinish() {

        }

    }

    public ReaderV1() {
        mListener = null;
        mEvdarixView = null;
    }

    protected void onPause() {
        MLLog.i("Reader", "onPause()");
        super.onPause();
    }

    protected void onRestart() {
        MLLog.i("Reader", "onRestart()");
        super.onRestart();
        if (mReaderController != null)
            mReaderController.onRestart();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        MLLog.i("Reader", "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        MLLog.i("Reader", "onResume()");
        super.onResume();
    }

    protected void onStart() {
        MLLog.i("Reader", "onStart()");
        super.onStart();
    }

    public void onCreate(Bundle savedInstanceState) {
        MLLog.i("Reader", "onCreate()");
        super.onCreate(savedInstanceState);
        sReader = this;
        android.content.Intent intent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The "evdarix" flag, from the intent or from saved state, selects the EvdarixView
        // branch. Otherwise the reader is built from the extras.
        if (!intent.getBooleanExtra(EXTRA_EVDARIX, false) && (savedInstanceState == null || !savedInstanceState.getBoolean("evdarix", false))) {
            Object listener = Intent.getObjectExtra(intent, EXTRA_LISTENER, null);
            mOrigListener = listener;
            // A listener already set is kept; otherwise an IReaderListener is used directly and an
            // IReaderAppListener is wrapped in an adapter.
            if (mListener == null && listener != null)
                if (listener instanceof IReaderListener) {
                    mListener = (IReaderListener)listener;
                } else
                if (listener instanceof IReaderAppListener) {
                    final IReaderAppListener readerAppListener = (IReaderAppListener)listener;

                    // Adapts reader callbacks to the app listener; positions are chapter * 100000 + paragraph
                    mListener = new IReaderListener() {

                        // Both stay -1 until the first page or paragraph callback; a combined
                        // position is reported only once both are known.
                        private int mChapter = -1;
                        private int mProgression = -1;
                        private boolean mFinished;

                        @Override
                        public void onChangePage(int page) {
                            // Pages are one-based and chapters zero-based: page 4 with paragraph
                            // 42 is reported as 3 * 100000 + 42 = 300042.
                            mChapter = page - 1;
                            // Without a known paragraph, only the bitmap reader (no Epub) reports
                            // the raw page number.
                            if (mChapter != -1 && mProgression != -1)
                                readerAppListener.onChangePosition(mChapter * 100000 + mProgression);
                            else
                            if (mEpub == null)
                                readerAppListener.onChangePosition(page);
                        }

                        @Override
                        public void onChangeFontSize(float percentage) {
                            // Inverse of the zoom conversion below: a font size of 27 gives
                            // round(150) / 100 = 1.5.
                            readerAppListener.onChangeZoom(Math.round(percentage * 100F / 18F) / 100F);
                        }

                        @Override
                        public void onChangeParagraph(int paragraph) {
                            mProgression = paragraph;
                            if (mChapter != -1 && mProgression != -1)
                                readerAppListener.onChangePosition(mChapter * 100000 + mProgression);
                        }

                        @Override
                        public void onFinish() {
                            // Reports finishing once, even if the back key, dialog cancel and
                            // error paths each call onFinish.
                            if (!mFinished)
                                readerAppListener.onFinish();
                            mFinished = true;
                        }

                    };
                }
            if (mListener == null)
                MLLog.w("MLReader", "mListener IS NULL");
            else
                MLLog.i("MLReader", "mListener NOT NULL");
            if (mListener == null)
                mListener = new NullReaderListener();
            // The start page falls back to the position extra and then to 1.
            mCurrentPage = intent.getIntExtra(EXTRA_START_PAGE, intent.getIntExtra(EXTRA_POSITION, 1));
            mCurrentParagraph = intent.getIntExtra(EXTRA_START_PARAGRAPH, -1);
            MLLog.e("MLStandaloneApp", "POSITION: " + mCurrentPage + " / " + mCurrentParagraph);
            // A zoom below 10 is treated as a factor and turned into a font size: 1.5 becomes 27.
            // A missing zoom stays -1, which the EPUB reader reads as "default size".
            mCurrentFontSize = intent.getFloatExtra(EXTRA_ZOOM, -1F);
            if (mCurrentFontSize > 0F && mCurrentFontSize < 10F) {
                mCurrentFontSize *= 18F;
                mCurrentFontSize = Math.round(mCurrentFontSize);
            }
            mZoomModeEnabled = intent.getBooleanExtra(EXTRA_ZOOM_MODE_ENABLED, true);
            mTextModeEnabled = intent.getBooleanExtra(EXTRA_TEXT_MODE_ENABLED, true);
            mApp = intent.getStringExtra(EXTRA_APP);
            mUsr = intent.getStringExtra(EXTRA_USR);
            mKey = intent.getStringExtra(EXTRA_KEY);
            mUri = intent.getData();
            // Without a data URI nothing is opened and no content view is set.
            if (mUri != null) {
                try {
                    // Returns on success, so the error handling below runs only when init throws.
                    init(savedInstanceState);
                    return;
                } catch (Throwable e) {
                    // Except on OutOfMemoryError, the listener is moved back to page 1 with no
                    // paragraph, so the reported position returns to the start; errors from the
                    // listener are ignored.
                    if (!(e instanceof OutOfMemoryError)) {
                        try {
                            mListener.onChangePage(1);
                            mListener.onChangeParagraph(-1);
                        } catch (Throwable ignored) {
                        }
                    }
                    MLLog.e("MLReader", "Error in MLReader: " + e.toString());
                    StackTraceElement stackTrace[] = e.getStackTrace();
                    int length = stackTrace.length;
                    for (int i = 0; i < length; i++) {
                        StackTraceElement element = stackTrace[i];
                        MLLog.e("MLReader", "  " + element.toString());
                    }

                    // A dialog opened before the failure is dismissed before the error message is
                    // shown.
                    if (mProgressDialog != null)
                        try {
                            hideProgressDialog(mProgressDialog);
                        } catch (Exception exception) {
                        }
                    Foundation.errorMessage(this);
                    if (mListener != null)
                        mListener.onFinish();
                }
            }
        } else {
            mEvdarixView = new EvdarixView(this);
            setContentView(mEvdarixView);
        }
    }

   public static void errorMessage() {
       Foundation.errorMessage(sReader);
   }
    private void init( Bundle inState) {
        mPath = mUri.getPath();
        // With a product parameter, the file is read as a release whose manifest names the
        // product. The key, if given, is set on the product, and products with material open in
        // the bitmap reader.
        if (mUri.getQueryParameter("product") != null) {
            Foundation.FoundationContext context = Foundation.createContext(this, mApp, mUsr);
            mRelease = new Release(context, Uri.parse("file://" + mPath));
            mProduct = mRelease.getManifest().getProduct(mUri.getQueryParameter("product"));
            if (mKey != null)
                mProduct.setBlobIfNeeded(mKey);
            if (Material.isProductWithMaterial(mProduct))
                launchBitmapReader(inState);
            else
                launchEpubReader(inState);
        } else {
                launchEpubReader(inState);
        }
    }

    private void launchBitmapReader( Bundle inState) {
        // Start pages of 10000 or more are replaced by page 2; the controller takes a zero-based
        // index, so 2 becomes 1.
        if (mCurrentPage >= 10000)
            mCurrentPage = 2;
        mMaterial = new Material(mProduct);
        mReaderController = new BitmapReaderController(this,  inState, mCurrentPage - 1, mListener);
    }

    private void launchEpubReader( Bundle inState) {
        // Without a paragraph, the page holds an encoded position: chapter * 100000 + paragraph
        if (mCurrentParagraph == -1) {
            // For example, page 300042 gives chapter 3, paragraph 42 and page 4; the default page
            // 1 gives chapter 0, paragraph 1 and page 1.
            int chapter = (int)Math.floor(mCurrentPage / 100000F);
            mCurrentParagraph = mCurrentPage - chapter * 100000;
            mCurrentPage = chapter + 1;
        }
        // A plain URI opens the EPUB directly; a product supplies its own URI and is passed along.
        if (mProduct == null)
            mEpub = new Epub(mUri);
        else
            mEpub = new Epub(mProduct.getUri(), mProduct);
        mReaderController = new EpubReaderController(this, inState, mCurrentPage - 1, mCurrentParagraph, mCurrentFontSize, mListener, mApp, mUsr, mKey, mOrigListener);
    }

    public void onStateChange(String state) {
        // Restarts this activity with the "evdarix" flag and finishes the current instance.
        if (state.equals("evdarix")) {
            // Built with this class's Intent; the boolean goes through the inherited
            // putExtra(String, boolean), so getBooleanExtra in the new onCreate sees it.
            Intent i = new Intent(this, ReaderV1.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(EXTRA_EVDARIX, true);
            startActivity(i);
            finish();
        }
    }

    protected void onStop() {
        MLLog.i("Reader", "onStop()");
        // In EvdarixView mode there is no controller; only the view is cleared.
        if (mEvdarixView != null) {
            mEvdarixView.clear();
            mEvdarixView = null;
        } else {
            try {
                // Exceptions from the controller, including a missing controller after a failed
                // start, are swallowed so the activity still stops.
                mReaderController.onStop();
            } catch (Exception exception) {

            }
        }
        super.onStop();
    }

    protected void onSaveInstanceState(Bundle outState) {
        MLLog.i("Reader", "onSaveInstanceState()");
        if (mEvdarixView != null) {
            // Persisted so that a recreated activity goes back to the EvdarixView branch.
            outState.putBoolean("evdarix", true);
        } else {
            try {
                // Controller state is saved for the next onCreate, which hands it back through
                // init.
                mReaderController.onSaveInstanceState(outState);
            } catch (Exception exception) {
            }
        }
        super.onSaveInstanceState(outState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            // The controller is null after a failed start or in EvdarixView mode; no menu is
            // shown then.
            if(mReaderController == null) return false;
            return mReaderController.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            MLLog.e("MLReader", "Error in MLReader/Menu: " + e.toString());
            StackTraceElement stackTrace[] = e.getStackTrace();
            int length = stackTrace.length;
            for (int i = 0; i < length; i++) {
                StackTraceElement element = stackTrace[i];
                MLLog.e("MLReader", " " + element.toString());
            }

            return false;
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always true, so the menu built in onCreateOptionsMenu is shown unchanged on every open.
        return true;
    }

    public Handler showProgressDialog(String title, String message) {
        // Indeterminate dialog; cancelling it ends the reader and notifies the listener.
        final ProgressDialog dialog = ProgressDialog.show(this, title, message, true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
                if (mListener != null)
                    mListener.onFinish();

            }

        });
        // The Handler is tied to the looper of the thread calling this method, so
        // hideProgressDialog may run on any thread and the dismissal still happens on the thread
        // that showed the dialog; dismiss errors are ignored.
        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                try {
                    dialog.dismiss();
                } catch (Exception exception) {
                }
            }

        };
        mProgressDialog = handler;
        return handler;

    }

    public void hideProgressDialog(Handler progressDialog) {
        // Any message dismisses the dialog; its what value is not read.
        progressDialog.sendEmptyMessage(0);
    }

    public void onBackPressed() {
        if (mReaderController != null) {
            try {
                // A controller that handles the key returns true and keeps the reader open; its
                // errors are logged and the reader then closes.
                if (mReaderController.onBackPressed()) return;
            } catch (Throwable e) {
                MLLog.e("MLReader", e.toString());
            }
        }

        // The listener hears onFinish before the default handling finishes the activity.
        if (mListener != null) mListener.onFinish();

        super.onBackPressed();
    }


 @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
