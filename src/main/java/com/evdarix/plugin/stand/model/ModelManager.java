/*
 * Keeps the newsstand catalog in memory and in a cache directory on external storage, and derives
 * each issue's status from both. Catalog data given to setData is indexed by computeCollections
 * into maps keyed by issue, title and version MIDs. The getters, the status logic and the purchase
 * and download flows all read those maps, so computeCollections must run after setData and before
 * any MID lookup, because the maps start out null. Issue status combines marker files under
 * issue{mid} (release directory, archive marker, purchase register, data.json) with the in-memory
 * progress map. Downloads run one task at a time, with later requests queued in mPendingDownloads
 * and started by onDownloadComplete, while a timer pulls a fresh catalog every five minutes.
 */
package com.evdarix.plugin.stand.model;

import android.graphics.Rect;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;

import com.evdarix.api.billing.BillingManager;
import com.evdarix.api.billing.IPurchaseListener;
import com.evdarix.api.config.ConfigFile;
import com.evdarix.api.date.DateUtil;
import com.evdarix.api.hash.MD5;
import com.evdarix.api.locale.__;
import com.evdarix.api.network.HtmlDownloader;
import com.evdarix.api.task.TaskUtil;
import com.evdarix.api.util.device.DeviceUtil;
import com.evdarix.api.util.file.FileUtil;
import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.format.Variables;
import net.arnx.jsonic.util.Base64;
import net.arnx.jsonic.JSON;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.EventDispatcher;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.util.xor.XOR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles in memory and local file system data requests and works closely with
 * the {@link StandPlugin} plug-in.
 * Launches the tasks which call the REST API and download and check issues.
 * Contains all the paths to the actual data contained in the literal catalog
 * (i.e. thumbnails, full covers, archives, etc.).
 * Offers various tools for data aggregation and issue status management.
 * Triggers a catalog update process each 5 mn.
 * Keeps every cached file (covers, thumbnails, issues) at the same place.
 * Can be configured to clear the cached data.
 */
public class ModelManager extends EventDispatcher {
    /**
     * Thumbnail low-res description constant.
     */
    public static final String TN = "tn";
    /**
     * Cover low-res description constant.
     */
    public static final String LD = "ld";
    /**
     * Cover high-res description constant.
     */
    public static final String HD = "hd";
    /**
     * Issue status: downloadable when purchased but not downloaded yet.
     */
    public static final String ISSUE_STATUS_DOWNLOADABLE = "downloadable";
    /**
     * Issue status: downloading when being downloaded as of now.
     */
    public static final String ISSUE_STATUS_DOWNLOADING = "downloading";
    /**
     * Issue status: downloaded when ready to open
     */
    public static final String ISSUE_STATUS_DOWNLOADED = "downloaded";
    /**
     * Issue status: purchasing.
     */
    public static final String ISSUE_STATUS_PURCHASING = "purchasing";
    /**
     * Issue status: purchasable when not purchased yet.
     */
    public static final String ISSUE_STATUS_PURCHASABLE = "purchasable";
    /**
     * The server root comes from a system property when it is set, otherwise from the built-in
     * default. Every API, image and download URL below is concatenated from it once, at class
     * load, so the property has to be set before this class is first touched.
     */
    public static final String BASE_URL = System.getProperty("evdarix.server", "https://online.evdarix.com");
    protected static final String IMAGE_BASE_URL = BASE_URL;
    protected static final String BASE_SECURE_URL = System.getProperty("evdarix.server", "https://online.evdarix.com");
    /**
     * All REST endpoints share this versioned prefix, so changing the API version here moves
     * authenticate, catalog, spawn, article and purchase together.
     */
    protected static final String API_BASE_URL = BASE_SECURE_URL + "/api/v3_0";
    public static final String AUTHENTICATE_API_URL = API_BASE_URL + "/authenticate";
    public static final String CATALOG_API_URL = API_BASE_URL + "/catalog";
    protected static final String SPAWN_API_URL = API_BASE_URL + "/spawn";
    protected static final String ARTICLE_API_URL = API_BASE_URL + "/article";
    public static final String PURCHASE_API_URL = API_BASE_URL + "/purchase";

    /**
     * Template for the root of every cached file. {point_of_sale} is filled by getPath. Each
     * per-issue directory is named "issue" followed by the MID, which is why clean,
     * getDownloadedIssues and computeCollections recover an MID by cutting the first five
     * characters off a directory name, for example "issue812" gives "812".
     */
    protected static final String CATALOG_PATH = Environment
            .getExternalStorageDirectory() + "/evdaRix/.cache/catalog/{point_of_sale}";
    /**
     * Cover templates for the three resolutions. {mid} is filled either from an issue map
     * (getIssueCoverPath) or explicitly (clean), and clean(false) deletes only these three files
     * per issue.
     */
    protected static final String ISSUE_TN_PATH = CATALOG_PATH
            + "/issue{mid}/tn.jpg";
    protected static final String ISSUE_LD_PATH = CATALOG_PATH
            + "/issue{mid}/ld.jpg";
    protected static final String ISSUE_HD_PATH = CATALOG_PATH
            + "/issue{mid}/hd.jpg";
    /**
     * The issue's own JSON data, kept beside its release. Its presence is what getDownloadedIssues
     * and computeCollections treat as "downloaded", independent of the release directory.
     */
    protected static final String ISSUE_JSON_DATA_PATH = CATALOG_PATH
            + "/issue{mid}/data.json";
    /**
     * Empty marker file that records a purchase when mLocalPurchases is set. getIssueStatus then
     * reports purchasable until it exists.
     */
    private static final String ISSUE_LOCAL_PURCHASE_PATH = CATALOG_PATH
            + "/issue{mid}/purchased";

    /**
     * Although this is a URL, it goes through getPath as well, because getPath also fills
     * {point_of_sale_slug} and not only the catalog directory.
     */
    protected static final String ISSUE_HTML_SUMMARY_URL = IMAGE_BASE_URL
            + "/article/summary/{point_of_sale_slug}/{mid}/";
    protected static final String ISSUE_HTML_SUMMARY_PATH = CATALOG_PATH
            + "/summary{mid}";

    /**
     * While this marker exists next to a release directory, getIssueStatus treats the issue as
     * still downloading. With no progress entry for the issue, the pair is treated as left over
     * and removed.
     */
    protected static final String ISSUE_ARCHIVE_PATH = CATALOG_PATH
            + "/issue{mid}/archive.complete";
    /**
     * Directory an issue archive is unpacked into. getIssueReleasePath resolves it, and
     * removeIssue renames it before deleting it.
     */
    protected static final String ISSUE_RELEASE_PATH = CATALOG_PATH
            + "/issue{mid}/release";

    /**
     * Title resources live under title{mid}, where {mid} and {slug} come from the title map passed
     * to Variables.map, not from an issue.
     */
    protected static final String TITLE_RESOURCES_ARCHIVE_PATH = CATALOG_PATH
            + "/title{mid}/resources.zip";
    protected static final String TITLE_RESOURCES_ARCHIVE_URL = IMAGE_BASE_URL
            + "/apps/default/branding/{slug}.zip";
    protected static final String TITLE_RESOURCES_PATH = CATALOG_PATH
            + "/title{mid}/resources";

    /**
     * Per-title branding URLs. getTitleLogoUrl and getTitleIconUrl fill {slug} from the title map
     * and {point_of_sale_slug} through getPath.
     */
    protected static final String TITLE_LOGO_URL = IMAGE_BASE_URL
            + "/resources/{point_of_sale_slug}/{slug}/img/logo.png";
    protected static final String TITLE_ICON_URL = IMAGE_BASE_URL
            + "/resources/{point_of_sale_slug}/{slug}/img/icon.png";
    /**
     * Cover download URLs, one per resolution constant. They pair with the ISSUE_*_PATH templates
     * above in getIssueCoverUrl and getIssueCoverPath.
     */
    protected static final String ISSUE_TN_URL = IMAGE_BASE_URL
            + "/thumbnail/issue/{mid}/front/catalog-cover-thumbnail.jpeg";
    protected static final String ISSUE_LD_URL = IMAGE_BASE_URL
            + "/thumbnail/issue/{mid}/front/catalog-cover.jpeg";
    protected static final String ISSUE_HD_URL = IMAGE_BASE_URL
            + "/thumbnail/issue/{mid}/front/catalog-cover-large.jpeg";

    /**
     * Holds a purchase whose registration still has to be confirmed. The file is JSON with a
     * single "infos" field containing Base64 of the JSON {receipt, productId, issueMid}. Its
     * existence makes getIssueStatus report downloadable, and downloadIssue replays the
     * registration before downloading.
     */
    protected static final String ISSUE_PURCHASE_INFOS_PATH = CATALOG_PATH
            + "/issue{mid}/register";
    protected static final String DEFAULT_RESOURCES_PATH = CATALOG_PATH
            + "/default/resources";

