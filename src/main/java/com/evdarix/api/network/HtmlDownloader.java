package com.evdarix.api.network;

import android.net.Uri;
import android.util.Log;

import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.string.StringUtil;
import com.evdarix.plugin.core.ActivityBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlDownloader {
	private String mName;
	private String mSource;
	private String mDest;
	private ActivityBase mContext;
	/** Canonical paths of the local files already scanned for links, so pages linking to each other are scanned once. */
	private Set<String> mScanned = new HashSet<String>();
	/**
	 * Group 1 of each pattern captures the reference. The last pattern covers unquoted url(...)
	 * values.
	 */
	private static String[] sPatterns = new String[] { 
												"src=\"([^\"]*)\"", 
												"src='([^']*)'", 
												"href=\"([^\"]*)\"", 
												"href='([^']*)'", 
												"url\\('([^']*)'\\)",
												"url\\(\"([^\"]*)\"\\)",
												"url\\(([^\\'\")]*)\\)"
	};
	/**
	 * These extensions mark files to scan for further links. They also mark roots whose last
	 * segment is a file name, which makeAbsolute and makeLocal strip.
	 */
	private static String[] sExtensions = new String[] {
													"html", "htm", "css", "js"
	};
	
	public HtmlDownloader(ActivityBase pContext, String pSource, String pDest) {
		this(pContext, pSource, pDest, null);
	}
	
	/**
	 * The trailing slash is removed so that mSource + "/" + link contains a single slash. A null
	 * pName gives the file name "index.html".
	 */
	public HtmlDownloader(ActivityBase pContext, String pSource, String pDest, String pName) {
		this.mContext = pContext;
		this.mSource = pSource;
		this.mDest = pDest;

		if (pName != null) {
			this.mName = pName;
		} else {
			this.mName = "index";
		}
		if (mSource.endsWith("/")) {
			this.mSource = mSource.substring(0, mSource.length() - 1);
		}
	}
	
	public static void download(ActivityBase pContext, String pSource, String pDest) throws IOException {
		new HtmlDownloader(pContext, pSource, pDest).download();
	}

	public static void download(ActivityBase pContext, String pSource, String pDest, String pName) throws IOException {
		new HtmlDownloader(pContext, pSource, pDest, pName).download();
	}

	
	public void download() throws IOException {
		Log.i("MLKit", "HtmlDownloader.download() " + mSource + "/ -> " + mDest);
		// Makes three attempts, without resume and with the cache allowed.
		Downloader.download(mContext, mSource + "/", mDest + "/" + mName + ".html", null, 3, false, true);
		if (new File(mDest + "/" + mName + ".html").exists()) {
			downloadRelatedFiles(mSource, mDest + "/" + mName + ".html");
		}
	}

	private void hackHtml(String pLocalPath) throws IOException {
		String html = StringUtil.getStringFromFile(pLocalPath);
		StringUtil.saveStringToFile(pLocalPath, html);
		
	}

	/**
	 * Canonical paths resolve "..", so a link that climbs above mDest is rejected. The separator
	 * suffix keeps "/sd/site2" from matching the base "/sd/site". An IOException counts as
	 * outside.
	 */
	private boolean isInsideDest(String pLocalPath) {
		try {
			String base = new File(mDest).getCanonicalPath();
			String target = new File(getCleanedPath(pLocalPath)).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Cuts at the first '#'. For example, "page.html#top" becomes "page.html". Because of the "" +
	 * concatenation, a null input gives "null".
	 */
	private String getCleanedPath(String pLocalPath) {
		String localPath = "" + pLocalPath;
		if (localPath.contains("#")) {
			localPath = localPath.substring(0, localPath.indexOf("#"));
		}
		return localPath;
	}
	
	public void downloadRelatedFiles(String pRoot, String pLocalPath) throws IOException {
		// The file is recorded before scanning, so a page that links back to itself or to its
		// caller is not scanned again.
		mScanned.add(new File(pLocalPath).getCanonicalPath());
		String content = StringUtil.getStringFromFile(pLocalPath);
		List<String> links = getLinks(content);
		Log.w("MLKit", "found " + links.size()  + " links");
		for (String link : links) {
			// pRoot is the URL of the file being scanned, so relative links resolve against that
			// file's own directory.
			String absoluteLink = makeAbsolute(link, pRoot);
			String localPath = makeLocal(absoluteLink, mDest);
			Log.w("MLKit", "    link: " + link);
			Log.w("MLKit", "absolute: " + absoluteLink);
			Log.w("MLKit", "   local: " + localPath);
			if (!isInsideDest(localPath)) {
				Log.w("MLKit", "skipping link outside of " + mDest + ": " + link);
				continue;
			}
			if (!new File(getCleanedPath(localPath)).exists()) {
				// A failed download is only logged. The exists check below then fails, so that
				// link stays unchanged in the content.
				try {
					Downloader.download(mContext, absoluteLink, getCleanedPath(localPath), null, 3, false, true);
				} catch (Throwable t) {
					Log.e("MLKit", ExceptionFormatter.getStackTrace(t));
				}
			}
			if (new File(getCleanedPath(localPath)).exists()) {
				// Every occurrence of the exact link text is replaced. The local path keeps any
				// "#fragment".
				content = content.replace(link, "file://" + localPath);
				for (String extension : sExtensions) {
					if (localPath.endsWith("." + extension) && !mScanned.contains(new File(getCleanedPath(localPath)).getCanonicalPath())) {
						// The linked file's own URL becomes the root, so its relative references
						// resolve against its location.
						downloadRelatedFiles(absoluteLink, getCleanedPath(localPath));
						break;
					}
				}
			}
		}
		StringUtil.saveStringToFile(pLocalPath, content);
	}
	
	public String makeAbsolute(String pLink, String pRoot) {
		String root = "" + pRoot;
		for (String extension : sExtensions) {
			if (root.endsWith("." + extension)) {
				root = root.substring(0, root.lastIndexOf("/"));
				break;
			}
		}
		if (!pLink.matches("https?://.*")) {
			if (pLink.startsWith("/")) {
				Uri uri = Uri.parse(mSource);
				pLink = uri.getScheme() + "://" + uri.getAuthority() + pLink;
			} else {
				if (root != null) {
					pLink = root + "/" + pLink;
				} else {
					pLink = mSource + "/" + pLink;
				}
			}
		}
		return pLink;
	}

	public String makeLocal(String pLink, String pRoot) {
		String localPath = pLink.replace(mSource + "/", "");

		String root = "" + pRoot;
		for (String extension : sExtensions) {
			if (root.endsWith("." + extension)) {
				root = root.substring(0, root.lastIndexOf("/"));
				break;
			}
		}
		if (localPath.startsWith("http://")) {
			localPath = localPath.substring(7);
		}
		if (localPath.startsWith("https://")) {
			localPath = localPath.substring(8);
		}
		
		localPath = root + "/" + localPath;
		
		return localPath;
	}
	/**
	 * Duplicates are kept. Results come in pattern order, then in document order within each
	 * pattern.
	 */
	public List<String> getLinks(String pContent) {

		ArrayList<String> res = new ArrayList<String>();
		String regex;
		int i;
		
		for (i = 0; i < sPatterns.length; i++)
		{
			regex = sPatterns[i];
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(pContent);
			while (matcher.find()) {
				String group = matcher.group(1);
				Log.w("MLKit", "found matcher link: " + group);
				if (isValid(group))
					res.add(group);
			}
		}
		return res;
	}
    
    public boolean isValid(String pLink) {
        return 	!(
        			(pLink.startsWith("http://") || pLink.startsWith("https://"))
        			&&
        			(pLink.endsWith(".html") || pLink.endsWith(".htm"))        			                	
        		)
        		&&
                !pLink.startsWith("mailto:") && 
                !pLink.startsWith("javascript:") &&
                !pLink.startsWith("file://");
    }

	
}
