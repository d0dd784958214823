/*
 * Draws two centred lines of text, the maker name and "Version " followed by the package's version
 * name, on a dark grey background set in the constructor. clear drops the lines, so only the
 * background remains.
 */
package com.evdarix.old.graphics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Full-screen view telling who made the app and its version, white on a plain dark background.
 */
public class EvdarixView extends android.view.View {

	private static final String MAKER = "Evdarix";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] mLines;

	public EvdarixView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mLines = new String[] { MAKER, "Version " + getVersionName(context) };
	}

	private static String getVersionName(Context context) {
		try {
			// Any failure, such as a missing package entry, shows "?" instead of breaking the
			// view.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return "?";
		}
	}

	/**
	 * Empties the view.
	 */
	public void clear() {
		mLines = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mLines == null) {
			return;
		}
		// The text size is a twelfth of the shorter side, but at least 16: a 480 by 800 view gives
		// 40.
		float size = Math.max(16f, Math.min(getWidth(), getHeight()) / 12f);
		mPaint.setTextSize(size);
		// Starts above the centre by half the total line spacing so the block of baselines is
		// centred: with a height of 800, a size of 40 and two lines, y = (800 - 60) / 2 = 370, and
		// the next line is at 430.
		float y = (getHeight() - size * 1.5f * (mLines.length - 1)) / 2f;
		for (String line : mLines) {
			canvas.drawText(line, getWidth() / 2f, y, mPaint);
			y += size * 1.5f;
		}
	}
}