    protected ActivityBase mContext;
    private StandPlugin mOwner;
    protected boolean mDidAuthenticate;
    private List<Map<String, Object>> mCatalogData;
    protected Map<String, Object> mCatalogResult;
    /**
     * Created lazily by getClient and dropped by closeClient, so it may be null at any time
     * between those calls.
     */
    protected AndroidHttpClient mClient;
    /**
     * Runnables waiting for the single DownloadIssueTask slot. onDownloadComplete takes them in
     * insertion order, one per finished download.
     */
    protected ArrayList<Runnable> mPendingDownloads = new ArrayList<Runnable>();
    /**
     * Presence of a key means the issue is downloading or queued for download; the value is its
     * progress. Entries start at 0 and are updated only while present.
     */
    protected HashMap<String, Float> mIssuesDownloadProgression = new HashMap<String, Float>();
    private Runnable mRefreshListener;
    private Timer mTimer;
    /**
     * Built on the thread that constructs the manager, so runnables posted to it, such as status
     * events and deferred downloads, run on that thread.
     */
    private Handler mHandler = new Handler();
    protected Map<String, Rect> mIssueCoverSizes = new HashMap<String, Rect>();

    /**
     * Lookup indexes rebuilt wholesale by computeCollections. Until that first call they are null,
     * and every getter that reads them throws.
     */
    protected Map<String, Map<String, Object>> mIssuesByMid;
    protected Map<String, Map<String, Object>> mTitlesByMid;
    protected Map<String, Map<String, Object>> mTitlesByIssueMid;
    /**
     * Switches purchase tracking between the server's access_terms and the local
     * ISSUE_LOCAL_PURCHASE_PATH marker files, in getIssueStatus and in the download and purchase
     * flows.
     */
    private Boolean mLocalPurchases = false;
    protected HashMap<String, Map<String, Object>> mVersionsByMid;
    protected HashMap<String, Map<String, Object>> mVersionsByIssueMid;
    /**
     * Prices stored through setIssuePrice. getIssuePrice consults this cache before any other
     * source.
     */
    private HashMap<String, String> mPrices = new HashMap<String, String>();
    private boolean mClearCache = false;
    /**
     * Filled by populateTabsWithSupplementsOfIssue. computeCollections does not clear it, so an
     * issue's entry is only replaced when that issue is indexed again with add-ins.
     */
    protected Map<String, ArrayList<String>> mSupplementsByIssueMid = new HashMap<String, ArrayList<String>>();

