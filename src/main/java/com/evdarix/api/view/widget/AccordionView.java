package com.evdarix.api.view.widget;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evdarix.api.view.animation.BaseAnimationListener;
import com.evdarix.plugin.core.Clearable;

import java.util.ArrayList;

/**
 * The Class AccordionView.
 */
public class AccordionView extends ScrollView
{
	
	/** The m containers. */
	private ArrayList<Container> mContainers = new ArrayList<Container>();
	
	/** The m adapter. */
	private Adapter mAdapter;

	/** The m animating. */
	private boolean mAnimating = false;
	
	/** The m current. */
	private int mCurrent = -1;
	
	/** The m current content view. */
	private int mCurrentContentView = -1;
	
	/** The m previous. */
	private int mPrevious = -1;
	
	/** The m selected item position. */
	private int mSelectedItemPosition;

	/** The m content after. */
	private LinearLayout mContentAfter;
	
	/** The m content animating. */
	private LinearLayout mContentAnimating;
	
	/** The m content before. */
	private LinearLayout mContentBefore;
	
	/** The m layout. */
	private LinearLayout mLayout;
	
	/** The m on item click listener. */
	private AdapterView.OnItemClickListener mOnItemClickListener;
	
	/** The m content. */
	private FrameLayout mContent;

	/**
	 * Instantiates a new accordion view.
	 *
	 * @param context the context
	 */
	public AccordionView(Context context)
	{
		super(context);
	}

	/**
	 * Sets the adapter.
	 *
	 * @param adapter the new adapter
	 */
	public void setAdapter(Adapter adapter)
	{
		// Builds the tree once: mLayout holds mContent, a frame with three stacked layers (before,
		// animating, after). One container is created per adapter item. mCurrent starts at the
		// last index, so the last container is open at first. An empty adapter leaves it at -1,
		// with nothing open.
		mAdapter = adapter;
		mCurrent = mAdapter.getCount() - 1;

		mLayout = new LinearLayout(getContext());
		mLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mLayout);

		mContent = new FrameLayout(getContext());
		mLayout.addView(mContent);

		mContentBefore = new LinearLayout(getContext());
		mContentBefore.setOrientation(LinearLayout.VERTICAL);
		mContent.addView(mContentBefore, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		mContentAnimating = new LinearLayout(getContext());
		mContentAnimating.setOrientation(LinearLayout.VERTICAL);
		mContent.addView(mContentAnimating, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		mContentAfter = new LinearLayout(getContext());
		mContentAfter.setOrientation(LinearLayout.VERTICAL);
		mContent.addView(mContentAfter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		// Keeps the after layer drawn above the animating layer, so content sliding in the
		// animating layer passes under the containers below it.
		mContentAfter.bringToFront();

		int len = mAdapter.getCount();
		for (int i = 0; i < len; i++)
		{
			// Top bar views are created once with no convertView and are never recycled.
			View topBarView = mAdapter.getTopBarView(i, null, mLayout);
			Container container = new Container(getContext(), i);
			mContainers.add(container);
			container.setTopBarView(topBarView);
		}
		buildView();
	}

	/**
	 * Builds the view.
	 */
	private void buildView()
	{
		// Splits containers across the layers. The before layer takes containers up to and
		// including the first open one. While animating, the animating layer takes containers up
		// to and including the next open one. The after layer takes the rest. Example: 4
		// containers, previous 0, current 2: before [0], animating [1, 2], after [3].
		mContentBefore.removeAllViews();
		mContentAfter.removeAllViews();
		mContentAnimating.removeAllViews();

		int i = 0;
		int len = mContainers.size();

		Container container;
		while (i < len)
		{
			container = mContainers.get(i);
			// Layout params are refreshed before each add so the height matches the open state at
			// this moment.
			container.updateLayoutParams();
			mContentBefore.addView(container);
			i++;
			if (container.isOpen())
				break;
		}

		if (mAnimating)
		{
			while (i < len)
			{
				container = mContainers.get(i);
				container.updateLayoutParams();
				mContentAnimating.addView(container);
				i++;
				if (container.isOpen())
					break;
			}
		}

		for (; i < len; i++)
		{
			container = mContainers.get(i);
			container.updateLayoutParams();
			mContentAfter.addView(container);
		}

		// While animating, the previous and the current container both count as open, so the total
		// counts content height twice. Example: bar 50, content 300, 4 containers: 4*50 + 2*300 =
		// 800, minus 300 gives 500.
		int heightAddon = 0;
		if (mPrevious != -1 && mAnimating)
		{
			heightAddon -= this.getContainer(mPrevious).getContentHeight();
		}
		else
			if (mPrevious == -1 && mCurrent == -1 && mAnimating)
			{
				heightAddon += this.getContainer(mPrevious).getContentHeight();
			}

		// The frame height is set explicitly because its layers overlap and do not add up.
		mContent.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				this.getComputedHeight() + heightAddon));

		requestLayout();
	}

