package com.evdarix.plugin.reader.model.summary;

import android.net.Uri;

import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;
import xmlwise.Plist;
import com.evdarix.plugin.reader.model.boxes.Box;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Loads the table of contents from summary.plist and indexes its article items by mid and by first
 * page.
 */
public class Summary {
	protected final static String TAG = "MLReader"; // TAG pour le logcat

	protected Product mProduct;
	protected Map<String, Object> mData;
	protected ArrayList<Article> mArticles = new ArrayList<Article>();
	protected HashMap<Integer, ArrayList<Article>> mArticlesByPage = new HashMap<Integer, ArrayList<Article>>();
	protected HashMap<String, Article> mArticlesByMid = new HashMap<String, Article>();
	
	/**
	 * Constructeur.
	 * 
	 * @param product produit
	 */
	@SuppressWarnings("unchecked")
	public Summary(Product product) {
		this.mProduct = product;

		// on charge les données du summary:
		try {
			// The plist is read from "<product path>/summary/summary.plist", the same file
			// isProductWithSummary checks for.
			this.mData = Plist.load(this.mProduct.getUri().getPath() + "/summary/summary.plist");
			ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)this.mData.get("sections")).get("toc")).get("items");
			for (Map<String, Object> item: items) {
				// Only toc items whose collection is "articles" become Articles. Their order in
				// mArticles follows the plist.
				if (item.get("collection").equals("articles")) {
					Article article = new Article(this, (String)item.get("name"));
					this.mArticles.add(article);
					// With a duplicate mid, this map keeps the last article, while mArticles keeps
					// both.
					this.mArticlesByMid.put(article.getMid(), article);
					if (!this.mArticlesByPage.containsKey(article.getFirstPage()))
						this.mArticlesByPage.put(article.getFirstPage(), new ArrayList<Article>());
					this.mArticlesByPage.get(article.getFirstPage()).add(article);
				}
			}
		} catch (Throwable t) {
			MLLog.e(TAG, ExceptionFormatter.getStackTrace(t));
		}
	}

	public Map<String, Object> getData() {
		return this.mData;
	}

	/**
	 * On recherche l'article correspondant à un mid donné.
	 * @param mid le "mid" d'un article
	 * @return l'article dont le mid correspond. Retourne null si non trouvé.
	 */
	public Article getArticle(String mid) {
		return this.mArticlesByMid.get(mid);
	}

	/**
	 * On recherche l'article correspondant à une box donnée.
	 * @param box une box dont le href pointe vers un article.
	 * @return l'article dont le box correspond. Retourne null si non trouvé.
	 */
	public Article getArticle(Box box) {
		// Matches a box whose href ends with "/<mid>.html".
		for(String mid : mArticlesByMid.keySet()){
			if(box.getHref().endsWith("/"+mid+".html")){
				return this.getArticle(mid);
			}
		}

		//default
		return null;
	}
	
	public Article[] getArticles() {
		return this.mArticles.toArray(new Article[this.mArticles.size()]);
	}
	
	public Article[] getArticles(int page) {
		ArrayList<Article> articles = this.mArticlesByPage.get(page);
		return articles.toArray(new Article[articles.size()]);
	}
	
	/**
	 * Pages come out in ascending order from 0 up to the highest key. Negative keys, such as -1
	 * for articles without pages, are never listed.
	 */
	public Integer[] getPagesWithArticle() {
		int last = 0;
		for (int p: this.mArticlesByPage.keySet())
			last = (last < p) ? p : last;
		ArrayList<Integer> myPages = new ArrayList<Integer>();
		for (int p = 0; p <= last; p++)
			if (this.mArticlesByPage.containsKey(p))
				myPages.add(p);
		return myPages.toArray(new Integer[myPages.size()]);
	}
	
	public static boolean isProductWithSummary(Product p) {
		File file = new File(p.getUri().getPath() + "/summary/summary.plist");
		MLLog.i(Summary.TAG, file.getAbsolutePath());
		return file.exists();
	}
	
	public static boolean isProductWithWebSummary(Product p) {
		File file = new File(p.getUri().getPath() + "/summary/index.html");
		MLLog.i(Summary.TAG, file.getAbsolutePath());
		return file.exists();
	}
	
	public Uri getUri() {
		// Built from a bare path with no scheme. Article.getUri relies on getPath returning it
		// unchanged.
		return Uri.parse(this.mProduct.getUri().getPath() + "/summary");
	}

}