    /**
     * Constructor.
     *
     * @param context
     *            The activity.
     * @param owner
     *            The associated plug-in maintaining a life cycle in parallel to
     *            This object.
     * @param clearCache
     *            May we clear the cache?
     * @param refreshListener
     *            A callback issued when the catalog is fully updated.
     */
    public ModelManager(ActivityBase context, StandPlugin owner,
                        boolean clearCache, Runnable refreshListener) {
        super(context);
        // Events emitted by the owner are dispatched by name to the methods bound below. Both
        // issue request events go to the same handler, which tells supplements apart through the
        // isSupplement flag.
        listen(owner);
        bind("request_issue").to("onRequestIssue");
        bind("request_issue_supplements").to("onRequestIssue");
        bind("remove_issue").to("onRemoveIssue");
        bind("destroy").to("onDestroy");
        mContext = context;
        mOwner = owner;
        mRefreshListener = refreshListener;
        mClearCache = clearCache;
        // create the catalog directory and hide it from media scanners
        try {
            // A failure to create the marker is only reported through the owner's error event;
            // construction continues without it.
            File catalogPath = new File(getPath(CATALOG_PATH));
            catalogPath.mkdirs();
            // An empty .nomedia file keeps Android's media scanner from indexing the cached covers
            // and issue pages.
            File nomedia = new File(getPath(CATALOG_PATH), ".nomedia");
            nomedia.createNewFile();
        } catch (IOException e) {
            getOwner().emit("error", e);
        }
        // First run after 5 * 60 * 1000 = 300000 ms, then every 300000 ms, on the Timer's own
        // thread rather than the UI thread. The task cancels its timer once the activity is
        // finishing, so it does not keep pulling after the screen has gone.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext().isFinishing()) {
                    mTimer.cancel();
                } else {
                    getOwner().emit("info", "refreshing catalog...");
                    pullFromServerHot(mRefreshListener);
                }
            }
        }, 5 * 60 * 1000, 5 * 60 * 1000);
    }

    /**
     * Constructor.
     *
     * @param context
     *            The activity.
     * @param owner
     *            The associated plug-in maintaining a life cycle in parallel to
     *            this object.
     */
    public ModelManager(ActivityBase context, StandPlugin owner) {
        this(context, owner, false, null);
    }

    /**
     * Purges the whole catalog directory, downloads included, when a purge was requested at
     * construction or when the .version4 marker is missing. It then recreates the directory and
     * the marker. Because mClearCache is reset first, a requested purge happens at most once per
     * instance.
     */
    protected void clearCacheIfNeeded() {
        File validCatalogFile = new File(getPath(CATALOG_PATH), ".version4");
        if (mClearCache || !validCatalogFile.exists()) {
            mClearCache = false;
            clean(true);
            try {
                new File(getPath(CATALOG_PATH)).mkdirs();
                validCatalogFile.createNewFile();
            } catch (IOException e) {
                getOwner().emit("error", e);
            }
        }
    }

    /**
     * Callback issued when the application dies thus closing the listening
     * HTTP client.
     *
     * @param event
     *            Application destruction event.
     */
    public void onDestroy(Event event) {
        // Only the HTTP client is released here; the refresh timer is stopped separately through
        // stop() or by the timer task noticing that the activity is finishing.
        closeClient();
    }

    /**
     * Issue a modification of the issue status and prompt the end user when
     * necessary.
     *
     * @param event
     *            The issue update request event.
     */
    @SuppressWarnings("unchecked")
    public void onRequestIssue(Event event) {
        // Acts as a per-issue state machine: purchasable issues start a purchase, downloadable
        // ones start a download, downloading ones are cancelled by dropping their progress entry,
        // and downloaded ones are opened. The status is read again afterwards so listeners get the
        // state that results from the action.
        String issueMid = (String) event.params[0];
        String status = getIssueStatus(issueMid);
        if (status.equals(ISSUE_STATUS_PURCHASABLE)) {
            Map<String, Object> issue = getIssue(issueMid);
            // Supplements take their access terms from the parent issue, so a purchasable
            // supplement is reported through its own event and the method returns without emitting
            // a status change.
            if (issue.containsKey("isSupplement")) {
                getOwner().emit("supplements_status_purchasable",
                        (String) issue.get("name"));
                return;
            } else
                purchaseIssue(issueMid, null);
        } else if (status.equals(ISSUE_STATUS_DOWNLOADABLE)) {
            downloadIssue(issueMid, null, null);
        } else if (status.equals(ISSUE_STATUS_DOWNLOADING)) {
            // Removing the entry is the whole cancellation. A queued runnable that later finds the
            // entry gone skips its download and hands over to the next pending one.
            removeIssueFromDownloadQueue(issueMid);
        } else if (status.equals(ISSUE_STATUS_DOWNLOADED)) {
            getOwner().emit("read_issue", issueMid);
        }
        getOwner().emit("issue_status_changed", issueMid,
                getIssueStatus(issueMid));
    }

    /**
     * Remove all data relative to an issue.
     *
     * @param event
     *            The remove issue event/order.
     */
    public void onRemoveIssue(Event event) {
        final String issueMid = (String) event.params[0];
        removeIssue(issueMid);
    }

    /**
     * @return The plug-in which manages this catalog.
     */
    public StandPlugin getOwner() {
        return mOwner;
    }

    /**
     * Stop the refresh timer.
     */
    public synchronized void stop() {
        // Synchronized so that concurrent calls cannot cancel and null the timer twice. Once
        // nulled, the manager never schedules another refresh.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public ActivityBase getContext() {
        return mContext;
    }

    protected AndroidHttpClient getClient() {
        // Lazily created with the device user agent and reused until closeClient, after which the
        // next call builds a new client.
        if (mClient == null) {
            String userAgent = DeviceUtil.getUserAgent(mContext);
            getOwner().emit("debug", "starting client with user agent: " + userAgent);
            mClient = AndroidHttpClient.newInstance(userAgent, mContext);
        }
        return mClient;
    }

    protected void closeClient() {
        try {
            // Any Throwable is swallowed, including the NullPointerException when no client
            // exists, so repeated or early calls are harmless.
            mClient.close();
        } catch (Throwable e) {
        }
        mClient = null;
    }

    /**
     * Get an issue status.
     *
     * @param issue
     *            The issue.
     * @return One of {@link #ISSUE_STATUS_DOWNLOADABLE},
     *         {@link #ISSUE_STATUS_DOWNLOADED},
     *         {@link #ISSUE_STATUS_DOWNLOADING} when it is being
     *         downloaded or {@link #ISSUE_STATUS_PURCHASABLE}.
     */
    @SuppressWarnings("unchecked")
    public String getIssueStatus(Map<String, Object> issue) {
        return getIssueStatus(((String) issue.get("mid")));
    }

    /**
     * Get an issue status.
     *
     * @param issueMid
     *            The issue MID.
     * @return One of {@link #ISSUE_STATUS_DOWNLOADABLE},
     *         {@link #ISSUE_STATUS_DOWNLOADED},
     *         {@link #ISSUE_STATUS_DOWNLOADING} when it is being
     *         downloaded or {@link #ISSUE_STATUS_PURCHASABLE}.
     */
    public String getIssueStatus(String issueMid) {
        return getIssueStatus(issueMid, false);
    }

    /**
     * Fills only the point-of-sale placeholders. {mid}, {slug} and the like are filled by a
     * separate Variables.map call, and both call orders appear in this class because each pass
     * touches different keys.
     */
    public String getPath(final String path) {
        return Variables.map(path, "point_of_sale", getOwner()
                .getPointOfSale(), "point_of_sale_slug", getOwner()
                .getPointOfSaleSlug());
    }

    /**
     * Get an issue status.
     *
     * @param issueMid
     *            The issue MID.
     * @param log
     *            Not used.
     * @return One of {@link #ISSUE_STATUS_DOWNLOADABLE},
     *         {@link #ISSUE_STATUS_DOWNLOADED},
     *         {@link #ISSUE_STATUS_DOWNLOADING} when it is being
     *         downloaded or {@link #ISSUE_STATUS_PURCHASABLE}.
     */
    @SuppressWarnings("unchecked")
    public String getIssueStatus(String issueMid, boolean log) {
        // Files are checked in a fixed order, and the first match wins. Example: with release and
        // archive.complete present but no progress entry, removeIssueAndArchive renames both away
        // right now, so the later exists() calls see neither and the status falls through to the
        // purchase checks.
        File release = new File(getPath(Variables.map(ISSUE_RELEASE_PATH, "mid",
                issueMid)));
        File archive = new File(getPath(Variables.map(ISSUE_ARCHIVE_PATH, "mid",
                issueMid)));
        File jsonDataFile = new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH),
                "mid", issueMid));
        File registerPurchaseFile = new File(Variables.map(
                getPath(ISSUE_PURCHASE_INFOS_PATH), "mid", issueMid));
        if (release.exists() && archive.exists()
                && !mIssuesDownloadProgression.containsKey(issueMid)) {
            // remove zombie release files
            removeIssueAndArchive(issueMid);
        }
        // The progress map outranks the files, so a queued issue with nothing on disk yet already
        // reports downloading.
        if (isIssueBeingDownloaded(issueMid)) {
            return ISSUE_STATUS_DOWNLOADING;
        }
        // A release without the archive marker is a finished extraction. This is the normal
        // downloaded case in both purchase modes.
        if (release.exists() && !archive.exists()) {
            return ISSUE_STATUS_DOWNLOADED;
        }
        if (release.exists() && jsonDataFile.exists() && mLocalPurchases) {
            return ISSUE_STATUS_DOWNLOADED;
        }
        // Only reached when the renames above left both files in place, because a tracked download
        // has already returned at the progress check.
        if (release.exists() && archive.exists()) {
            return ISSUE_STATUS_DOWNLOADING;
        }
        // A pending purchase registration counts as bought, letting downloadIssue replay the
        // registration before fetching the issue.
        if (registerPurchaseFile.exists()) {
            return ISSUE_STATUS_DOWNLOADABLE;
        }
        if (!mLocalPurchases) {
            try {

                // An unknown MID, or indexes not yet built, raises the NullPointerException caught
                // below, so such issues read as purchasable. A non-empty access_terms list is what
                // makes an issue downloadable.
                Map<String, Object> issue = getIssue(issueMid);
                if (issue.get("access_terms") == null
                        || ((List) issue.get("access_terms")).size() == 0) {
                    return ISSUE_STATUS_PURCHASABLE;
                }
            } catch (NullPointerException e) {

                return ISSUE_STATUS_PURCHASABLE;
            }
        } else {
            File test = new File(Variables.map(getPath(ISSUE_LOCAL_PURCHASE_PATH),
                    "mid", issueMid));
            if (!test.exists()) {
                return ISSUE_STATUS_PURCHASABLE;
            }
        }
        return ISSUE_STATUS_DOWNLOADABLE;
    }

    /**
     * Find out where an issue archive should be uncompressed.
     *
     * @param issue
     *            The issue.
     * @return The path.
     */
    @SuppressWarnings("unchecked")
    public String getIssueReleasePath(Map<String, Object> issue) {
        String issueMid = (String) issue.get("mid");
        return getIssueReleasePath(issueMid);
    }

    /**
     * Find out where an issue archive should be uncompressed.
     *
     * @param issueMid
     *            The issue MID.
     * @return The path.
     */
    public String getIssueReleasePath(String issueMid) {
        return Variables.map(getPath(ISSUE_RELEASE_PATH), "mid", issueMid);
    }

    /**
     * Find mapped titles.
     *
     * @return Every title for which at least one issue is downloaded.
     */
    public ArrayList<Map<String, Object>> getTitlesWithDownloadedIssues() {
        // Each title appears once, in the order its first downloaded issue is found. Issues whose
        // title cannot be resolved are skipped.
        ArrayList<Map<String, Object>> titles = new ArrayList<Map<String, Object>>();
        HashSet<String> mids = new HashSet<String>();
        for (Map<String, Object> issue : getDownloadedIssues()) {
            Map<String, Object> title = getTitleFromIssueMid((String) issue
                    .get("mid"));
            if (title != null && !mids.contains(title.get("mid"))) {
                mids.add((String) title.get("mid"));
                titles.add(title);
            }
        }
        return titles;
    }

    /**
     * Clear cached catalog data and covers but keep downloaded issues.
     */
    public void clean() {
        clean(false);
    }

    /**
     * Clear local caching.
     *
     * @param purge
     *            Whether the whole catalog directory should be removed instead
     *            of only the catalog data and the issue covers.
     */
    public void clean(boolean purge) {
        // A purge deletes the whole point-of-sale directory, downloaded issues and stored
        // credentials included. Otherwise only catalog.json and the three cover files in each
        // issue directory go, and release data stays.
        if (purge) {
            FileUtil.deleteRecursive(getPath(CATALOG_PATH));
        } else {
            FileUtil.deleteRecursive(new File(getPath(CATALOG_PATH),
                    "catalog.json"));
            for (String path : new File(getPath(CATALOG_PATH)).list()) {
                try {
                    if (path.startsWith("issue")) {
                        // Cuts the five-character "issue" prefix, for example "issue812" to "812".
                        // The error handling is per entry, so one failure does not stop the loop.
                        String mid = path.substring(5);
                        File tnFile = new File(Variables.map(getPath(ISSUE_TN_PATH),
                                "mid", mid));
                        if (tnFile.exists()) {
                            FileUtil.deleteRecursive(tnFile.getAbsolutePath());
                        }
                        File ldFile = new File(Variables.map(getPath(ISSUE_LD_PATH),
                                "mid", mid));
                        if (ldFile.exists()) {
                            FileUtil.deleteRecursive(ldFile.getAbsolutePath());
                        }
                        File hdFile = new File(Variables.map(getPath(ISSUE_HD_PATH),
                                "mid", mid));
                        if (hdFile.exists()) {
                            FileUtil.deleteRecursive(hdFile.getAbsolutePath());
                        }
                    }
                } catch (Throwable e) {
                    getOwner().emit("error", e);
                }
            }
        }
        // Runs in both modes and removes a shared files cache that lies outside the catalog
        // directory.
        FileUtil.deleteRecursive(
                Environment
                        .getExternalStorageDirectory() +
                        "/evdaRix/.cache/files");
    }

    /**
     * @return Where the catalog files are stored.
     */
    public String getPath() {
        return getPath(CATALOG_PATH);
    }

    /**
     * Return the catalog's formatted data.
     *
     * @return Said data.
     */
    public List<Map<String, Object>> getData() {
        return mCatalogData;
    }

    /**
     * Update catalog data for a particular issue.
     *
     * @param issueData
     *            The catalog data.
     */
    @SuppressWarnings("unchecked")
    public void setIssueData(Map<String, Object> issueData) {
        getOwner().emit("info", "set issue data");
        String mid = (String) issueData.get("mid");
        final HashMap<String, String> statusMap = new HashMap<String, String>();
        // The same issue object can appear in the nested catalog tree and, separately, in
        // mIssuesByMid when it was loaded from disk, so both places are updated.
        for (Map<String, Object> titleMap : mCatalogData) {
            for (Map version : (Collection<Map>) titleMap.get("versions")) {
                for (Map issue : (Collection<Map>) version.get("issues")) {
                    if (mid.equals(issue.get("mid"))) {
                        // found the issue... now merge
                        for (String key : issueData.keySet()) {
                            issue.put(key, issueData.get(key));
                            statusMap.put((String) issue.get("mid"),
                                    getIssueStatus((String) issue.get("mid")));
                        }
                    }
                }
            }
        }
        Map<String, Object> issue = mIssuesByMid.get(mid);
        for (String key : issueData.keySet()) {
            issue.put(key, issueData.get(key));
        }
        // Status events are posted instead of emitted directly so listeners run on the handler's
        // thread, even when this method is called from a background task.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String mid : statusMap.keySet()) {
                    getOwner().emit("issue_status_changed", mid, statusMap.get(mid));
                }
            }
        });
    }

    /**
     * Set catalog's data. These data are usually merged according to
     * {@link #computeCollections()}
     *
     * @param data
     *            The catalog data.
     */
    public void setData(List<Map<String, Object>> data) {
        if (data != null) {
            // Works on a copy, so shuffling a multi-title catalog never reorders the caller's
            // list. The indexes are not rebuilt here; computeCollections has to be called
            // afterwards.
            List<Map<String, Object>> randomized = new ArrayList<Map<String, Object>>(data);
            if (getOwner().isMultiTitleCatalog()) {
                Collections.shuffle(randomized);
            }
            mCatalogData = randomized;
        } else {
            mCatalogData = null;
        }
    }

    /**
     * Update catalog with formatted data fetched from the server.
     *
     * @param data
     *            The new catalog data.
     */
    public void updateData(List<Map<String, Object>> data) {
        if (data != null) {
            // Only issues already indexed are merged. Issues new to the server are ignored until
            // setData and computeCollections load a full catalog. Each merge posts its own batch
            // of status events.
            for (Map<String, Object> title : data) {
                for (Map version : (List<Map<String, Object>>) title.get("versions")) {
                    for (Map<String, Object> issue : (List<Map<String, Object>>) version.get("issues")) {
                        String mid = (String) issue.get("mid");
                        Map<String, Object> currentIssue = getIssue(mid);
                        if (currentIssue != null) {
                            // found the issue... now update
                            setIssueData(issue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get a title logo filesystem path.
     *
     * @param title
     *            Full title object.
     * @return The path where to find the logo. If this file is not found then
     *         must be downloaded. Offers no guarantee such file exists or is
     *         valid.
     */
    public String getTitleLogoPath(Map<String, Object> title) {
        // The title map supplies {mid}, giving catalog/<pos>/title<mid>/resources/logo.png. The
        // file may be absent until assets are downloaded.
        return Variables.map(getPath(TITLE_RESOURCES_PATH), title) + "/logo.png";
    }

    /**
     * Get a title icon filesystem path.
     *
     * @param title
     *            Full title object.
     * @return The path where to find the icon. If this file is not found then
     *         must be downloaded. Offers no guarantee such file exists or is
     *         valid.
     */
    public String getTitleIconPath(Map<String, Object> title) {
        return Variables.map(getPath(TITLE_RESOURCES_PATH), title) + "/icon.png";
    }

    /**
     * Get a title logo download URL.
     *
     * @param title
     *            Full title object.
     * @return The URL where to download the logo.
     */
    public String getTitleLogoUrl(Map<String, Object> title) {
        return Variables.map(getPath(TITLE_LOGO_URL), title);
    }

    /**
     * Get a title icon download URL.
     *
     * @param title
     *            Full title object.
     * @return The URL where to download the icon.
     */
    public String getTitleIconUrl(Map<String, Object> title) {
        return Variables.map(getPath(TITLE_ICON_URL), title);
    }

    /**
     * Get an issue cover filesystem path.
     *
     * @param type
     *            The type of resolution. Possible values:
     *            {@link ModelManager#TN},
     *            {@link ModelManager#LD} and
     *            {@link ModelManager#HD}.
     * @param issue
     *            The issue. Must have a MID.
     * @return The path to where the expected file must be found. If the file is
     *         not found, it must be downloaded. This offers no guarantee such
     *         a file exists or is valid though.
     */
    public String getIssueCoverPath(String type, Map<String, Object> issue) {
        // Any type other than the three constants yields null, and a null type throws on equals().
        return type.equals(TN) ? Variables.map(getPath(ISSUE_TN_PATH), issue)
                : type.equals(LD) ? Variables.map(getPath(ISSUE_LD_PATH), issue) : type
                .equals(HD) ? Variables.map(getPath(ISSUE_HD_PATH), issue) : null;
    }

    /**
     * Get an issue cover download URL.
     *
     * @param type
     *            The type of resolution. Possible values:
     *            {@link ModelManager#TN},
     *            {@link ModelManager#LD} and
     *            {@link ModelManager#HD}.
     * @param issue
     *            The issue. Must have a MID.
     * @return The URL to use to download such a resolution.
     */
    public String getIssueCoverUrl(String type, Map<String, Object> issue) {
        // Same dispatch as getIssueCoverPath, so callers can pair each URL with its local
        // destination by type.
        return type.equals(TN) ? Variables.map(getPath(ISSUE_TN_URL), issue)
                : type.equals(LD) ? Variables.map(getPath(ISSUE_LD_URL), issue) : type
                .equals(HD) ? Variables.map(getPath(ISSUE_HD_URL), issue) : null;
    }

    /**
     * Get default resources path.
     *
     * @return The path in which default resources are stored.
     */
    public String getDefaultResourcesPath() {
        return getPath(DEFAULT_RESOURCES_PATH);
    }

    /**
     * Get resource path for a specified title.
     *
     * @param title
     *            The title.
     * @return The file/dir where to find resources.
     */
    public String getResourcesPath(Map<String, Object> title) {
        return Variables.map(getPath(TITLE_RESOURCES_PATH), title);
    }

    /**
     * Find out where an issue summary directory should be.
     *
     * @param issueMid
     *            The issue MID.
     * @return The path.
     */
    public String getHtmlSummaryPath(String issueMid) {
        return Variables.map(getPath(ISSUE_HTML_SUMMARY_PATH), "mid", issueMid);
    }

    /**
     * Return a list the downloaded issues' data collections.
     *
     * @return
     *         The list of maps describing a json formatted issue.
     */
    public List<Map<String, Object>> getDownloadedIssues() {
        // Only directories holding data.json count, and each issue is decoded fresh from disk, so
        // the result does not depend on the catalog having been loaded.
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        // loop through the catalog directory; add cached downloaded issues to the list
        for (String path : new File(getPath(CATALOG_PATH)).list()) {
            if (path.startsWith("issue")) {
                String mid = path.substring(5);
                File file = new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH),
                        "mid", mid));
                if (file.exists()) {
                    try {
                        Map<String, Object> issue = (Map<String, Object>) JSON
                                .decode(new FileInputStream(file));
                        issues.add(issue);
                    } catch (IOException e) {
                        getOwner().emit("error", e);
                    }
                }
            }
        }
        return issues;
    }

    /**
     * Asks listeners of the "load" event for a value stored under "cover_ratio_" plus the title
     * MID. For example, title "7" and a stored "0.75" give 0.75f. When there is no result or it is
     * null, -1 is returned.
     */
    public float getIssueCoverRatio(String mid) {
        Object[] result = getOwner().emit("load",
                "cover_ratio_" + getTitleFromIssueMid(mid).get("mid"));
        return result.length > 0 && result[0] != null ? Float
                .valueOf((String) result[0]) : -1;
    }

    /**
     * Retrieve local data collections for a particular title MID.
     *
     * @param titleMid
     *            The MID of the requested title.
     * @return The downloaded issues of this title.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getDownloadedIssuesForTitleMid(String titleMid) {
        // Filters getDownloadedIssues by the issue's indexed title, so downloaded issues whose
        // title is not indexed never match.
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> issue : getDownloadedIssues()) {
            Map<String, Object> title = getTitleFromIssueMid((String) issue
                    .get("mid"));
            if (title != null && titleMid.equals(title.get("mid"))) {
                issues.add(issue);
            }
        }
        return issues;
    }

    /**
     * Retrieve first issues for every title.
     *
     * @return The list containing the first issue for every title.
     */
    public List<Map<String, Object>> getFirstIssues() {
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        // In a multi-title catalog, each title contributes one issue: the first issue found across
        // its versions in order, because the flag is shared by all of the title's versions.
        if (getOwner().isMultiTitleCatalog()) {
            for (Map<String, Object> title : mCatalogData) {
                Boolean firstIssue = true;
                for (Map<String, Object> version : (List<Map<String, Object>>) title
                        .get("versions")) {
                    for (Map<String, Object> issue : (List<Map<String, Object>>) version
                            .get("issues")) {
                        if (firstIssue) {
                            issues.add(issue);
                            firstIssue = false;
                            continue;
                        }
                    }
                }
            }
        } else {
            // In a single-title catalog, the result is every issue of the first non-empty version.
            // Titles whose versions are all empty are passed over until such a version is found,
            // and the labelled break then ends both loops.
            titles:
            for (Map<String, Object> title : mCatalogData) {
                for (Map<String, Object> version : (List<Map<String, Object>>) title
                        .get("versions")) {
                    if (((List<Map<String, Object>>) version.get("issues")).size() == 0) {
                        continue;
                    }
                    for (Map<String, Object> issue : (List<Map<String, Object>>) version
                            .get("issues")) {
                        issues.add(issue);
                    }
                    // only the first non-empty version is used
                    break titles;
                }
            }
        }
        return issues;
    }

    /**
     * Retrieve the issues of the specified title but its first one.
     *
     * @param titleMid
     *            The MID of the title.
     * @return The list of "previous issues" of the title associated to
     *         <code>titleMid</code>, empty for a single-title catalog.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getPreviousIssues(String titleMid) {
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        // Mirrors getFirstIssues: the flag spans all of the title's versions, so exactly one
        // issue, the first, is left out. A single-title catalog yields an empty list.
        if (getOwner().isMultiTitleCatalog()) {
            for (Map<String, Object> title : mCatalogData) {
                Boolean firstIssue = true;
                if (titleMid.equals(title.get("mid"))) {
                    for (Map<String, Object> version : (List<Map<String, Object>>) title
                            .get("versions")) {
                        for (Map<String, Object> issue : (List<Map<String, Object>>) version
                                .get("issues")) {
                            if (firstIssue) {
                                firstIssue = false;
                                continue;
                            }
                            issues.add(issue);
                        }
                    }
                }
            }
        } else {
            return issues;
        }
        return issues;
    }

    /**
     * Retrieve the list of issues for the requested title MID.
     *
     * @param titleMid
     *            The targeted title MID.
     * @return The title's issues.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getIssuesForTitleMid(String titleMid) {
        // Walks the nested catalog tree rather than the indexes, so it sees only catalog issues
        // and never orphaned downloads or supplements.
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> title : mCatalogData) {
            if (titleMid.equals(title.get("mid"))) {
                for (Map<String, Object> version : (List<Map<String, Object>>) title
                        .get("versions")) {
                    for (Map<String, Object> issue : (List<Map<String, Object>>) version
                            .get("issues")) {
                        issues.add(issue);
                    }
                }
            }
        }
        return issues;
    }

    /**
     * Launch a task to update the catalog.
     *
     * @return The task responsible for the pull.
     */
    public PullFromServerTask pullFromServer() {
        return pullFromServer(null, false);
    }

    /**
     * Launch a task to update the catalog in background.
     *
     * @param callback
     *            Action to perform once the catalog is updated.
     * @return The task responsible for the pull.
     */
    public PullFromServerTask pullFromServerHot(final Runnable callback) {
        return pullFromServer(callback, true);
    }

    /**
     * Launch a task to update the catalog in background.
     *
     * @return The task responsible for the pull.
     */
    public PullFromServerTask pullFromServerHot() {
        return pullFromServer(null, true);
    }

    /**
     * Launch a task to update the catalog.
     *
     * @param callback
     *            Action to perform once the catalog is updated.
     * @param hot
     *            Whether the refresh should be performed in the background or
     *            not.
     * @return The task responsible for the pull.
     */
    public PullFromServerTask pullFromServer(final Runnable callback, boolean hot) {
        // The task receives a null issue MID and a null check listener, which distinguishes a
        // whole-catalog pull from checkIssue and the per-issue overload below.
        PullFromServerTask task = new PullFromServerTask(this, callback, null,
                null, hot);
        task.execute();
        return task;
    }

    /**
     * Launch a task to update an issue.
     *
     * @param callback
     *            Action to perform once the catalog is updated.
     * @param issueMid
     *            The issue to update.
     * @param hot
     *            Whether the refresh should be performed in the background or
     *            not.
     * @return The task responsible for the pull.
     */
    public PullFromServerTask pullFromServer(final Runnable callback,
                                             String issueMid, boolean hot) {
        PullFromServerTask task = new PullFromServerTask(this, callback, issueMid,
                null, hot);
        task.execute();
        return task;
    }

    /**
     * Check whether the user successfully authenticated with the server.
     *
     * @return Whether the user authenticated or not.
     */
    public boolean didAuthenticate() {
        return mDidAuthenticate;
    }

    protected static int sQueryId = 1;

    /**
     * Retrieve the stored login and password pair.
     *
     * @return The pair or null if none is currently set.
     */
    public Map<String, String> getLoginAndPassword() {
        // Both values live in account.json inside the catalog directory, so clean(true) also
        // discards them. They are passed through XOR.decode with MD5.encode of the device id as
        // key, which ties them to the device id. Null is returned unless both fields are present.
        Map<String, String> credentials = null;
        @SuppressWarnings("unchecked")
        ConfigFile<String> config = new ConfigFile<String>(
                getPath() + "/account.json");
        config.load();
        if (config.get("login") != null && config.get("password") != null) {
            String key = MD5.encode(DeviceUtil.getId(getContext()));
            String login = XOR.decode(config.get("login"), key);
            String password = XOR.decode(config.get("password"), key);
            credentials = new HashMap<String, String>();
            credentials.put("login", login);
            credentials.put("password", password);
        }
        return credentials;
    }

    /**
     * Store the login and password pair.
     *
     * @param login
     *            The user's login.
     * @param password
     *            The user's password.
     */
    public void setLoginAndPassword(String login, String password) {
        @SuppressWarnings("unchecked")
        ConfigFile<String> config = new ConfigFile<String>(
                getPath() + "/account.json");
        // Loading first keeps any other keys already in account.json when it is saved again.
        config.load();
        // Uses the same key derivation as getLoginAndPassword; changing one without the other
        // makes stored credentials unreadable.
        String key = MD5.encode(DeviceUtil.getId(getContext()));
        String loginEnc = XOR.encode(login, key);
        String passwordEnc = XOR.encode(password, key);
        config.set("login", loginEnc);
        config.set("password", passwordEnc);
        config.save();
    }

    /**
     * Return whether the owner plug-in currently has a member set.
     * <b>Warning:</b> this is not a guarantee that the user is authenticated.
     *
     * @return Whether a member is set or not.
     */
    public boolean isAuthenticated() {
        return getOwner().getMember() != null;
    }

    /**
     * Launch a task to download missing assets.
     */
    public void downloadAssets() {
        downloadAssets(null);
    }

    /**
     * Launch a task to download missing assets.
     *
     * @param callback
     *            Action to perform once the assets are downloaded.
     */
    public void downloadAssets(final Runnable callback) {
        DownloadAssetsTask task = new DownloadAssetsTask(this, callback);
        task.execute();
    }

    /**
     * Spawn a background task to remove all data relative to an issue.
     *
     * @param issueMid
     *            The MID of the issue to remove.
     */
    public void removeIssue(final String issueMid) {
        // Renaming is done synchronously so that getIssueStatus stops seeing the release and data
        // immediately. The slower recursive deletion then runs in the background. The archive
        // marker is left in place.
        new File(getIssueReleasePath(issueMid)).renameTo(new File(
                getIssueReleasePath(issueMid) + ".todelete"));
        new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH), "mid", issueMid))
                .renameTo(new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH),
                        "mid", issueMid) + ".todelete"));
        TaskUtil.executeAsync(new Runnable() {
            public void run() {
                FileUtil.deleteRecursive(getIssueReleasePath(issueMid)
                        + ".todelete");
                FileUtil.deleteRecursive(Variables.map(
                        getPath(ISSUE_JSON_DATA_PATH), "mid", issueMid)
                        + ".todelete");
            }
        });
    }

    /**
     * Spawn a background task to remove all data relative to an issue and its
     * associated archive.
     *
     * @param issueMid
     *            The MID of the issue to remove.
     */
    public void removeIssueAndArchive(final String issueMid) {
        // Same rename-then-delete pattern as removeIssue, extended to the archive marker.
        // getIssueStatus relies on the synchronous renames when it clears left-over releases.
        new File(getIssueReleasePath(issueMid)).renameTo(new File(
                getIssueReleasePath(issueMid) + ".todelete"));
        new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH), "mid", issueMid))
                .renameTo(new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH),
                        "mid", issueMid) + ".todelete"));
        new File(getPath(Variables.map(ISSUE_ARCHIVE_PATH, "mid", issueMid)))
                .renameTo(new File(getPath(Variables.map(ISSUE_ARCHIVE_PATH,
                        "mid", issueMid)) + ".todelete"));
        TaskUtil.executeAsync(new Runnable() {
            public void run() {
                FileUtil.deleteRecursive(getIssueReleasePath(issueMid)
                        + ".todelete");
                FileUtil.deleteRecursive(Variables.map(
                        getPath(ISSUE_JSON_DATA_PATH), "mid", issueMid)
                        + ".todelete");
                FileUtil.deleteRecursive(getPath(Variables.map(
                        ISSUE_ARCHIVE_PATH, "mid", issueMid))
                        + ".todelete");
            }
        });
    }

    /**
     * Launch a task to download an issue.
     *
     * @param issueMid
     *            The issue.
     * @return Have the download been launched or not?
     */
    public boolean downloadIssue(String issueMid) {
        return downloadIssue(issueMid, null, null);
    }

    /**
     * Launch a task to download an issue.
     *
     * @param issueMid
     *            The issue.
     * @param listener
     *            The object notified of download events.
     * @param callback
     *            The action taken once the download is complete.
     * @return Have the download been launched or not?
     */
    public boolean downloadIssue(final String issueMid,
                                 final IssueDownloadListener listener, final Runnable callback) {
        return downloadIssue(issueMid, listener, callback, false);
    }

    /**
     * Launch a task to check an issue.
     *
     * @param issueMid
     *            The issue.
     * @param listener
     *            The object notified.
     * @return The task responsible for the check.
     */
    @SuppressWarnings("unchecked")
    public PullFromServerTask checkIssue(final String issueMid,
                                         final PullFromServerTask.ICheckIssueListener listener) {
        // A per-issue pull with a listener. The purchase and download flows use this to read an
        // issue's access terms after registering a purchase.
        PullFromServerTask task = new PullFromServerTask(this, null, issueMid,
                listener, false);
        task.execute();
        return task;
    }

    /**
     * Launch an issue purchase.
     *
     * @param issueMid
     *            The issue MID.
     * @param listener
     *            The object notified.
     * @return Always true.
     */
    public boolean purchaseIssue(String issueMid,
                                 final IPurchaseListener listener) {
        return purchaseIssue(getIssue(issueMid), listener);
    }

    /**
     * Launch an issue purchase by emitting the purchase event, or report the
     * issue as registered right away when it already has access terms.
     *
     * @param issue
     *            The issue to purchase.
     * @param listener
     *            The object notified.
     * @return Always true.
     */
    @SuppressWarnings("unchecked")
    public boolean purchaseIssue(final Map<String, Object> issue,
                                 final IPurchaseListener listener) {
        // An issue that already has access terms is reported as REGISTERED straight away, without
        // involving billing. This branch calls the listener, so the listener must not be null
        // here.
        if (issue != null && issue.get("access_terms") != null && ((List) issue.get("access_terms")).size() > 0) {
            BillingManager.PurchaseResult info = new BillingManager.PurchaseResult();
            info.signature = null;
            info.signedData = null;
            info.state = BillingManager.PurchaseState.REGISTERED;
            listener.onPurchaseResult(info);
        } else {
            final ModelManager manager = this;
            IPurchaseListener callback = new IPurchaseListener() {
                private boolean mResultDelivered = false;

                @Override
                public void onPurchaseResult(final BillingManager.PurchaseResult info) {
                    getOwner().emit("error", info.toString());
                    if (!mResultDelivered) {
                        mResultDelivered = true;
                        if (info.state == BillingManager.PurchaseState.PURCHASED) {
                            if (mLocalPurchases) {
                                File file = new File(Variables.map(
                                        getPath(ISSUE_LOCAL_PURCHASE_PATH), "mid",
                                        (String) issue.get("mid")));
                                if (!file.exists()) {
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                    }
                                }
                                listener.onPurchaseResult(info);
                            } else {
                                Map<String, Object> receiptInfos = new HashMap<String, Object>();
                                receiptInfos.put("signedData", info.signedData);
                                receiptInfos.put("signature", info.signature);
                                final String receipt = Base64.encode(JSON.encode(
                                        receiptInfos).getBytes());
                                final String productId = (String) getTitleFromIssueMid((String) issue
                                        .get("mid")).get("slug");
                                final String issueMid = (String) issue.get("mid");

                                RegisterPurchaseTask registerTask = new RegisterPurchaseTask(
                                        new Runnable() {
                                            @SuppressWarnings("unchecked")
                                            public void run() {
                                                // check the issue's access terms once the purchase is registered
                                                PullFromServerTask task = new PullFromServerTask(
                                                        manager, null,
                                                        (String) issue.get("mid"),
                                                        new PullFromServerTask.ICheckIssueListener() {
                                                            @Override
                                                            public void onIssueChecked(
                                                                    Map<String, Object> issue) {
                                                                File file = new File(Variables.map(
                                                                        getPath(ISSUE_PURCHASE_INFOS_PATH),
                                                                        "mid", issueMid));
                                                                if (file.exists()) {
                                                                    FileUtil.deleteRecursive(file);
                                                                }
                                                                if (issue == null || issue.get("access_terms") == null || ((List) issue
                                                                        .get("access_terms")).size() == 0) {
                                                                    if (!mLocalPurchases) {
                                                                        Map<String, Object> purchaseInfos = new HashMap<String, Object>();
                                                                        purchaseInfos.put("receipt", receipt);
                                                                        purchaseInfos.put("productId", productId);
                                                                        purchaseInfos.put("issueMid", issueMid);
                                                                        purchaseInfos.put("infos", Base64.encode(JSON.encode(purchaseInfos).getBytes()));
                                                                        purchaseInfos.remove("receipt");
                                                                        purchaseInfos.remove("productId");
                                                                        purchaseInfos.remove("issueMid");
                                                                        try {
                                                                            FileOutputStream fos = new FileOutputStream(file);
                                                                            JSON.encode(purchaseInfos, fos);
                                                                            fos.close();
                                                                        } catch (IOException e) {
                                                                            getOwner().emit("error", e);
                                                                        }
                                                                    }
                                                                } else {
                                                                    info.state = BillingManager.PurchaseState.REGISTERED;
                                                                }
                                                                listener.onPurchaseResult(info);
                                                            }
                                                        }, false);
                                                task.execute();
                                            }
                                        }, manager, productId, issueMid,
                                        "android-market", null, receipt);
                                registerTask.execute();
                            }
                        } else {
                            listener.onPurchaseResult(info);
                        }
                    }
                }
            };
            if (!mLocalPurchases) {
                String productId = ((String) getTitleFromIssueMid((String) issue
                        .get("mid")).get("slug")).replace("-", "_");
            }

            // Title and version are resolved from the indexes so that listeners of the purchase
            // event get the whole context together with the point-of-sale slug.
            Map<String, Object> title = getTitleFromIssueMid((String) issue
                    .get("mid"));
            Map<String, Object> version = getVersionFromIssueMid((String) issue
                    .get("mid"));
            // The event name can be overridden with the core string "purchase_issue_event";
            // otherwise "billing_purchase_issue" is emitted. The purchase itself is carried out by
            // whichever listener handles that event.
            String purchaseEvent = getOwner().getCore().getString(
                    "purchase_issue_event");
            getOwner().emit(purchaseEvent != null ? purchaseEvent : "billing_purchase_issue", issue, title, version, getOwner().getPointOfSaleSlug());
        }
        return true;
    }

    /**
     * Launch a task to download an issue.
     *
     * @param issueMid
     *            The issue.
     * @param listener
     *            The object notified of download events.
     * @param callback
     *            The action taken once the download is complete.
     * @param force
     *            overrides current download
     * @return Have the download been launched or not?
     */
    @SuppressWarnings("unchecked")
    public boolean downloadIssue(final String issueMid,
                                 final IssueDownloadListener listener, final Runnable callback,
                                 boolean force) {
        // Without force, an issue that is already downloading, queued or downloaded is refused.
        // Queued replays pass force because their own progress entry already makes them read as
        // downloading.
        if (!force
                && (getIssueStatus(issueMid).equals(ISSUE_STATUS_DOWNLOADING) || getIssueStatus(
                issueMid).equals(ISSUE_STATUS_DOWNLOADED))) {
            return false;
        }
        final File registerPurchaseFile = new File(Variables.map(
                getPath(ISSUE_PURCHASE_INFOS_PATH), "mid", issueMid));
        final ModelManager manager = this;
        final Runnable doDownload = new Runnable() {
            // Marks the issue in the progress map before starting or queueing, so its status reads
            // downloading at once. Only one DownloadIssueTask runs at a time, and any other
            // request waits in mPendingDownloads.
            public void run() {
                if (!DownloadIssueTask.isRunning()) {
                    if (!isIssueBeingDownloaded(issueMid)) {
                        addIssueToDownloadQueue(issueMid);
                    }
                    DownloadIssueTask task = new DownloadIssueTask(manager,
                            issueMid, listener, callback);
                    task.execute();
                } else {
                    if (!isIssueBeingDownloaded(issueMid)) {
                        addIssueToDownloadQueue(issueMid);
                    }
                    mPendingDownloads.add(new Runnable() {
                        public void run() {
                            // a download cancelled while queued is skipped for the next one
                            if (isIssueBeingDownloaded(issueMid)) {
                                downloadIssue(issueMid, listener, callback, true);
                            } else {
                                onDownloadComplete(issueMid);
                            }
                        }
                    });
                }
            }
        };
        // With no register file the download starts at once. Otherwise the stored purchase is
        // registered again and the issue checked before doDownload is posted to the handler.
        if (!registerPurchaseFile.exists()) {
            doDownload.run();
        } else {
            try {
                // Unwraps the register format: an outer JSON whose "infos" value is Base64 of an
                // inner JSON holding receipt, productId and issueMid.
                Map<String, Object> storedInfos = (Map<String, Object>) JSON
                        .decode(new FileInputStream(registerPurchaseFile));
                Map<String, Object> decodedInfos = (Map<String, Object>) JSON
                        .decode(new String(Base64.decode((String) storedInfos
                                .get("infos"))));
                String receipt = (String) decodedInfos.get("receipt");
                String productId = (String) decodedInfos.get("productId");
                final String purchasedIssueMid = (String) decodedInfos
                        .get("issueMid");
                RegisterPurchaseTask registerTask = new RegisterPurchaseTask(
                        new Runnable() {
                            public void run() {
                                // check the issue's access terms once the purchase is registered
                                PullFromServerTask task = new PullFromServerTask(
                                        manager, null, purchasedIssueMid,
                                        new PullFromServerTask.ICheckIssueListener() {
                                            @SuppressWarnings("unchecked")
                                            @Override
                                            public void onIssueChecked(
                                                    Map<String, Object> issue) {
                                                // The register file is deleted once the check
                                                // returns and written again only if the issue still
                                                // has no access terms in server mode. The download
                                                // is posted either way.
                                                File file = new File(Variables.map(
                                                        getPath(ISSUE_PURCHASE_INFOS_PATH),
                                                        "mid", issueMid));
                                                if (file.exists()) {
                                                    FileUtil.deleteRecursive(file);
                                                }
                                                if ((issue == null
                                                        || issue.get("access_terms") == null || ((List<Map<String, Object>>) issue
                                                        .get("access_terms"))
                                                        .size() == 0)
                                                        && !mLocalPurchases) {
                                                    // The three fields are put in first so that "infos"
                                                    // encodes them, then removed, leaving a file of just
                                                    // {"infos": Base64(JSON{receipt, productId,
                                                    // issueMid})}, the same shape that is decoded above.
                                                    Map<String, Object> purchaseInfos = new HashMap<String, Object>();
                                                    purchaseInfos.put("receipt",
                                                            receipt);
                                                    purchaseInfos.put("productId",
                                                            productId);
                                                    purchaseInfos.put("issueMid",
                                                            issueMid);
                                                    purchaseInfos.put("infos",
                                                            Base64.encode(JSON.encode(purchaseInfos).getBytes()));
                                                    purchaseInfos.remove("receipt");
                                                    purchaseInfos.remove("productId");
                                                    purchaseInfos.remove("issueMid");
                                                    try {
                                                        FileOutputStream fos = new FileOutputStream(
                                                                file);
                                                        JSON.encode(purchaseInfos, fos);
                                                        fos.close();
                                                    } catch (IOException e) {
                                                        getOwner().emit("error", e);
                                                    }
                                                }
                                                getHandler().post(doDownload);
                                            }
                                        }, false);
                                task.execute();
                            }
                        }, this, productId, purchasedIssueMid, "android-market",
                        null, receipt);
                // Any failure while reading or decoding the register file ends in the catch below
                // without starting the download, and the method still returns true.
                registerTask.execute();
            } catch (Throwable e) {
                ExceptionFormatter.getStackTrace(e);
            }
        }
        return true;
    }

    /**
     * Return whether the requested issue is a first issue or not.
     *
     * @param issueMid
     *            The requested issue MID.
     * @return Whether the requested issue is a first issue or not.
     */
    public boolean isFirstIssue(String issueMid) {
        // Compares against getFirstIssues, so in a single-title catalog every issue of the first
        // non-empty version counts as a first issue.
        for (Map<String, Object> issue : getFirstIssues()) {
            if (issueMid.equals(issue.get("mid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param issueMid
     *            The requested issue.
     * @return Whether that issue is a free one or not.
     */
    @SuppressWarnings("unchecked")
    public boolean isFree(String issueMid) {
        // True only when the issue has a "tags" list containing exactly "free". A missing issue or
        // a malformed tag list goes through the catch, which emits an error and yields false.
        Map<String, Object> issue = getIssue(issueMid);
        try {
            Map<String, Object> issueInfo = issue;
            if (issueInfo.containsKey("tags")) {
                boolean hasTag = false;
                for (String s : (List<String>) issueInfo.get("tags")) {
                    if (s.equals("free")) {
                        hasTag = true;
                        break;
                    }
                }
                return hasTag;
            }
        } catch (Throwable e) {
            // missing or malformed issue data
            getOwner().emit("error", e);
        }
        return false;
    }

    /**
     * Starts the next pending download (if any) when a download process
     * finishes.
     *
     * @param issueMid
     *            The considered issue.
     */
    protected void onDownloadComplete(String issueMid) {
        // Starts at most one pending download per completion, oldest first. A skipped cancelled
        // entry calls back into this method, which continues the chain.
        if (!mPendingDownloads.isEmpty()) {
            mPendingDownloads.remove(0).run();
        }
    }

    /**
     * Check whether an issue is being downloaded or is waiting for it.
     *
     * @param issueMid
     *            The considered issue.
     * @return Whether the issue is being downloaded or is waiting for it.
     */
    public boolean isIssueBeingDownloaded(String issueMid) {
        return mIssuesDownloadProgression.containsKey(issueMid);
    }

    /**
     * Add an issue to the download queue.
     *
     * @param issueMid
     *            The considered issue.
     */
    public void addIssueToDownloadQueue(String issueMid) {
        // An existing entry keeps its progress, so re-queueing an issue already in progress does
        // not reset its progress to 0.
        if (!mIssuesDownloadProgression.containsKey(issueMid)) {
            mIssuesDownloadProgression.put(issueMid, 0f);
        }
    }

    /**
     * Remove an issue form the download queue.
     *
     * @param issueMid
     *            The considered issue.
     */
    public void removeIssueFromDownloadQueue(String issueMid) {
        if (mIssuesDownloadProgression.containsKey(issueMid)) {
            mIssuesDownloadProgression.remove(issueMid);
        }
    }

    /**
     * Get an issue's download progression.
     *
     * @param issueMid
     *            The considered issue.
     * @return The progression, or -1 when the issue is not in the download
     *         queue.
     */
    public float getIssueDownloadProgression(String issueMid) {
        // -1 marks an issue that is neither queued nor downloading, separate from a real progress
        // of 0 for an issue that is queued.
        return (mIssuesDownloadProgression.containsKey(issueMid)) ? mIssuesDownloadProgression
                .get(issueMid) : -1;
    }

    /**
     * @param issueMid
     *            The considered issue.
     * @param progression
     *            The new progression value.
     */
    public void setIssueDownloadProgression(String issueMid, float progression) {
        // Updates for issues without an entry are dropped, so progress reported after a
        // cancellation cannot put the issue back in the queue.
        if (mIssuesDownloadProgression.containsKey(issueMid)) {
            mIssuesDownloadProgression.put(issueMid, progression);
        }
    }

    @SuppressWarnings("unchecked")
    protected void computeCollections() {
        // Every index is replaced by a new map rather than cleared, so a caller holding an old
        // reference keeps seeing the previous catalog.
        mIssuesByMid = new HashMap<String, Map<String, Object>>();
        // add issues from catalog
        for (Map<String, Object> title : mCatalogData) {
            for (Map version : (List<Map<String, Object>>) title.get("versions")) {
                for (Map<String, Object> issue : (List<Map<String, Object>>) version
                        .get("issues")) {
                    mIssuesByMid.put((String) issue.get("mid"), issue);
                }
            }
        }
        // add purchased issues which we lost track
        for (String path : new File(getPath(CATALOG_PATH)).list()) {
            if (path.startsWith("issue")) {
                String mid = path.substring(5);
                if (!mIssuesByMid.containsKey(mid)) {
                    File file = new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH),
                            "mid", mid));
                    if (file.exists()) {
                        try {
                            Map<String, Object> issue = (Map<String, Object>) JSON.decode(new FileInputStream(file));
                            mIssuesByMid.put(mid, issue);
                        } catch (IOException e) {
                            getOwner().emit("error", e);
                        }
                    }
                }
            }
        }
        // mTitlesByMid has to be filled before the orphan pass below, because that pass resolves
        // each orphan's title through getTitle using its title_mid. Orphans get no version entry.
        mTitlesByMid = new HashMap<String, Map<String, Object>>();
        mTitlesByIssueMid = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> title : mCatalogData) {
            mTitlesByMid.put((String) title.get("mid"), title);
            for (Map<String, Object> version : (List<Map<String, Object>>) title
                    .get("versions")) {
                for (Map<String, Object> issue : (List<Map<String, Object>>) version
                        .get("issues")) {
                    mTitlesByIssueMid.put((String) issue.get("mid"), title);
                }
            }
        }
        // add purchased issues which we lost track
        for (String path : new File(getPath(CATALOG_PATH)).list()) {
            if (path.startsWith("issue")) {
                String mid = path.substring(5);
                if (!mTitlesByIssueMid.containsKey(mid)) {
                    File file = new File(Variables.map(getPath(ISSUE_JSON_DATA_PATH),
                            "mid", mid));
                    if (file.exists()) {
                        try {
                            Map<String, Object> issue = (Map<String, Object>) JSON.decode(new FileInputStream(file));
                            mTitlesByIssueMid.put(mid, getTitle((String) issue.get("title_mid")));
                        } catch (IOException e) {
                            getOwner().emit("error", e);
                        }
                    }
                }
            }
        }
        mVersionsByMid = new HashMap<String, Map<String, Object>>();
        mVersionsByIssueMid = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> title : mCatalogData) {
            for (Map<String, Object> version : (List<Map<String, Object>>) title
                    .get("versions")) {
                mVersionsByMid.put((String) version.get("mid"), version);
                for (Map<String, Object> issue : (List<Map<String, Object>>) version
                        .get("issues")) {
                    mVersionsByIssueMid.put((String) issue.get("mid"), version);
                }
            }
        }
        // Supplements are indexed last because they add entries to the issue, version and title
        // maps built above.
        for (Map<String, Object> title : mCatalogData) {
            for (Map<String, Object> version : (List<Map<String, Object>>) title
                    .get("versions")) {
                for (Map<String, Object> issue : (List<Map<String, Object>>) version
                        .get("issues")) {
                    populateTabsWithSupplementsOfIssue(issue);
                }
            }
        }
    }

    /**
     * Get the normal thread handler.
     *
     * @return The handler.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Retrieve an issue, knowing its MID.
     *
     * @param mid
     *            The issue MID.
     * @return The issue or <code>null</code> if unknown.
     */
    public Map<String, Object> getIssue(String mid) {
        // Requires computeCollections to have run; until then the map is null and this throws
        // instead of returning null.
        return mIssuesByMid.get(mid);
    }

    /**
     * Retrieve a Title, knowing its MID.
     *
     * @param mid
     *            The title MID.
     * @return The title or <code>null</code> if unknown.
     */
    public Map<String, Object> getTitle(String mid) {
        return mTitlesByMid.get(mid);
    }

    /**
     * List the MID and name of every title, the title named after the
     * application first.
     *
     * @return A list of [mid, name] pairs.
     */
    public ArrayList<ArrayList<String>> getTitlesMidAndName() {
        ArrayList<ArrayList<String>> titleMidName = new ArrayList<ArrayList<String>>();
        // The first title whose name equals the application name is listed first. Every other
        // title follows in catalog order, and further titles sharing the application name are not
        // listed at all.
        String appName = getContext().getAppName();
        for (Map<String, Object> title : mCatalogData) {
            if (appName.equals(title.get("name"))) {
                ArrayList<String> oneTitle = new ArrayList<String>();
                oneTitle.add((String) title.get("mid"));
                oneTitle.add((String) title.get("name"));
                titleMidName.add(oneTitle);
                break;
            }
        }
        for (Map<String, Object> title : mCatalogData) {
            if (!appName.equals(title.get("name"))) {
                ArrayList<String> oneTitle = new ArrayList<String>();
                oneTitle.add((String) title.get("mid"));
                oneTitle.add((String) title.get("name"));
                titleMidName.add(oneTitle);
            }
        }
        return titleMidName;
    }

    /**
     * Get a version, knowing its MID.
     *
     * @param mid
     *            The version MID.
     * @return The version or <code>null</code> if unknown.
     */
    public Map<String, Object> getVersion(String mid) {
        return mVersionsByMid.get(mid);
    }

    /**
     * Retrieve a Title, knowing an issue MID.
     *
     * @param mid
     *            The issue MID.
     * @return The title or <code>null</code> if unknown.
     */
    public Map<String, Object> getTitleFromIssueMid(String mid) {
        return mTitlesByIssueMid.get(mid);
    }

    /**
     * Get an issue's version, knowing an issue MID.
     *
     * @param mid
     *            The issue MID.
     * @return The version or <code>null</code> if unknown.
     */
    public Map<String, Object> getVersionFromIssueMid(String mid) {
        return mVersionsByIssueMid.get(mid);
    }

    protected void downloadSummary(String issueMid, String path)
            throws IOException {
        // {mid} is filled first and getPath then adds {point_of_sale_slug}. The page is saved to
        // the given path by HtmlDownloader.
        String source = getPath(Variables.map(ISSUE_HTML_SUMMARY_URL, // NOTRANS
                "mid", issueMid)); // NOTRANS
        final HtmlDownloader downloader = new HtmlDownloader(getContext(),
                source, path);
        downloader.download();
    }

    /**
     * Retrieve the summary address associated to the issue, knowing its MID.
     *
     * @param issueMid
     *            The MID of the requested issue.
     * @return The URL of the issue summary.
     */
    public String getHtmlSummaryUrl(String issueMid) {
        return getPath(Variables.map(ISSUE_HTML_SUMMARY_URL, // NOTRANS
                "mid", issueMid)); // NOTRANS
    }

    /**
     * Build the caption of an issue (its date or its number).
     *
     * @param issueMid
     *            The MID of the requested issue.
     * @return The caption.
     */
    public String getCaption(String issueMid) {
        return getCaption(getIssue(issueMid));
    }

    public String getCaption(final Map<String, Object> issue) {
        int year = -1;
        if (issue.containsKey("year")
                && issue.get("year") != null) {
            // Values are turned into strings before parsing, so numbers and numeric strings from
            // the JSON both work.
            year = Integer.valueOf("" + issue.get("year")); // NOTRANS
        }
        int month = -1;
        if (issue.containsKey("month") && issue.get("month") != null) {
            // The catalog month is 1-based and is shifted to 0-based before DateUtil.format, for
            // example 3 becomes 2. Day stays -1 when absent.
            month = Integer.valueOf("" + issue.get("month")) - 1; // NOTRANS
        }
        int day = -1;
        if (issue.containsKey("day") && issue.get("day") != null) {
            day = Integer.valueOf("" + issue.get("day")); // NOTRANS
        }
        String number = null;
        if (issue.containsKey("number") && issue.get("number") != null) {
            number = (String) issue.get("number"); // NOTRANS
        }
        // With year and month, the full date is formatted, with the weekday when the owner asks
        // for it. With a year alone, the year is shown as text. Without a year, the result is the
        // localized "number" label followed by the issue number, or an empty string when there is
        // neither.
        return year != -1 ? month != -1 ? ((year == -1) || (month == -1)) ? "" // NOTRANS
                : DateUtil.format(year, month, day, getOwner().shouldShowWeekDay()) : // NOTRANS
                "" + year
                : number != null ? __.get("number") + " " + number : ""; // NOTRANS
    }

    /**
     * Set an issue price.
     *
     * @param issueMid
     *            The issue MID.
     * @param price
     *            The new price.
     */
    public void setIssuePrice(String issueMid, String price) {
        // Prices stored here take priority over the platform price and are read by getIssuePrice.
        mPrices.put(issueMid, price);
    }

    /**
     * Get the price of an issue.
     *
     * @param issueMid
     *            The issue MID.
     * @return The price.
     */
    public String getIssuePrice(String issueMid) {
        String price = mPrices.get(issueMid);
        // get price from server catalog
        if (price == null
                && getOwner().getContext().getCore()
                .getBoolean("get_price_from_platform")) {
            try {
                price = ((String) getIssue(issueMid).get("price")).replace(".",
                        ",")
                        + " \u20AC";
            } catch (Throwable e) {
            }
        }

        // When no price is known yet, the billing listeners are asked and null is returned for
        // now. The value reaches later calls only once something stores it with setIssuePrice.
        if (price == null) {
            Map<String, Object> issue = getIssue(issueMid);
            Map<String, Object> title = getTitleFromIssueMid((String) issue
                    .get("mid"));
            Map<String, Object> version = getVersionFromIssueMid((String) issue
                    .get("mid"));
            getOwner().emit(
                    "billing_get_issue_price",
                    issue,
                    title,
                    version,
                    getOwner().getPointOfSaleSlug());
        }
        return price;
    }

    /**
     * Check if an issue has supplements
     *
     * @param issueMid
     *            the issue MID.
     * @return whether the issue has supplements or not
     */
    public boolean hasSupplements(String issueMid) {
        // An issue with no recorded supplements has no list, so isEmpty() throws; the catch emits
        // an error and the result stays false.
        boolean hasSupplements = false;
        ArrayList<String> addIns = mSupplementsByIssueMid.get(issueMid);
        try {
            hasSupplements = !addIns.isEmpty();
        } catch (Throwable e) {
            this.getOwner().emit("error", e);
        }
        return hasSupplements;
    }

    /**
     * Find the supplements of an issue
     *
     * @param issueMid
     *            The issue MID.
     * @return a collection of supplements for the specified issue
     */
    public List<Map<String, Object>> getSupplementsOfIssue(String issueMid) {
        // Supplements were added to mIssuesByMid during indexing, so their MIDs resolve through
        // getIssue in the same order as the parent's add_ins.
        ArrayList<String> addIns = mSupplementsByIssueMid.get(issueMid);
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        if (addIns != null) {
            for (String addInMid : addIns) {
                issues.add(getIssue(addInMid));
            }
            return issues;
        } else {
            return issues;
        }
    }

    protected void populateTabsWithSupplementsOfIssue(Map<String, Object> issue) {
        // Each add-in is flagged as a supplement and given the parent's access_terms, so its
        // purchase status follows the parent's. Its version comes from the add-in's "version" and
        // its title from that version's "title", not from the catalog tree.
        if (issue.containsKey("add_ins")) {
            if (mSupplementsByIssueMid == null) {
                mSupplementsByIssueMid = new HashMap<String, ArrayList<String>>();
            }
            ArrayList<String> addInMids = new ArrayList<String>();
            for (Map<String, Object> addIn : (List<Map<String, Object>>) issue
                    .get("add_ins")) {
                addInMids.add((String) addIn.get("mid"));
                addIn.put("isSupplement", true);
                addIn.put("access_terms", (List<Map<String, Object>>) issue.get("access_terms"));
                mIssuesByMid.put((String) addIn.get("mid"), addIn);
                Map<String, Object> addVersion = (Map<String, Object>) addIn
                        .get("version");
                mVersionsByIssueMid.put((String) addIn.get("mid"), addVersion);
                mTitlesByIssueMid.put((String) addIn.get("mid"),
                        (Map<String, Object>) addVersion.get("title"));
            }
            mSupplementsByIssueMid.put((String) issue.get("mid"), addInMids);
        } else {
            return;
        }
    }
}
