/*
 * Builds an HTML listing of the summary's articles, grouped by first page, and writes it to the
 * product's content/articles/index.html before showing that file in a web view. Clicks go through
 * a JavaScript bridge to the navigator, which loads the chosen article. moveListToArticle records
 * a mid, hides the view and reloads the file. When the page's onload reaches the bridge, it jumps
 * to that article's anchor and makes the view visible again 250 ms later, so the scroll jump is
 * not seen.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.text.TextUtils;
import android.view.View;

import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.api.web.WebViewBase;
import com.evdarix.plugin.reader.model.summary.Article;
import com.evdarix.plugin.reader.model.summary.Summary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ArticleListView extends WebViewBase {
	protected final static String TAG = "MLReader"; // TAG pour le logcat

	private ArticleNavigatorView mNavigatorView;
	private String mCurrentArticleMid = null;

	protected ArticleListView(ArticleNavigatorView navigatorView) {
		super(navigatorView.getContext());
		this.mNavigatorView = navigatorView;
		try {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodError e) {
			// pre HC Android
		}
		String listingPath = this.getListingFilePath();
		// The listing is written before the first loadUrl so the view opens the current file; any
		// failure while writing is only logged.
		this.computeListingFile();
		this.loadUrl("file://" + listingPath);
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		this.getSettings().setJavaScriptEnabled(true);
		// The bridge is registered under the name "androidInterface", which the generated body
		// onload and onclick handlers call.
		this.addJavascriptInterface(new JavascriptInterface(), "androidInterface");
	}

	protected void moveListToArticle(String mid) {
		String listingPath = this.getListingFilePath();
		this.mCurrentArticleMid = mid;
		// The view stays hidden until JavascriptInterface.onLoad has scrolled to the article and
		// shown it again.
		this.setVisibility(View.INVISIBLE);
		this.loadUrl("file://" + listingPath);
	}

	private String getListingFilePath() {
		return new File(this.mNavigatorView.getMagazineView().getMaterial().getProduct().getUri().getPath(), "content/articles/index.html").getAbsolutePath();
	}

	private void computeListingFile() {
		try {
			Summary summary = this.mNavigatorView.getMagazineView().getSummary();
			String html = "<!DOCTYPE html>\n" +
			"<html>\n" +
			"<head>\n" +
			"<title></title>\n" +
			"<meta charset=\"utf-8\" />\n" +
			"<meta name=\"viewport\" content=\"user-scalable=no, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0\" />\n" +
			"<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n" +
			"<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\" />\n" +
			"<style type=\"text/css\">\n" +
			"body, html { margin: 0; padding: 0 }\n" +
			"#article-list hr { border: none; border-top: 1px solid #808080; margin: 0px 20px; padding: 0px; }" +
			"#article-list { background: -webkit-gradient(linear, left top, right top, color-stop(0%,rgba(0,0,0,0.2)), color-stop(100%,rgba(0,0,0,0))); }\n" +
			"#article-list .summary-article { padding: 5px 20px }\n" +
			"#article-list .summary-article.first { background-image: url('file:///android_asset/evdarix/article-header-shadow.png'); background-position: left top; background-repeat: no-repeat; }\n" +
			"#article-list .summary-article-text { color: #707070; }\n" +
			"#article-list .page h1 { background-color: white; color: #9a9a9a; margin: 0; padding: 5px 20px; }\n" +
			"#article-list .summary-article-title { color: black; font-weight: bold; }\n" +
			"</style>\n" +
			"<style type=\"text/css\">.summary-section-title, .summary-article-title, .summary-article-subject, .summary-article-text { overflow-x: hidden; }</style>\n" +
			"</head>\n" +
			"<body onload=\"window.androidInterface.onLoad();\">\n" +
			"<section id=\"article-list\">\n";
			// getPagesWithArticle walks the pages upward from 0, so articles whose first page is
			// -1 get no section.
			for (Integer page: summary.getPagesWithArticle()) {
				String htmlPage = "";
				htmlPage += "<section class=\"page\" id=\"page" + page + "\">\n";
				htmlPage += "<h1 class=\"summary-section-title\">Page " + page + "</h1>\n";
				// Only the first article of each page gets the "first" class, which draws the
				// shadow background.
				boolean first = true;
				for (Article article: summary.getArticles(page)) {
					// A failing article is logged and left out while the rest of the page is still
					// written, but first is cleared anyway, so no article on that page then gets
					// the shadow.
					try {
						htmlPage += "<hr />\n<article class=\"summary-article" + (first ? " first" : "") + "\" id=\"article-" + TextUtils.htmlEncode(String.valueOf(article.getMid())) + "\" onclick=\"window.androidInterface.onArticleClick('" + escapeJavascriptString(article.getMid()) + "');\">\n"
							+ "<h2 class=\"summary-article-title\">" + TextUtils.htmlEncode(article.getTitle()) + "</h2>\n"
							+ "<p class=\"summary-article-text\">" + TextUtils.htmlEncode(article.getAbbrev()) + "</p>\n"
							+ "</article>\n";
					} catch (Throwable t) {
						MLLog.e(TAG, ExceptionFormatter.getStackTrace(t));
					}
					first = false;
				}
				htmlPage += "</section>\n";
				html += htmlPage;
			}
			html += "</section>\n" +
			"</body>\n" +
			"</html>";

			String listingPath = this.getListingFilePath();
			File file = new File(listingPath);
			// Any earlier listing is removed so the file holds only this run's HTML.
			if (file.exists())
				file.delete();
			FileOutputStream ostream = new FileOutputStream(file);
			ostream.write(html.getBytes());
			ostream.close();
			MLLog.d(TAG, "saved html article listing as " + listingPath);
		} catch (Throwable t) {
			MLLog.e(TAG, ExceptionFormatter.getStackTrace(t));
		}
	}

	private static String escapeJavascriptString(String value) {
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private class JavascriptInterface {
		public void onArticleClick(String mid) {
			// The mid is stored so a later reload of the listing scrolls back to this article.
			ArticleListView.this.mCurrentArticleMid = mid;
			ArticleListView.this.mNavigatorView.load(mid);
		}

		public void onLoad() {
			// With no recorded mid, the first load does nothing further and the view keeps the
			// visibility it was created with.
			if (ArticleListView.this.mCurrentArticleMid != null) {
				ArticleListView.this.getSettings().setJavaScriptEnabled(true);
				ArticleListView.this.loadUrl("javascript:document.location.href='#article-" + escapeJavascriptString(ArticleListView.this.mCurrentArticleMid) + "';");
				// The 250 ms delay gives the anchor jump time to settle before the list becomes
				// visible.
				ArticleListView.this.mNavigatorView.getMagazineView().getHandler().postDelayed(new Runnable() {
					public void run() {
						ArticleListView.this.setVisibility(View.VISIBLE);
					}
				}, 250);
			}
		}
	}

}
