/*
 * Turns an ASCII-art grid into pixel rectangles for named cells. The constructors and setters
 * store the art and a name-to-value mapping, and computeArt parses them into a Table. That Table
 * holds cells with column and row spans, plus a Size per column (from an optional first line with
 * no '|' or '+') and per row (from text after the last '|'). parseSize reads size strings such as
 * "30px", "50%", "0.25", "min(a,b)", "max(a,b)" or mapping names. run then shares a target area
 * among the columns and rows and returns one Rect per cell content name.
 */
package com.evdarix.api.util.layout.ascii;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsciiLayoutEngine {
	private String mArt;
	/**
	 * Read by parseSize to resolve names, and written by computeArt with every key=value tag found
	 * in the art, so the caller's map is changed in place.
	 */
	private Map<String, Object> mMapping;
	private Table mTable;
	
	/**
	 * mMapping must be assigned before computeArt, because computeArt both adds tags to it and
	 * resolves sizes through it.
	 */
	public AsciiLayoutEngine(final String art, final Map<String, Object> mapping) {
		mArt = art;
		mMapping = mapping;

		mTable = computeArt(mArt);
	}
	public AsciiLayoutEngine(final String art, final Object ... mapping) {
		this(art, computeMap(mapping));
	}

	/**
	 * Lines are joined with "\n" so computeArt can split them again.
	 */
	public AsciiLayoutEngine(final String[] art, final Map<String, Object> mapping) {
		mArt = "";
		for (String line : art) { 
			mArt += line + "\n";
		}
		mMapping = mapping;

		mTable = computeArt(mArt);
	}	
	public AsciiLayoutEngine(final String[] art, final Object ... mapping) {
		this(art, computeMap(mapping));
	}

	public AsciiLayoutEngine(final List<String> art, final Map<String, Object> mapping) {
		this(art.toArray(new String[art.size()]), mapping);
	}
	public AsciiLayoutEngine(final List<String> art, final Object ... mapping) {
		this(art, computeMap(mapping));
	}

	public Map<String, Object> getMapping() {
		return mMapping;
	}
	public void setArt(String art) {
		mArt = art;
		mTable = computeArt(mArt);
	}
	public void setArt(List<String> art) {
		setArt(art.toArray(new String[art.size()]));
	}
	public void setArt(String[] art) {
		mArt = "";
		for (String line : art) { 
			mArt += line + "\n";
		}
		mTable = computeArt(mArt);
	}
	/**
	 * The table is rebuilt because column and row sizes are resolved through the mapping when the
	 * art is parsed.
	 */
	public void setMapping(Map<String, Object> mapping) {
		mMapping = mapping;
		mTable = computeArt(mArt);
	}
	public void setMapping(Object ... mapping) {
		mMapping = computeMap(mapping);
		mTable = computeArt(mArt);
	}

	/**
	 * Reads arguments as key, value pairs; a trailing odd argument is ignored, and each key is
	 * cast to String.
	 */
	private static Map<String, Object> computeMap(Object ... params) {
		Map<String, Object> result = new HashMap<String, Object>();

		int len = params.length;
		for (int i = 0 ; i < len - 1 ; i += 2) {
			result.put((String) params[i], params[i + 1]);
		}

		return result;
	}

	/**
	 * cols and rows hold the grid indices the cell spans; a placeholder for a covered grid slot
	 * leaves both empty and content null.
	 */
	private class Cell {
		public ArrayList<Integer> cols = new ArrayList<Integer>();
		public ArrayList<Integer> rows = new ArrayList<Integer>();
		public String content = null;

		public String toString() {
			return "{cols=" + cols.toString() + ", rows=" + rows.toString() + ", content=" + content + "}";
		}
	};

	private class SizeBundle {
		public ArrayList<Size> x = new ArrayList<Size>();
		public ArrayList<Size> y = new ArrayList<Size>();

		public String toString() {
			return "{x=" + x.toString() + ", y=" + y.toString() + "}";
		}
	};

	private class Table {
		public ArrayList<ArrayList<Cell>> cells = new ArrayList<ArrayList<Cell>>();
		public SizeBundle size = new SizeBundle();

		public String toString() {
			return "{cells=" + cells.toString() + ", size=" + size.toString() + "}";
		}
	};

	/**
	 * A size is encoded as a float: -1 is unset, -2 is the whole parent, values below 1 are
	 * fractions of the parent and others are pixels; min/max give a Map of such floats.
	 */
	public Size parseSize(Object value) {
		Size size = null;

		try {
			if (value instanceof Map) {
				Map<String, List<Object>> map = (Map<String, List<Object>>) value;
				if (map.containsKey("min")) {
					ArrayList<Float> ret = new ArrayList<Float>();
					for (Object val : map.get("min")) {
						// An entry that parses to Size(-1) holds an Integer, so this cast throws
						// and the catch below turns the whole expression into Size(-1).
						ret.add((Float) parseSize(val).value);
					}
					Map<String, List<Float>> res = new HashMap<String, List<Float>>();
					res.put("min", ret);
					return new Size(res);
				}
				else if (map.containsKey("max")) {
					ArrayList<Float> ret = new ArrayList<Float>();
					for (Object val : map.get("max")) {
						ret.add((Float) parseSize(val).value);
					}
					Map<String, List<Float>> res = new HashMap<String, List<Float>>();
					res.put("max", ret);
					return new Size(res);
				}
			}
			// Non-map values, including the lists' string entries, are handled through their
			// string form.
			String strValue = "" + value;
			strValue = strValue.trim();
			if (strValue.startsWith("max(") && strValue.endsWith(")")) {
				Map<String, Object> res = new HashMap<String, Object>();
				ArrayList<Object> items = new ArrayList<Object>();
				for (String val : strValue.substring(4, strValue.length() - 1).split(",")) {
					items.add(val);
				}
				res.put("max", items);
				return parseSize(res);
			}
			else if (strValue.startsWith("min(") && strValue.endsWith(")")) {
				Map<String, Object> res = new HashMap<String, Object>();
				ArrayList<Object> items = new ArrayList<Object>();
				for (String val : strValue.substring(4, strValue.length() - 1).split(",")) {
					items.add(val);
				}
				res.put("min", items);
				return parseSize(res);
			}
			else if (mMapping.containsKey(strValue)) {
				return parseSize(mMapping.get(strValue));
			}
			else if (strValue.equals("null") || strValue.equals("")) {
				return new Size(-1);
			}
			else if (strValue.charAt(0) == '.') {
				strValue = "0" + strValue;
			}
			
			// "50%" gives 0.5; "100%" would give 1, which a plain number reads as 1 pixel, so it
			// is turned into -2 (whole parent).
			if (strValue.endsWith("%")) {
				float result = Float.valueOf(strValue.substring(0, strValue.length() - 1)) / 100;
				if (result == 1) {
					result = -2;
				}
				return new Size(result);
			}
			else if (strValue.endsWith("px")) {
				return new Size(Float.valueOf(strValue.substring(0, strValue.length() - 2)));
			}
			else {
				return new Size(Float.valueOf(strValue));
			}
		}
		catch (Throwable e) {
			size = new Size(-1);
		}

		return size;
	}

	/**
	 * Split into lines, take an optional size line, strip spaces around separators, collect tags,
	 * find the '+' grid lines, then build sizes and cells from them.
	 */
	public Table computeArt(String input) {
		HashMap<Integer, Boolean> colX = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> rowY = new HashMap<Integer, Boolean>();
		int colXLen = 0;
		int rowYLen = 0;
		String line;
		char symbol;
		ArrayList<ArrayList<Cell>> table = new ArrayList<ArrayList<Cell>>();
		ArrayList<Size> colSize = new ArrayList<Size>();
		ArrayList<Size> rowSize = new ArrayList<Size>();
		int lastPipe;
		ArrayList<Integer> columns = new ArrayList<Integer>();
		ArrayList<Integer> rows = new ArrayList<Integer>();
		int rowLength;
		int columnLength;
		ArrayList<Cell> tableRow;
		Cell tableCell;
		int start;
		int end;
		String colSizeArt = "";
		ArrayList<String> artCollection = new ArrayList<String>();
		ArrayList<String> art;
	
		for (String lineSplit : input.split("\n")) {
			artCollection.add(lineSplit);
		}

		// A first line with neither '|' nor '+' is the column size line and is not part of the
		// grid.
		if ((artCollection.get(0).indexOf('|') == -1) && (artCollection.get(0).indexOf('+') == -1)) {
			colSizeArt = artCollection.remove(0);
		}

		art = artCollection;

		// strip spaces around separators
		int len = art.size();
		for (int i = 0 ; i < len ; ++i) {
			line = art.get(i);
			// Turns "a = b" into "a=b" and "min( 1 , 2 )" into "min(1,2)", so tags and sizes
			// survive the later split on spaces.
			line = line.replaceAll("(\\s+)([=,\\(\\)])(\\s+)", "$2");
			line = line.replaceAll("(\\s+)([=,\\(\\)])", "$2");
			line = line.replaceAll("([=,\\(\\)])(\\s+)", "$1");
			art.set(i, line);
		}

		// tag substitution; blank lines carry no tags
		for (int i = 0 ; i < len ; ++i) {
			if (art.get(i).trim().equals("")) {
				continue;
			}
			char first = art.get(i).trim().charAt(0);
			// A line not starting with a border begins the tag section; each space-separated
			// key=value from there to the end goes into mMapping.
			if ((first != '+') && (first != '|')) {
				for (String s : art.subList(i, len)) {
					for (String item : s.trim().replaceAll("(\\s+)", " ").split(" ")) {
						if (item.equals("")) {
							continue;
						}
						String[] infos = item.split("=");
						mMapping.put(infos[0], infos[1]);
					}
				}
			}
		}

		// séparation
		int y = 0;
		for (String row : art) {
			int x;
			lastPipe = -1;
			// Every '+' marks both a column grid x and a row grid y; grid lines are the union over
			// all lines.
			for (x = 0, len = row.length(); x < len ; ++x) {
				symbol = row.charAt(x);
				if (symbol == '+') {
					colX.put(x, true);
					rowY.put(y, true);
					colXLen = Math.max(colXLen, x + 1);
					rowYLen = Math.max(rowYLen, y + 1);
				}
				else if (symbol == '|') {
					lastPipe = x;
				}
			}

			// One size is added for each cell row, taken from the text after the last '|' on its
			// first line with '|' (a line without '+' after the row's top border). run reads these
			// by cell row index.
			if (row.indexOf('|') != -1 && row.indexOf('+') == -1 && rowSize.size() < rowY.size()) {
				if (lastPipe != -1 && !row.substring(lastPipe + 1).trim().equals("")) {
					rowSize.add(parseSize(row.substring(lastPipe + 1)));
				}
				else {
					rowSize.add(new Size(-1));
				}
			}
			++y;
		}

		// Scanning x upward leaves columns sorted left to right; rows below are likewise sorted
		// top to bottom.
		for (int x = 0 ; x < colXLen ; ++x) {
			if (colX.containsKey(x) && colX.get(x)) {
				columns.add(x);
			}
		}
		for (y = 0 ; y < rowYLen ; ++y) {
			if (rowY.containsKey(y) && rowY.get(y)) {
				rows.add(y);
			}
		}
		rowLength = rows.size();
		columnLength = columns.size();
		int r;

		int colSizeArtLen = colSizeArt.length();
		if (columnLength >= 2) {
			for (int i = 0 ; i < columnLength - 1 ; ++i) {
				start = columns.get(i);
				end = columns.get(i + 1) + 1;

				// The size line must reach the right '+' of the column. Example: '+' at 0 and 6
				// with the size line "30px   " (7 chars): substring(0,7) is not blank, so "30px"
				// is parsed; a shorter line gives -1.
				if ((start > colSizeArtLen) || (end > colSizeArtLen) || colSizeArt.substring(start, end).trim().equals("")) {
					colSize.add(new Size(-1));
				}
				else {
					colSize.add(parseSize(colSizeArt.substring(start).trim().split(" ")[0]));
				}
			}
		}
		else
		if (columnLength == 1) {
			colSize.add(new Size(-1));
		}

		// i indexes grid rows and r is the text line of that row's top border; c steps by the span
		// of the cell just read.
		for (int i = 0 ; i < rowLength - 1 ; ++i) {
			r = rows.get(i);
			tableRow = new ArrayList<Cell>();
			for (int c = 0 ; c < columnLength - 1 ; c += tableCell.cols.size()) {
				tableCell = new Cell();
				tableCell.cols.add(c);
				tableCell.rows.add(i);
				int x = columns.get(c);
				start = x + 1;
				end = columns.get(c + 1);
				len = end - start;
				// A real cell starts where its first text line has '|' at the left grid x and its
				// top border has '-' just right of the corner.
				if (art.get(r + 1).charAt(x) == '|') {
					if (art.get(r).charAt(start) == '-') {
						end = columns.get(c + 1);
						// Spans grow while the next grid x has no '|' or the next grid row has no
						// '-', so a merged region becomes one cell.
						while (art.get(r + 1).charAt(end) != '|') {
							tableCell.cols.add(tableCell.cols.size() + c);
							end = columns.get(tableCell.cols.size() + c);
						}
						end = rows.get(i + 1);
						while (art.get(end).charAt(start) != '-') {
							tableCell.rows.add(tableCell.rows.size() + i);
							end = rows.get(tableCell.rows.size() + i);
						}
						// Content is the trimmed text of the cell's first line within its first
						// column only.
						line = art.get(r + 1).substring(start, start + len).trim();
						if (!line.equals("")) {
							tableCell.content = line;
						}
						tableRow.add(tableCell);
					}
					else {
						// Slots under a row span get an empty Cell, so each grid row keeps one
						// entry per column slot and run's column counter stays aligned.
						tableRow.add(new Cell());
					}
				}
				else {
					tableRow.add(new Cell());
				}
			}
			table.add(tableRow);
		}

		Table result = new Table();
		result.cells = table;
		result.size.x = colSize;
		result.size.y = rowSize; 
		return result;
	}

	/**
	 * Edges are absolute pixels; width and height are derived from them.
	 */
	public class Rect {
		final int left;
		final int top;
		final int right;
		final int bottom;
		final int width;
		final int height;

		public Rect(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;

			this.width = right - left;
			this.height = bottom - top;
		}

		public String toString() {
			return "{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ", width=" + width + ", height=" + height + "}";
		}
	};

	private class Size {
		Object value = null;

		public Size(Object value) {
			this.value = value;
		}

		/**
		 * Map sizes are never unset here, even if getValue later resolves them to -1.
		 */
		public boolean isNull() {
			if (value == null) {
				return true;
			}
			else if (value instanceof Map) {
				return false;
			}
			else if (Float.valueOf("" + value) == -1) {
				return true;
			}
			return false;
		}

		public String toString() {
			return "" + value;
		}

		/**
		 * Example with parentSize 200: 0.5 gives 100, -2 gives 200, 120 gives 120; min over [0.5,
		 * 120] gives 100.
		 */
		public float getValue(int parentSize) {
			float val;
			if (value instanceof Map) {
				val = -1;
				if (((Map<String, List<Float>>) value).containsKey("min")) {
					val = Float.MAX_VALUE;
					for (Float n : ((Map<String, List<Float>>) value).get("min")) {
						float candidate = n;
						if (candidate != -1) {
							if (candidate == -2) {
								candidate = parentSize;
							}
							else if (candidate < 1) {
								candidate *= parentSize;
							}
							val = Math.min(candidate, val);
						}
					}

					if (val == Float.MAX_VALUE) {
						val = -1;
					}
				}
				else
				if (((Map<String, List<Float>>) value).containsKey("max")) {
					// Float.MIN_VALUE is the smallest positive float, so it also marks "no usable
					// entry" below.
					val = Float.MIN_VALUE;
					for (Float n : ((Map<String, List<Float>>) value).get("max")) {
						float candidate = n;
						if (candidate != -1) {
							if (candidate == -2) {
								candidate = parentSize;
							}
							else if (candidate < 1) {
								candidate *= parentSize;
							}
							val = Math.max(candidate, val);
						}
					}

					if (val == Float.MIN_VALUE) {
						val = -1;
					}
				}
			}
			else {
				val = (Float) value;
				if (val == -2) {
					val = parentSize;
				}
				else if (val < 1) {
					val = parentSize * val;
				}
			}
			return val;
		}
	}

	private class ComputedSizeBundle {
		public ArrayList<Float> x = new ArrayList<Float>();
		public ArrayList<Float> y = new ArrayList<Float>();

		public String toString() {
			return "{x=" + x.toString() + ", y=" + y.toString() + "}";
		}
	}

	public Map<String, Rect> run(int width, int height) {
		return run(0, 0, width, height);
	}

	/**
	 * Fixed columns keep their computed size; the rest share what is left, and rows are done the
	 * same way.
	 */
	public Map<String, Rect> run(int left, int top, int right, int bottom) {
		ComputedSizeBundle size = new ComputedSizeBundle();
		int r;
		float num;
		float diff;

		int w = mTable.size.x.size();
		int h = mTable.size.y.size();

		int width = right - left;
		int height = bottom - top;

		float baseSizeX = ((right - left) * 1.0f / w);
		float baseSizeY = ((bottom - top) * 1.0f / h);
		float diffX = 0;
		float diffY = 0;
		int numAutoX = w;
		int numAutoY = h;

		Map<String, Rect> result = new HashMap<String, Rect>();
		// diffX collects how far fixed columns exceed the even share; a size that resolves to -1
		// stays auto and is not counted.
		for (int i = 0 ; i < w ; ++i) {
			Size val = mTable.size.x.get(i);
			if (val.isNull()) {
				size.x.add(-1f);
			}
			else {
				num = val.getValue(width);
				size.x.add(num);
				if (num != -1) {
					diffX += num - baseSizeX;
					--numAutoX;
				}
			}
		}
		int k = 0;
		// Example: width 300, sizes [150px, auto, auto] give base 100 and diffX 50; the autos get
		// 100-25 and 100-25, so the total stays 300.
		for (int i = 0 ; i < w ; ++i) {
			if (size.x.get(i) == -1) {
				diff = diffX / (numAutoX - k);
				++k;
				diffX -= diff;
				size.x.set(i, baseSizeX - diff);
			}
		}

		for (int i = 0 ; i < h ; ++i) {
			Size val = mTable.size.y.get(i);
			if (val.isNull()) {
				size.y.add(-1f);
			}
			else {
				num = val.getValue(height);
				size.y.add(num);
				if (num != -1) {
					diffY += num - baseSizeY;
					--numAutoY;
				}
			}
		}
		k = 0;
		for (int i = 0 ; i < h ; ++i) {
			if (size.y.get(i) == -1) {
				diff = diffY / (numAutoY - k);
				++k;
				diffY -= diff;
				size.y.set(i, baseSizeY - diff);
			}
		}

		r = 0;
		// Positions are sums of the sizes before the cell's slot, and each entry, placeholders
		// included, advances c by at least 1.
		for (ArrayList<Cell> row : mTable.cells) {
			int c = 0;
			for (Cell cell : row) {
				int colspan = Math.max(1, cell.cols.size());
				int rowspan = Math.max(1, cell.rows.size());

				float cx = 0;
				float cy = 0;
				float cw = 0;
				float ch = 0;

				for (int i = 0 ; i < c ; ++i) {
					cx += size.x.get(i);
				}
				for (int i = 0 ; i < r ; ++i) {
					cy += size.y.get(i);
				}

				for (int i = c ; i < c + colspan ; ++i) {
					cw += size.x.get(i);
				}
				for (int i = r ; i < r + rowspan ; ++i) {
					ch += size.y.get(i);
				}

				// Only named cells give a Rect; a repeated name keeps the last cell, and rounding
				// both edges keeps neighbours sharing edges.
				if (cell.content != null) {
					Rect rect = new Rect(Math.round(left + cx), Math.round(top + cy), Math.round(left + cx + cw), Math.round(top + cy + ch));
					result.put(cell.content, rect);
				}
				c += colspan;
			}
			++r;
		}

		return result;
	}
}