	/**
	 * Gets the computed height.
	 *
	 * @return the computed height
	 */
	private int getComputedHeight()
	{
		int height = 0;
		for (Container container : mContainers)
		{
			height += container.getComputedHeight();
		}
		return height;
	}

	/**
	 * Gets the container top.
	 *
	 * @param index the index
	 * @return the container top
	 */
	public int getContainerTop(int index)
	{
		int value = 0;
		for (int i = 0; i < index; i++)
		{
			value += this.getContainer(i).getComputedHeight();
		}
		return value;
	}

	/**
	 * Gets the first open container index.
	 *
	 * @return the first open container index
	 */
	public int getFirstOpenContainerIndex()
	{
		int i = 0;
		for (Container container : mContainers)
		{
			if (container.isOpen())
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Toggle container.
	 *
	 * @param index the index
	 */
	public void toggleContainer(int index)
	{
		// Default animation length is 300 ms.
		toggleContainer(index, 300);
	}
	
	/**
	 * Sets the current.
	 *
	 * @param index the new current
	 */
	public void setCurrent(int index)
	{
		// A 1 ms animation effectively jumps straight to the container.
		toggleContainer(index, 1);
	}
	
	/**
	 * Gets the current.
	 *
	 * @return the current
	 */
	public int getCurrent()
	{
		return mCurrent;
	}
	
	/**
	 * Toggle container.
	 *
	 * @param index the index
	 * @param duration the duration
	 */
	public void toggleContainer(int index, int duration)
	{
		// Ignored while an animation runs, or when this index is already open with its content
		// loaded.
		if (mAnimating || (mCurrent == index && mCurrentContentView == mCurrent)) return;
			mAnimating = true;
			// mPrevious keeps the old container open in isOpen for the length of the animation.
			mPrevious = mCurrent;			
			if (mCurrent == index && mCurrentContentView == mCurrent)
			{
				mCurrent = -1;
			}
			else
			{
				mCurrent = index;
			}

			buildView();

			// Content views are dropped during the slide and loaded again for mCurrent once it
			// ends.
			for (Container container : mContainers)
				container.setContentView(null);

			int firstOpen = getFirstOpenContainerIndex();

			// y[0] is the bottom of the first open container's top bar, measured from the
			// accordion top. y[1] is that container's content height.
			int y[] = { getContainerTop(firstOpen) + getContainer(firstOpen).getTopBarHeight(),
					getContainer(firstOpen).getContentHeight() };

			// Absolute Y offsets of the animating layer. With bar 50 and content 300, closing 0 to
			// open 2 goes from 350 to 50. Going from 2 back to 0 goes from 50 to 350.
			float fromY = y[0] + ((firstOpen != mPrevious && mCurrent != -1) ? 0 : y[1]);
			float toY = y[0] + ((firstOpen == mCurrent && mCurrent != -1) ? y[1] : 0);
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0, 0, fromY, 0, toY);

			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(duration);
			// fillAfter holds the layer at its end offset until the rebuild below clears the
			// animation.
			animation.setFillAfter(true);

			animation.setAnimationListener(new BaseAnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Posted to a later message so the layers are rebuilt outside the animation
					// callback.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Clearing the flag first means only mCurrent counts as open and
							// buildView leaves the animating layer empty.
							mAnimating = false;
							buildView();
							mContentAnimating.clearAnimation();
							loadCurrentContentView();
						}
					}, 1);
				}
			});
			mContentAnimating.startAnimation(animation);
	}

	/**
	 * Rebuild current content view.
	 */
	public void rebuildCurrentContentView()
	{
		// Resetting forces a fresh content view even when mCurrent has not changed.
		mCurrentContentView = -1;
		loadCurrentContentView();
	}
	
	/**
	 * Load current content view.
	 */
	private void loadCurrentContentView()
	{
		// No-op when the content for mCurrent is already loaded.
		if (mCurrentContentView == mCurrent) return;
		
		mCurrentContentView = mCurrent;
		for (Container container : mContainers)
			container.setContentView(null);
		// With mCurrent at -1, every container stays empty.
		if (mCurrent != -1)
			mContainers.get(mCurrent).setContentView(mAdapter.getView(mCurrent, null, mLayout));
	}
	
	/**
	 * Gets the container.
	 *
	 * @param i the i
	 * @return the container
	 */
	private Container getContainer(int i)
	{
		return mContainers.get(i);
	}
	
	/**
	 * Sets the selected item position.
	 *
	 * @param position the new selected item position
	 */
	protected void setSelectedItemPosition(int position)
	{
		mSelectedItemPosition = position;
	}

	/**
	 * Gets the selected item position.
	 *
	 * @return the selected item position
	 */
	public int getSelectedItemPosition()
	{
		return mSelectedItemPosition;
	}

	/**
	 * Sets the on item click listener.
	 *
	 * @param listener the new on item click listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		mOnItemClickListener = listener;
	}

	/**
	 * Gets the selected item.
	 *
	 * @return the selected item
	 */
	public Object getSelectedItem()
	{
		return mAdapter.getItem(getSelectedItemPosition());
	}

	/**
	 * The Class Container.
	 */
	private class Container extends FrameLayout
	{
		
		/** The m content view. */
		private View mContentView;
		
		/** The m index. */
		private int mIndex;
		
		/** The m next container view holder. */
		private FrameLayout mNextContainerViewHolder;
		
		/** The m top bar view. */
		private View mTopBarView;
		
		/** The m top bar view holder. */
		private FrameLayout mTopBarViewHolder;
		
		/** The m content view holder. */
		private FrameLayout mContentViewHolder;

		/**
		 * Instantiates a new container.
		 *
		 * @param context the context
		 * @param index the index
		 */
		public Container(Context context, int index)
		{
			super(context);

			mIndex = index;

			// Each container is a frame with the top bar holder at the top and the content holder
			// at the bottom.
			mTopBarViewHolder = new FrameLayout(getContext());
			addView(mTopBarViewHolder);
			mTopBarViewHolder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Tapping a top bar toggles its own container.
					toggleContainer(getIndex());
				}
			});
			mContentViewHolder = new FrameLayout(getContext());
			addView(mContentViewHolder);

			updateLayoutParams();
		}

		/**
		 * Update layout params.
		 */
		protected void updateLayoutParams()
		{
			mTopBarViewHolder.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, mAdapter.getTopBarHeight(), Gravity.TOP
							| Gravity.CENTER_HORIZONTAL));

			// The content holder gets zero height while the container is closed.
			mContentViewHolder.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, this.isOpen() ? mAdapter.getContentHeight() : 0,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

			this.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					this.getComputedHeight()));
		}

		/**
		 * Gets the index.
		 *
		 * @return the index
		 */
		protected int getIndex()
		{
			return mIndex;
		}

		/**
		 * Gets the prev container.
		 *
		 * @param container the container
		 * @return the prev container
		 */
		protected Container getPrevContainer(Container container)
		{
			return getContainer(this.getIndex() - 1);
		}

		/**
		 * Gets the next container.
		 *
		 * @return the next container
		 */
		protected Container getNextContainer()
		{
			return getContainer(this.getIndex() + 1);
		}

		/**
		 * Sets the content view.
		 *
		 * @param view the new content view
		 */
		protected void setContentView(View view)
		{
			// Replacing a view clears the old one if it is Clearable, then removes it. Passing the
			// same view does nothing. Passing null only removes.
			if (mContentView != null && mContentView != view)
			{
				if (mContentView instanceof Clearable)
					((Clearable) mContentView).clear();
				mContentViewHolder.removeView(mContentView);
				mContentView = null;
			}
			if (view != null && mContentView != view)
			{
				mContentViewHolder.addView(view);
				mContentView = view;
			}
		}

		/**
		 * Gets the content view.
		 *
		 * @return the content view
		 */
		protected View getContentView()
		{
			return mContentView;
		}

		/**
		 * Sets the top bar view.
		 *
		 * @param view the new top bar view
		 */
		protected void setTopBarView(View view)
		{
			mTopBarViewHolder.addView(view);
			mTopBarView = view;
		}

		/**
		 * Gets the top bar view.
		 *
		 * @return the top bar view
		 */
		protected View getTopBarView()
		{
			return mTopBarView;
		}

		/**
		 * Gets the computed top.
		 *
		 * @return the computed top
		 */
		protected int getComputedTop()
		{
			return getContainerTop(this.getIndex());
		}

		/**
		 * Gets the computed height.
		 *
		 * @return the computed height
		 */
		protected int getComputedHeight()
		{
			int result = mAdapter.getTopBarHeight();
			if (isOpen())
			{
				result += mAdapter.getContentHeight();
			}
			return result;
		}

		/**
		 * Gets the content height.
		 *
		 * @return the content height
		 */
		protected int getContentHeight()
		{
			// Zero when closed, the adapter content height when open.
			return getComputedHeight() - getTopBarHeight();
		}

		/**
		 * Gets the top bar height.
		 *
		 * @return the top bar height
		 */
		protected int getTopBarHeight()
		{
			return mAdapter.getTopBarHeight();
		}

		/**
		 * Checks if is open.
		 *
		 * @return true, if is open
		 */
		protected boolean isOpen()
		{
			// During an animation both the previous and the current container count as open.
			return mCurrent == mIndex || (mPrevious == mIndex && mAnimating);
		}
	}

	/**
	 * The Class Adapter.
	 */
	abstract static public class Adapter extends BaseAdapter
	{
		
		/**
		 * Gets the top bar view.
		 *
		 * @param position the position
		 * @param convertView the convert view
		 * @param parent the parent
		 * @return the top bar view
		 */
		abstract public View getTopBarView(int position, View convertView, ViewGroup parent);
		
		/**
		 * Gets the top bar height.
		 *
		 * @return the top bar height
		 */
		abstract public int getTopBarHeight();
		
		/**
		 * Gets the content height.
		 *
		 * @return the content height
		 */
		abstract public int getContentHeight();
	}
}
