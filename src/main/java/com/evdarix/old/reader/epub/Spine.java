package com.evdarix.old.reader.epub;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Epub Spine
 */
public class Spine 
{
	private Epub mEpub;
	private ArrayList<ItemRef> mItemRefs;
	private Hashtable<String, Integer> mItemIndexes;
	private TableOfContents mTableOfContents = null;

	/**
	 * Spine constructor
	 * @param epub epub
	 */
	public Spine(final Epub epub) 
	{
		mEpub = epub;
		mItemRefs = new ArrayList<ItemRef>();
		mItemIndexes = new Hashtable<String, Integer>();
	}

	/**
	 * Add a new item reference to the Spine's itemrefs list
	 * @param idRef idref
	 * @param linear linear
	 */
	public void add(final String idRef, final boolean linear) 
	{
		mItemRefs.add(new ItemRef(idRef, linear));
		// Stores the item's position in the list; a repeated idref points to its latest position.
		mItemIndexes.put(idRef, mItemRefs.size() - 1);
	}

	/**
	 * This overload does not update the index map, so getItemIndex cannot find refs added this
	 * way.
	 */
	public void add(final ItemRef itemRef) 
	{
		mItemRefs.add(itemRef);
	}

	/**
	 * Set the epub Table of contents
	 * @param tableOfContents tableOfContents
	 */
	public void setTableOfContents(final TableOfContents tableOfContents) 
	{
		mTableOfContents = tableOfContents;
	}

	/**
	 * Get the epub table of contents if available
	 * @return tableOfContents
	 */
	public TableOfContents getTableOfContents() 
	{
		return mTableOfContents;
	}

	/**
	 * Get an epub item by its idref
	 * @param idRef idRef
	 * @return epub item
	 */
	public Item getItem(final String idRef) 
	{
		return mEpub.mItemsById.get(idRef);
	}

	public Item getItem(final int index) 
	{
		return getItem(mItemRefs.get(index).getIdRef());
	}

	/**
	 * An item missing from the map gives null, which fails on unboxing and is caught, so the
	 * result is 0, the same as the first item.
	 */
	public int getItemIndex(final Item item) 
	{
		int result = 0;
	    
	    try 
	    {
	    	result = mItemIndexes.get(item.getId());
	    } 
	    catch (NullPointerException e) 
	    {
	    }
	      
	    return result;
	}

	public ItemRef[] getItemRefs() 
	{
		// Returns a new array, so callers cannot change the spine's list.
		return mItemRefs.toArray(new ItemRef[mItemRefs.size()]);
	}

	/**
	 * Spine.ItemRef
	 *
	 * Epub Spine item reference
	 */
	protected static class ItemRef 
	{
		private String mIdRef;
		private boolean mLinear;

		/**
		 * Spine.ItemRef constructor
		 * @param idRef idRef to associate to the item reference
		 * @param linear is linear
		 */
		public ItemRef(final String idRef, final boolean linear) 
		{
			mIdRef = idRef;
			mLinear = linear;
		}

		/**
		 * Is this Item Reference a linear item
		 * @return linear
		 */
		public boolean isLinear() 
		{
			return mLinear;
		}

		/**
		 * Get the identifier of the idRef
		 * @return idRef
		 */
		public String getIdRef() 
		{
			return mIdRef;
		}
	}

	public boolean isLastItem( final Item item )
	{
		boolean result = false;
		
		// An empty spine makes get(-1) throw.
		result = mEpub.getSpine().getItem(mItemRefs.get(mItemRefs.size()-1).getIdRef()).getId() == item.getId();
		
		return result;
	}
}
