/*
 * Stacks an IssueView above an IssueDateView built from the same issue data in a vertical
 * LinearLayout. onMeasure sets the issue's height from the cover ratio, or from a fraction of the
 * available height once setIssueHeight was called. The date row is resized only when a date
 * fraction was set.
 */
package com.evdarix.plugin.stand.view;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.stand.StandPlugin;

public class IssueWithDateView extends LinearLayout implements Clearable {

    private StandPlugin mOwner;
    private IssueView mIssueView;
    private IssueDateView mDateView;

    /**
     * Fractions of content height; -1 means unset.
     */
    private float mIssueHeight = -1f;
    private float mDateHeight = -1f;

    public IssueWithDateView(StandPlugin owner, IssueView issueView) {
        super(owner.getContext());

        mOwner = owner;

        setOrientation(LinearLayout.VERTICAL);

        mIssueView = issueView;
        addView(mIssueView);

        mDateView = new IssueDateView(getOwner(), mIssueView.getData(), Gravity.CENTER_HORIZONTAL);
        addView(mDateView);
    }

    public IssueView getIssueView() {
        return mIssueView;
    }

    /**
     * Only the issue view is cleared.
     */
    public void clear() {
        mIssueView.clear();
    }

    public IssueDateView getDateView() {
        return mDateView;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
        int targetHeight = MeasureSpec.getSize(heightMeasureSpec);

        float ratio = mIssueView.getCoverRatio();

        // When unset, the height is the full target width, padding included, times the cover
        // ratio: width 200 and ratio 1.4 give 280.
        if (mIssueHeight <= 0f) {
            mIssueView.setLayoutParams(new LayoutParams(targetWidth - getPaddingLeft() - getPaddingRight(), Math.round(targetWidth * ratio)));

        } else {
            mIssueView.setLayoutParams(new LayoutParams(targetWidth - getPaddingLeft() - getPaddingRight(), (int)((targetHeight - getPaddingTop() - getPaddingBottom()) * mIssueHeight)));
        }

        // Without a date fraction, the date view keeps its own layout params.
        if (mDateHeight > 0f) {
            mDateView.setLayoutParams(new LayoutParams(targetWidth - getPaddingLeft() - getPaddingRight(), (int)((targetHeight - getPaddingTop() - getPaddingBottom()) * mDateHeight)));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public StandPlugin getOwner() {
        return mOwner;
    }

    public void setIssueHeight(float height) {
        mIssueHeight = height;
    }

    public void setDateHeight(float height) {
        mDateHeight = height;
    }
}
