/*
 * Wraps one article entry of a Summary, identified by its mid, and reads every field live from the
 * summary's parsed plist under "articles" on each call, so nothing is cached. An unknown mid makes
 * getData return null, and every getter then throws.
 */
package com.evdarix.plugin.reader.model.summary;

import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Article {
	protected final static String TAG = "MLReader"; // TAG pour le logcat
	
	private Summary mSummary;
	private String mMid;

	/**
	 * Constructeur.
	 * 
	 * @param summary summary
	 * @param mid an mMid
	 */
	public Article(Summary summary, String mid) {
		this.mMid = mid;
		this.mSummary = summary;
	}

	public String getMid() {
		return this.mMid;
	}
	
	public Summary getSummary() {
		return this.mSummary;
	}
	 
	@SuppressWarnings("unchecked")
	public Map<String, Object> getData() {
		return (Map<String, Object>)((Map<String, Object>)mSummary.getData().get("articles")).get(this.mMid);
	}
	
	public String getAbbrev() {
		return (String)this.getData().get("abbrev");
	}
	
	public String getTitle() {
		return (String)this.getData().get("title");
	}
	
	public String getRubric() {
		return (String)this.getData().get("rubric");
	}
	
	@SuppressWarnings("unchecked")
	public Integer[] getPages() {
		List<Integer> pages = (List<Integer>)this.getData().get("pages");
		return pages.toArray(new Integer[pages.size()]);
	}
	
	public int getFirstPage() {
		Integer[] pages = this.getPages();
		// The first and last page come from the plist's "pages" list, with -1 when it is empty;
		// for example, pages [3, 4, 5] give 3 here and 5 in getLastPage.
		return (pages.length == 0) ? -1 : pages[0];
	}
	
	public int getLastPage() {
		Integer[] pages = this.getPages();
		return (pages.length == 0) ? -1 : pages[pages.length - 1];
	}
	
	public Uri getUri() {
		return Uri.parse("file://" + new File(this.mSummary.getUri().getPath(), (String)(this.getData().get("href"))).getAbsolutePath());
	}
	
}
