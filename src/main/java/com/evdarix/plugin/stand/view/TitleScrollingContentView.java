/*
 * Shows one title's issues as a horizontally scrolling strip of covers with dates. Tapping an item
 * emits request_issue with that item's mid. A long press opens a two-choice dialog; its first
 * choice emits remove_issue and rebuilds the library's current accordion content. An anonymous
 * DownloadedIssuesForTitleAdapter subclass creates each item view once, caches it by position with
 * setView, and reapplies size and padding on every getView call.
 */
package com.evdarix.plugin.stand.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.api.view.widget.HorizontalScrollableView;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.Map;

public class TitleScrollingContentView extends FrameLayout {

    // COMPONENTS
    private StandPlugin mOwner;

    // ATTRIBUTES
    private Map<String, Object> mTitle;

    /**
     * Scrolling strip that hosts the adapter's item views and fills this frame.
     */
    private HorizontalScrollableView mIssuesView;

    // COMPONENTS
    private DownloadedIssuesForTitleAdapter mIssuesViewAdapter;

    public TitleScrollingContentView(StandPlugin owner, Map<String, Object> title) {
        super(owner.getContext());

        // CREATE MEMBERS
        this.mOwner = owner;
        this.mTitle = title;

        // CREATE VIEWS
        // CREATE HORIZONTAL SCROLLABLE VIEW
        this.mIssuesView = new HorizontalScrollableView(this.getContext());
        this.mIssuesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item is looked up in the adapter by position, and the owner receives
                // that item's mid value.
                TitleScrollingContentView.this.getOwner().emit("request_issue", ((Map)TitleScrollingContentView.this.mIssuesViewAdapter.getItem(position)).get("mid"));
            }
        });

        // The adapter is keyed by the title's mid string.
        this.mIssuesViewAdapter = new DownloadedIssuesForTitleAdapter(this.getOwner().getContext(), this.getOwner(), (String)this.mTitle.get("mid")) {
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                // Reuses the view cached for this position rather than convertView. Only when none
                // is cached is a view built, and its colours and long-press listener are set then,
                // once.
                IssueWithDateView issueView = (IssueWithDateView)this.getView(position);
                if(issueView == null) {
                    // CREATE ISSUE VIEW
                    final IssueView coverView = new IssueView(this.getContext(), this.getOwner(), (Map<String, Object>)this.getItem(position), (this.getOwner().getContext().isSmartphoneScreen() ? IssueView.TN : IssueView.LD), false, true, false);

                    issueView = new IssueWithDateView(this.getOwner(), coverView);
                    // Date colours come from the core theme keys, falling back to white, black and
                    // gray.
                    issueView.getDateView().getWeekDayView().setTextColor(this.getOwner().getCore().getColor("app_library_text_h1", Color.WHITE));
                    issueView.getDateView().getWeekDayViewShadow().setTextColor(this.getOwner().getCore().getColor("app_library_text_h1_shadow", Color.BLACK));
                    issueView.getDateView().getYearMonthDayView().setTextColor(this.getOwner().getCore().getColor("app_library_text_h2", Color.GRAY));
                    issueView.getDateView().getYearMonthDayViewShadow().setTextColor(this.getOwner().getCore().getColor("app_library_text_h2_shadow", Color.GRAY));

                    // UPDATE VIEW
                    this.setView(position, issueView);

                    issueView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Supprimer l'\u00e9dition ?");

                            builder.setAdapter(new BaseAdapter() {
                                @Override
                                public int getCount() {
                                    // Exactly two rows: position 0 is the delete choice and 1 the
                                    // back choice. getItem and getItemId carry no data because
                                    // only the clicked position is used.
                                    return 2;
                                }

                                @Override
                                public Object getItem(int position) {
                                    return null;
                                }

                                @Override
                                public long getItemId(int position) {
                                    return 0;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    TextView tv = null;
                                    switch (position) {
                                        case 0:
                                            tv = new TextView(getContext());
                                            tv.setText("Supprimer");
                                            tv.setGravity(Gravity.CENTER);
                                            // Text is 12 sp on smartphones and 1024 tablets, 22 sp
                                            // otherwise.
                                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().isSmartphoneScreen() || getContext().is1024Tab() ? 12 : 22);
                                            tv.setTextColor(Color.BLACK);
                                            tv.setPadding(16, 16, 16, 16);
                                            break;
                                        case 1:
                                            tv = new TextView(getContext());
                                            tv.setText("Retour");
                                            tv.setGravity(Gravity.CENTER);
                                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().isSmartphoneScreen() || getContext().is1024Tab() ? 12 : 22);
                                            tv.setTextColor(Color.BLACK);
                                            tv.setPadding(16, 16, 16, 16);
                                            break;
                                    }
                                    return tv;
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the clicked row: 0 removes the issue, and 1 does
                                    // nothing beyond the dialog closing.
                                    if (which == 0) {
                                        // position is the getView argument captured by this
                                        // listener, so the mid sent is that of the item this view
                                        // was built for.
                                        TitleScrollingContentView.this.getOwner().emit("remove_issue", ((Map)TitleScrollingContentView.this.mIssuesViewAdapter.getItem(position)).get("mid"));

                                        // GET THE CURRENT VIEW CONTROLLER
                                        LibraryViewController libraryViewController = (LibraryViewController)TitleScrollingContentView.this.getOwner().getCurrentViewController();
                                        // The cast requires the current view controller to be a
                                        // LibraryViewController at the moment the delete choice is
                                        // clicked.
                                        libraryViewController.rebuildAccordionCurrentContentView();
                                    }
                                }
                            });

                            final AlertDialog dialog = builder.create();
                            dialog.show();

                            return true;
                        }
                    });
                }

                // SET ISSUE LAYOUT PARAMS
                final float coverRatio = issueView.getIssueView().getCoverRatio();
                // Height is fixed at 318 px and the width scales with the cover ratio; for
                // example, a ratio of 0.75 gives round(250 / 0.75) = 333 px.
                issueView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(250 / coverRatio), 318));
                issueView.getIssueView().setPadding(5, 10, 5, 10);

                return issueView;
            }
        };

        // INITIATE
        this.mIssuesView.setPadding(24, 0, 24, 0);
        // Padding is set before the adapter is attached, giving 24 px at each end of the strip.
        this.mIssuesView.setAdapter(this.mIssuesViewAdapter);

        // ADD VIEWS
        this.addView(this.mIssuesView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public StandPlugin getOwner() {
        return this.mOwner;
    }
}
