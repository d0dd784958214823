package com.evdarix.old.reader.epub;

import com.evdarix.plugin.reader.lib.web.HtmlData;

import java.io.File;

public class EpubData extends HtmlData {

	public EpubData(String html) {
		super(html);
	}
	
	public EpubData(File html) {
		super(html);
	}
	
	/*
	 * removes empty paragraphs such as <p>&nbsp;</p>
	 */
	public void cleanContents() {
		// Case-insensitive, and the p tag may carry attributes. At least one space or &nbsp; is
		// required, so a bare <p></p> is kept.
		mData = mData.replaceAll("(?i)(<p([^>]*?)>)((\\s|&nbsp;)+)(</p>)", "");
	}
	
}
