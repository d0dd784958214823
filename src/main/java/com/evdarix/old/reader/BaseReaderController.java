/*
 * Base controller for a reader screen that copies the reader activity's document state and builds
 * the screen's dialogs and menu. The constructor installs a hidden FrameLayout as the activity's
 * content view. When a subclass turns the menu on, the options menu offers two entries: a
 * table-of-contents dialog and a position slider dialog. Subclasses fill in the behaviour by
 * overriding hook methods, such as getNavPoints, onTocItemClick, the onShow/onHide pairs and the
 * slider callbacks. The base versions of these hooks do nothing, return an empty array or return
 * false, so the base class alone shows an empty contents list and no menu.
 */
package com.evdarix.old.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import com.evdarix.old.graphics.EvdarixView;
import com.evdarix.old.reader.epub.Epub;
import com.evdarix.plugin.reader.model.material.Material;

import java.util.ArrayList;

public class BaseReaderController
{


    protected static final String TAG = "MLReader";


    protected static final String CURRENT_POSITION = "currentPosition";
    protected static final String SHOW_SUMMARY = "showSummary";


    /**
     * The activity that every view, dialog and progress call is built on or delegated to. The
     * cached fields below are copied from it once in the constructor, so if the reader later
     * reassigns its own fields, these copies keep the old references.
     */
    protected ReaderV1 mReader;
    // Cache:
    protected Material mMaterial;
    protected String mPath;
    protected Product mProduct;
    protected Release mRelease;
    protected Uri mUri;
    protected Epub mEpub;


    /**
     * The reader's mMaterial, mPath, mProduct, mRelease, mUri and mEpub must already be set,
     * because they are read only here.
     */
    public BaseReaderController(final ReaderV1 reader)
    {

        mReader = reader;
        mMaterial = mReader.mMaterial;
        mPath = mReader.mPath;
        mProduct = mReader.mProduct;
        mRelease = mReader.mRelease;
        mUri = mReader.mUri;
        mEpub = mReader.mEpub;

        mContainer = new FrameLayout(mReader);
        mContainer.setBackgroundColor(0xFF);
        // The container becomes the content view and then starts hidden; showContainer makes it
        // visible. showEvdarixView later replaces it.
        mReader.setContentView(mContainer);
        hideContainer();

        mSliderContainer = new RelativeLayout(reader);
        mSliderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView sliderLabel = new TextView(reader);
        sliderLabel.setText("TEST");

    }


    protected FrameLayout mContainer;

    protected LinearLayout mHorizontalLayout;
    protected LinearLayout mVerticalLayout;

    /**
     * Each call creates a new EvdarixView and makes it the whole content view, which takes
     * mContainer out of the window.
     */
    protected void showEvdarixView()
    {

        EvdarixView mlView = new EvdarixView(mReader);
        mReader.setContentView(mlView);

    }


    protected void showContainer()
    {

        mContainer.setVisibility(View.VISIBLE);

    }


    /**
     * INVISIBLE hides the container but keeps its layout space, unlike GONE.
     */
    protected void hideContainer()
    {

        mContainer.setVisibility(View.INVISIBLE);

    }


    /**
     * Lifecycle hooks that do nothing by default; subclasses override the ones they need.
     */
    public void onStop()
    {
    }


    public void onRestart()
    {
    }


    public void onSaveInstanceState(Bundle outState)
    {
    }


    protected Handler mProgressDialog = null;

    /**
     * The returned Handler is the token to pass back to hideProgressDialog to close this same
     * dialog.
     */
    public Handler showProgressDialog(String title, String message)
    {

        return mReader.showProgressDialog(title, message);

    }


    public void hideProgressDialog(Handler progressDialog)
    {

        mReader.hideProgressDialog(progressDialog);

    }


    /**
     * Any exception thrown while opening the menu is caught and ignored, so a failure leaves no
     * trace.
     */
    protected void openOptionsMenu()
    {

        try
        {
            mReader.openOptionsMenu();
        }
        catch (Exception e)
        {
        }

    }


    /**
     * Because the dialog is cancelable, the back key closes it, and a cancel still fires any
     * OnDismissListener the caller set.
     */
    protected Dialog buildDialog()
    {

        Dialog dialog = new Dialog(mReader);
        dialog.setCancelable(true);
        return dialog;

    }


    /**
     * Callers add their own views to the returned vertical layout. It is at least 400 px wide and
     * fills the dialog's width.
     */
    protected LinearLayout buildDialogContainer(Dialog dialog)
    {

        LinearLayout container = new LinearLayout(mReader);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setMinimumWidth(400);
        dialog.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;

    }


    /**
     * An empty array by default, which makes displayTableOfContents show its "Vide." placeholder.
     */
    protected NavPoint[] getNavPoints()
    {

        return new NavPoint[0];

    }


    /**
     * Called when a contents entry is tapped, after the entry is highlighted and before the dialog
     * is dismissed.
     */
    protected void onTocItemClick(final View v, final NavPoint navPoint)
    {
    }


