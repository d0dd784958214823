/*
 * Holds one HTML document as a string and edits it in place through regex insertions of scripts,
 * styles, attributes and wrapper elements; each edit replaces mData with the new text. getLanguage
 * parses the current string as XML with SAX and returns the lang of the root html element, so it
 * works only on well-formed markup and reflects earlier edits. computeFileMacro scans FILE
 * comments and reads the named files relative to a Uri path, but it only logs what it gathered.
 */
package com.evdarix.plugin.reader.lib.web;

import android.net.Uri;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.reader.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

//  ----------------------------------------------------------------------------------------------------------------------

public class HtmlData
{
	//  ----------------------------------------------------------------------------------------------------------------------
	//  ATTRIBUTES
	//  ----------------------------------------------------------------------------------------------------------------------
	
	protected static final String TAG = "MLReader";

	/**
	 * The current text; stays null when the File constructor cannot read the file.
	 */
	protected String mData;
	
	//  ----------------------------------------------------------------------------------------------------------------------
	//  CONSTRUCTORS
	//  ----------------------------------------------------------------------------------------------------------------------

	public HtmlData(String data)
	{
		mData = data;
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	
	public HtmlData(File file)
	{
		try
		{
			// A read error of any kind is logged and leaves mData null.
			InputStream in = new FileInputStream(file);
			mData = Utils.convertStreamToString(in);
		}
		catch(Exception e)
		{
			MLLog.e(TAG,e.toString());
		}
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	
	protected HtmlHandler extractHtmlInfos()
	{
		// The handler is returned even when parsing fails, holding whatever language was seen
		// before the error, or null.
		HtmlHandler handler	= new HtmlHandler();
		try
		{
		    SAXParserFactory factory	= SAXParserFactory.newInstance();
		    // Namespace awareness makes SAX fill in localName, which HtmlHandler compares against;
		    // without it localName may be empty.
		    factory.setNamespaceAware(true);
		    try
		    {
		        // do not resolve external entities of the parsed content
		        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    }
		    catch (Exception e)
		    {
		        // A parser that does not support the feature is still used after logging.
		        MLLog.e(TAG,e.toString());
		    }
		    SAXParser sp	= factory.newSAXParser();
		    InputSource is	= new InputSource(new StringReader(mData));
		    // Markup that is not well-formed, such as an unclosed <br>, throws here and ends
		    // parsing early.
		    sp.parse(is,handler);
		}
		catch (Exception e)
		{
			MLLog.e(TAG,"HtmlData() -> " + e.toString());
			for (StackTraceElement el : e.getStackTrace())
			{
				MLLog.e(TAG, "    " + el.toString());
			}		
		}
		return handler;
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	//  METHOD
	//  ----------------------------------------------------------------------------------------------------------------------

	public void computeFileMacro(Uri uri)
	{
		JSONObject files    = new JSONObject();
		// Matches comments such as <!--  FILE data/a.json -->; the lazy group 3 stops before
		// trailing spaces and -->, giving data/a.json.
		Pattern pattern		= Pattern.compile("<!--( *)FILE( +)(.*?)( *)-->");
		Matcher matcher 	= pattern.matcher(mData);
		while (matcher.find())
		{
			try
			{
				// Names resolve against the Uri path joined with a slash. A missing file is logged
				// and skipped, and a repeated name overwrites the earlier entry in files.
				FileInputStream in	= new FileInputStream(uri.getPath() + "/" + matcher.group(3));
				files.put(matcher.group(3), Utils.convertStreamToString(in));
			}
			catch (Throwable e)
			{
				MLLog.e(TAG,e.toString());
			}
		}
		// The collected map is only logged; mData is left as it was.
		MLLog.d(TAG,"inject file data : Object.append(Main.files, " + files.toString() + ")");
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------

	public String getLanguage()
	{
		// Parses the whole document on every call.
		return extractHtmlInfos().mDocumentLanguage;
	}

	//  ----------------------------------------------------------------------------------------------------------------------

	public void addJavascript(String js)
	{
		// The script element goes before the first closing head tag, so a document without one is
		// left unchanged.
		String javascript	= "";
		javascript			+= "<script type=\"text/javascript\">\n";
		javascript			+= js + "\n";
		javascript			+= "</script>";
		addIntoHeader(javascript);
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------
	
	public void addStyle(String css)
	{
		String style	= "";
		style			+= "<style type=\"text/css\">\n";
		style			+= css + "\n";
		style			+= "</style>";
		addIntoHeader(style);
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------
	
	public void addIntoHeader(String code)
	{
		// The slash makes the pattern match the closing tag, which places code at the end of the
		// head.
		addBeforeTag("/head",code);
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------
	
	public void addBeforeTag(String tag,String code)
	{
		// tag goes into the regex unescaped, while code is inserted as given. Matching ignores
		// case, only the first match changes, and nothing changes when the tag is absent.
		mData	= mData.replaceFirst("(?i)(<" + tag + "(.*?)>)","\n" + Matcher.quoteReplacement(code) + "\n$1");
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------
	
	public void addAfterTag(String tag,String code)
	{
		// Same matching as addBeforeTag, but code lands right after the first opening tag. The
		// pattern needs the tag name only as a prefix, so "body" would also match a tag like
		// <bodyx>.
		mData	= mData.replaceFirst("(?i)(<" + tag + "(.*?)>)","$1\n" + Matcher.quoteReplacement(code) + "\n");
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------
	
	public void addAttribute(String tag,String name,String value)
	{
		// Rebuilds the first matching tag from the given tag name, its old attributes ($2) and the
		// new pair: addAttribute("html","lang","en") on <HTML dir="ltr"> gives <html dir="ltr"
		// lang="en">. name and value are not quoted for the replacement, so a $ or backslash in
		// them is read as a group reference or escape.
		mData	= mData.replaceFirst("(?i)(<" + tag + "(.*?)>)","<" + tag + "$2 " + name + "=\"" + value + "\">");
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	
	public void addContainer(String tag,String id,String classes)
	{
		// Opens the wrapper after the first body start tag and closes it before the first </body>,
		// so it encloses the body's content; a null id or classes gives an empty attribute.
		addAfterTag("body","<" + tag + " id=\"" + ((id == null) ? "" : id) + "\" class=\"" + ((classes == null) ? "" : classes) + "\">");
		addBeforeTag("/body","</" + tag + ">");
	}

	//  ----------------------------------------------------------------------------------------------------------------------
	//  OVERRIDE
	//  ----------------------------------------------------------------------------------------------------------------------
	
	public String getData()
	{
		// Null when the file could not be read.
		return mData;
	}
	
	@Override
	public String toString()
	{
		// Same text as getData, so printing the object yields the HTML.
		return mData;
	}
	
	//  ----------------------------------------------------------------------------------------------------------------------
	//  IMPLEMENTATION
	//  ----------------------------------------------------------------------------------------------------------------------
	
	protected class HtmlHandler extends DefaultHandler
	{
		/**
		 * Open-element count per local name, so nested elements with the same name are tracked by
		 * depth.
		 */
		private Hashtable<String,Integer> mIn 	= new Hashtable<String,Integer>();
		protected String mDocumentLanguage		= null;
	
		// ----- Default Constructor ------
		
		public HtmlHandler()
		{
			
		}

		// ----- OVERRIDE -----
		
		public void startElement (String uri, String localName, String name, Attributes attributes)
		{
			mIn.put(localName, mIn.containsKey(localName) ? (mIn.get(localName) + 1) : 1);
			// A depth of 1 for html means the root element. The first attribute whose local name
			// is lang wins, which under namespace awareness also covers xml:lang, and the loop
			// stops there.
			if (inElement("html") == 1)
			{
				if (localName.equals("html"))
				{
					int len	= attributes.getLength();
					for (int i = 0; i < len; i++)
					{
						if (attributes.getLocalName(i).equals("lang"))
						{
							mDocumentLanguage = attributes.getValue(i);
							return;
						}
					}
				}
			}
		}
		
		public void endElement (String uri, String localName, String name)
		{
			if (mIn.containsKey(localName))
			{
				// A count of 1 is removed rather than kept at 0, so inElement reads closed names
				// as 0.
				if (mIn.get(localName) <= 1)
					mIn.remove(localName);
				else
					mIn.put(localName, mIn.get(localName) - 1);
			}
		}
		
		// ----- UTILS -----
		
		private int inElement(String element)
		{
			return (mIn.containsKey(element) ? mIn.get(element) : 0);
		}
	}
}
