/*
 * Draws a title's header row: a 24 px spacer, a 32 px icon and the title name in bold shadowed
 * text, chained left to right with RelativeLayout RIGHT_OF rules. Every title except the first
 * also gets a thin separator image along the top. Colours and text size come from the owner's core
 * theme and screen type, and clear releases the icon image.
 */
package com.evdarix.plugin.stand.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.api.view.widget.Spacer;
import com.evdarix.api.view.widget.TextViewWithShadow;
import com.evdarix.plugin.core.Clearable;
import com.evdarix.plugin.stand.StandPlugin;

import java.util.Map;

public class TitleTopBarView extends RelativeLayout implements Clearable {

    // COMPONENTS
    private StandPlugin mOwner;

    // ATTRIBUTES
    private Map<String, Object> mTitle;

    // VIEWS
    private ImageViewBase mHrView, mIconView;
    private TextViewWithShadow mTextView;

    // CONSTRUCTOR
    public TitleTopBarView(StandPlugin owner, Map<String, Object> title, boolean isFirstTitle) {
        super(owner.getContext());

        // SAVE MEMBERS
        this.mOwner = owner;
        this.mTitle = title;

        // BUILD VIEW
        // SPACER
        Spacer spacer1 = new Spacer(this.getContext());
        // Ids 1 and 2 on the spacer and icon are the anchors for the RIGHT_OF rules; they only
        // need to be unique inside this layout.
        spacer1.setWidth(24);
        final RelativeLayout.LayoutParams spacer1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        spacer1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        spacer1.setId(1);
        this.addView(spacer1, spacer1Params);

        // ICON
        this.mIconView = new ImageViewBase(this.getOwner(), this.getOwner().getModelManager().getTitleIconPath(title), ImageView.ScaleType.FIT_CENTER) {
            @Override
            public void setImageBitmap(Bitmap bm) {
                super.setImageBitmap(bm);
                this.setBackgroundColor(Color.WHITE);
            }
        };
        this.mIconView.setId(2);
        final RelativeLayout.LayoutParams iconViewLP = new RelativeLayout.LayoutParams(32, 32);
        iconViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
        iconViewLP.addRule(RelativeLayout.RIGHT_OF, spacer1.getId());
        this.addView(this.mIconView, iconViewLP);

        // TEXT
        this.mTextView = new TextViewWithShadow(this.getContext());
        this.mTextView.setShadowColor(this.getOwner().getCore().getColor("app_library_text_h0_shadow", Color.BLACK));
        this.mTextView.setShadowPosition(0, -2);
        this.mTextView.setText((String)this.mTitle.get("name"));
        // Text is 16 dip on smartphones and 1024 tablets, 28 dip otherwise.
        this.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.getOwner().getContext().isSmartphoneScreen() || this.getOwner().getContext().is1024Tab() ? 16 : 28);
        this.mTextView.setTextColor(this.getOwner().getCore().getColor("app_library_text_h0", Color.WHITE));
        this.mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        this.mTextView.setPadding(16, 0, 0, 0);

        final RelativeLayout.LayoutParams textViewLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        textViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
        textViewLP.addRule(RelativeLayout.RIGHT_OF, this.mIconView.getId());
        this.addView(this.mTextView, textViewLP);


        // HR
        if (!isFirstTitle) {
            // The separator is 3 px tall and spans the full width minus 16 px padding per side. It
            // is stretched with FIT_XY and aligned to the top edge.
            this.mHrView = new ImageViewBase(this.getOwner(), this.getOwner().getLibraryHrImage(), ImageView.ScaleType.FIT_XY);
            this.mHrView.setPadding(16, 0, 16, 0);

            final RelativeLayout.LayoutParams hrViewLP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    3
            );
            hrViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            hrViewLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            this.addView(this.mHrView, hrViewLP);
        }
    }

    public StandPlugin getOwner() {
        return this.mOwner;
    }

    @Override
    public void clear() {
        // Clears the icon view.
        this.mIconView.clear();
    }
}