    /**
     * Drops entries whose label equals "" and trims the rest. For example, the labels "Intro", ""
     * and " Ch 1 " give two rows, "Intro" and "Ch 1". A label of only spaces is not equal to "",
     * so it becomes a blank row, and a null label throws.
     */
    protected void displayTableOfContents()
    {

        NavPoint[] navPoints = getNavPoints();
        // Stays zero-length when no label survives, so onShowTableOfContents gets an empty array,
        // never null.
        TextView[] items = new TextView[0];
        final Dialog dialog = buildDialog();
        LinearLayout container = buildDialogContainer(dialog);
        dialog.setTitle("Sommaire");

        ArrayList<String> listLabels = new ArrayList<String>();
        ArrayList<NavPoint> listTags = new ArrayList<NavPoint>();
        for (NavPoint navPoint : navPoints)
        {

            if (!navPoint.getLabelText().equals(""))
            {

                listLabels.add(navPoint.getLabelText().trim());
                listTags.add(navPoint);

            }

        }

        int len = listLabels.size();
        if (len > 0)
        {

            String[] labels = listLabels.toArray(new String[listLabels.size()]);
            NavPoint[] tags = listTags.toArray(new NavPoint[listTags.size()]);

            ScrollView list = new ScrollView(mReader);
            LinearLayout listContainer = new LinearLayout(mReader);
            listContainer.setOrientation(LinearLayout.VERTICAL);
            listContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            listContainer.setMinimumWidth(400);
            list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            items = new TextView[len];
            for (int i = 0; i < len; i++)
            {

                TextView item = new TextView(mReader);
                items[i] = item;
                item.setPadding(25, 12, 25, 12);
                item.setGravity(Gravity.LEFT);
                item.setText(Utils.truncate(labels[i], 32));
                item.setMaxWidth(300);
                item.setMaxLines(1);
                item.setTextColor(0xFFFFFFFF);
                item.setClickable(true);
                // The NavPoint is stored as the row's tag so that the click handler can get it
                // back from the tapped view.
                item.setTag(tags[i]);
                item.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        // Semi-transparent white highlight on the tapped row, set before the
                        // callback runs and the dialog closes.
                        int color = 0x55FFFFFF;
                        v.setBackgroundColor(color);
                        onTocItemClick(v, (NavPoint)v.getTag());
                        dialog.dismiss();
                    }

                });
                listContainer.addView(item);

            }
            list.addView(listContainer);
            container.addView(list);

        }
        else
        {

            TextView emptyTocLabel = new TextView(mReader);
            emptyTocLabel.setPadding(25, 0, 25, 25);
            emptyTocLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyTocLabel.setText("Vide.");
            emptyTocLabel.setMaxWidth(300);
            emptyTocLabel.setMaxLines(1);
            emptyTocLabel.setTextColor(0xFFCCCCCC);

            emptyTocLabel.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);

            container.addView(emptyTocLabel);

        }

        // Fires for both a row tap and a cancel, so onHideTableOfContents runs once each time the
        // dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onHideTableOfContents();
            }

        });

        // Runs before show() so that a subclass can adjust the rows first, for example to mark the
        // current entry.
        onShowTableOfContents(dialog, items);

        dialog.show();

    }


    protected void onShowTableOfContents(Dialog dialog, TextView[] items)
    {
    }


    protected void onHideTableOfContents()
    {
    }


    protected void displaySlider()
    {

        final Dialog dialog = buildDialog();

        LinearLayout container = buildDialogContainer(dialog);
        dialog.setTitle("Aller à...");

        TextView itemLabel = new TextView(mReader);
        itemLabel.setPadding(25, 0, 25, 25);
        itemLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        // Starts empty; onShowSlider receives this label and can fill it.
        itemLabel.setText("");
        itemLabel.setMaxWidth(300);
        itemLabel.setMaxLines(1);
        itemLabel.setTextColor(0xFFFFFFFF);

        SeekBar slider = new SeekBar(mReader);
        slider.setPadding(25, 0, 25, 25);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Lifting the thumb reports the final position and then closes the dialog, so one
                // drag ends the slider session.
                onStopSliderTrackingTouch(seekBar);
                dialog.dismiss();
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                onStartSliderTrackingTouch(seekBar);
            }


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // With the SeekBar's default maximum of 100, progress 37 is reported as 0.37. If
                // the maximum is changed, the value no longer stays within 0..1.
                onSliderProgressChanged(seekBar, progress / 100f, fromUser);
            }

        });

        Button button = new Button(mReader);
        button.setPadding(25, 0, 25, 25);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setText("Annuler");
        button.setTextSize(19);
        button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }

        });
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        container.addView(itemLabel);
        container.addView(slider);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onHideSlider();
            }

        });

        onShowSlider(dialog, slider, itemLabel);

        dialog.show();

    }


    /**
     * Returning false means Android shows no menu. The two entries are added again on each call
     * that gets past the check.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {

        boolean result = isMenuEnabled();
        if (!result)
        {
            return false;
        }

        menu.add("Sommaire").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                displayTableOfContents();
                return true;
            }

        });

        menu.add("Aller à...").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                displaySlider();
                return true;
            }

        });

        return true;

    }


    /**
     * False by default, so the base class shows no options menu.
     */
    protected boolean isMenuEnabled()
    {

        return false;

    }


    protected void onShowSlider(Dialog dialog, SeekBar slider, TextView itemLabel)
    {
    }


    protected void onHideSlider()
    {
    }


    protected boolean onBackPressed()
    {

        return false;

    }


    protected void onStopSliderTrackingTouch(SeekBar seekBar)
    {
    }


    protected void onStartSliderTrackingTouch(SeekBar seekBar)
    {
    }


    protected void onSliderProgressChanged(SeekBar seekBar, float position, boolean fromUser)
    {
    }


    /**
     * Inverse of the onProgressChanged scaling: progress 0.375 gives round(37.5) = 38. Values outside
     * 0..1 go beyond the 0..100 range.
     */
    protected void setSliderProgress(SeekBar seekBar, float progress)
    {

        seekBar.setProgress(Math.round(progress * 100));

    }


    protected SeekBar mSlider;
    protected RelativeLayout mSliderContainer;

}
