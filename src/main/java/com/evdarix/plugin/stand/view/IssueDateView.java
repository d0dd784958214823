/*
 * Shows an issue's date as two stacked lines: a capitalised weekday above and a "day month year"
 * line below. Each line is drawn as coloured text over an offset black or grey copy to fake a
 * shadow. The date comes from the year, month and day entries of the issue map and is rebuilt
 * through DateUtil whenever setData supplies a new map. setMode("yearmonthday") switches to a
 * single-line layout by detaching the weekday pair and attaching the date shadow, and setData
 * reapplies the stored mode so the layout survives a data change.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.api.date.DateUtil;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.Date;
import java.util.Map;

public class IssueDateView extends FrameLayout
{
	private StandPlugin mOwner;

	/**
	 * Raw issue fields. Year, month and day may be missing or null, and any non-null value is
	 * parsed from its string form.
	 */
	private Map<String, Object> mIssueData;

	private TextView mWeekDayView;

	private TextView mYearMonthDayView;

	private TextView mWeekDayViewShadow;

	private TextView mYearMonthDayViewShadow;

	/**
	 * Horizontal gravity, OR-ed with TOP or BOTTOM on every line.
	 */
	private int mAlign;
	
	/**
	 * Only "yearmonthday" changes the layout; any other value is just stored.
	 */
	private String mMode = null;

	public IssueDateView(StandPlugin owner, Map<String, Object> issueData, int align)
	{
		super(owner.getContext());
		mOwner = owner;
		mIssueData = issueData;
		mAlign = align;

		mWeekDayViewShadow = new TextView(getContext());
		mWeekDayViewShadow.setText(getWeekDayText());
		// 20 dip on larger tablets, 14 on smartphones and 1024 tablets.
		mWeekDayViewShadow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, owner.getContext().isSmartphoneScreen() || owner.getContext().is1024Tab() ? 14 : 20);
		mWeekDayViewShadow.setTextColor(Color.BLACK);
		mWeekDayViewShadow.setTypeface(Typeface.DEFAULT_BOLD);
		mWeekDayViewShadow.setGravity(mAlign | Gravity.TOP);
		addView(mWeekDayViewShadow);

		mWeekDayView = new TextView(getContext());
		mWeekDayView.setText(getWeekDayText());
		mWeekDayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, owner.getContext().isSmartphoneScreen() || owner.getContext().is1024Tab() ? 14 : 20);
		mWeekDayView.setTextColor(Color.WHITE);
		mWeekDayView.setTypeface(Typeface.DEFAULT_BOLD);
		mWeekDayView.setGravity(mAlign | Gravity.TOP);
		addView(mWeekDayView);
		mWeekDayView.bringToFront();

		// This shadow is built but not attached here; only setMode("yearmonthday") adds it to the
		// layout.
		mYearMonthDayViewShadow = new TextView(getContext());
		mYearMonthDayViewShadow.setText(getYearMonthDayText());
		mYearMonthDayViewShadow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, owner.getContext().isSmartphoneScreen() || owner.getContext().is1024Tab() ? 12 : 14);
		mYearMonthDayViewShadow.setTextColor(Color.GRAY);
		mYearMonthDayViewShadow.setTypeface(Typeface.DEFAULT_BOLD);
		mYearMonthDayViewShadow.setGravity(mAlign | Gravity.BOTTOM);

		mYearMonthDayView = new TextView(getContext());
		mYearMonthDayView.setText(getYearMonthDayText());
		mYearMonthDayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, owner.getContext().isSmartphoneScreen() || owner.getContext().is1024Tab() ? 12 : 14);
		mYearMonthDayView.setTextColor(Color.GRAY);
		mYearMonthDayView.setTypeface(Typeface.DEFAULT_BOLD);
		mYearMonthDayView.setGravity(mAlign | Gravity.BOTTOM);
		addView(mYearMonthDayView);

		// Top padding 28 pushes the date line below the weekday, and the main weekday sits 2
		// pixels lower than its black copy so the copy peeks out.
		mWeekDayView.setPadding(0, 2, 0, 14);
		mWeekDayViewShadow.setPadding(0, 0, 0, 16);
		mYearMonthDayView.setPadding(0, 28, 0, 0);
	}

	public void setData(Map<String, Object> issueData)
	{
		mIssueData = issueData;
		mWeekDayViewShadow.setText(getWeekDayText());
		mWeekDayView.setText(getWeekDayText());
		mYearMonthDayViewShadow.setText(getYearMonthDayText());
		mYearMonthDayView.setText(getYearMonthDayText());
		setMode(mMode);
	}

	public String getWeekDayText()
	{
		int year = -1;
		if (mIssueData.containsKey("year") && mIssueData.get("year") != null)
			year = Integer.valueOf("" + mIssueData.get("year"));
		int month = -1;
		if (mIssueData.containsKey("month") && mIssueData.get("month") != null)
			month = Integer.valueOf("" + mIssueData.get("month")) - 1;
		int day = -1;
		if (mIssueData.containsKey("day") && mIssueData.get("day") != null)
			day = Integer.valueOf("" + mIssueData.get("day"));
		String dayOfWeek = DateUtil.getDayOfWeek(DateUtil.computeDate(year, month, day));
		// Upper-cases the first character only, so monday becomes Monday.
		return ("" + dayOfWeek.charAt(0)).toUpperCase() + dayOfWeek.substring(1);
	}

	public String getYearMonthDayText()
	{
		int year = -1;
		if (mIssueData.containsKey("year") && mIssueData.get("year") != null)
			year = Integer.valueOf("" + mIssueData.get("year"));
		int month = -1;
		if (mIssueData.containsKey("month") && mIssueData.get("month") != null)
			month = Integer.valueOf("" + mIssueData.get("month")) - 1;
		int day = -1;
		if (mIssueData.containsKey("day") && mIssueData.get("day") != null)
			day = Integer.valueOf("" + mIssueData.get("day"));
		Date date = DateUtil.computeDate(year, month, day);
		String dayOfMonth = DateUtil.getDay(date);
		String monthOfYear = DateUtil.getMonth(date);
		monthOfYear = getShortMonth(monthOfYear);
		String shortYear = "" + DateUtil.getYear(date);
		return dayOfMonth + " " + monthOfYear + " " + shortYear;
	}

	private String getShortMonth(String longMonth)
	{
		// Names longer than three characters are cut to three plus a dot, so January becomes Jan.
		// while May stays May.
		return longMonth.length() > 3 ? longMonth.substring(0, 3) + "." : longMonth;
	}

	public StandPlugin getOwner()
	{
		return mOwner;
	}

	public void setMode(String mode)
	{
		mMode = mode;
		// Removals are guarded by getParent, and the shadow is added only when detached, so
		// repeated calls such as the one from setData leave the tree unchanged. Nothing here
		// restores the weekday lines.
		if(mode != null && mode.equals("yearmonthday"))
		{
			if (mWeekDayView != null && mWeekDayView.getParent() != null)
			{
				ViewGroup parent = (ViewGroup) mWeekDayView.getParent();
				parent.removeView(mWeekDayView);
			}
			if (mWeekDayViewShadow != null && mWeekDayViewShadow.getParent() != null)
			{
				ViewGroup parent = (ViewGroup) mWeekDayViewShadow.getParent();
				parent.removeView(mWeekDayViewShadow);
			}
			mYearMonthDayView.setPadding(0, 0, 0, 0);
			if (mYearMonthDayViewShadow != null && mYearMonthDayViewShadow.getParent() == null)
				addView(mYearMonthDayViewShadow);
			mYearMonthDayView.bringToFront();
			mYearMonthDayView.setTextColor(Color.WHITE);
			mYearMonthDayViewShadow.setTextColor(Color.BLACK);
			// Leaves a one-pixel offset between the white text and its black copy.
			mYearMonthDayView.setPadding(0, 0, 0, 1);
			mYearMonthDayViewShadow.setPadding(0, 1, 0, 0);
		}
	}

	public TextView getWeekDayView()
	{
		return mWeekDayView;
	}

	public TextView getYearMonthDayView()
	{
		return mYearMonthDayView;
	}

	public TextView getWeekDayViewShadow()
	{
		return mWeekDayViewShadow;
	}

	public TextView getYearMonthDayViewShadow()
	{
		return mYearMonthDayViewShadow;
	}

	/**
	 * Only replaces the field. The new view is neither attached nor detached here, though setMode
	 * may attach it later.
	 */
	public void setYearMonthDayViewShadow(TextView yearMonthDayViewShadow)
	{
		this.mYearMonthDayViewShadow = yearMonthDayViewShadow;
	}
} // class IssueDateView
