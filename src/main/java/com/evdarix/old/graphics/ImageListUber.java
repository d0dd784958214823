/*
 * Presents several image lists as one sequence in array order. Every index-based call walks the
 * sublists and subtracts each sublist's count until the index falls inside one. Image-based and
 * Uri-based calls ask each sublist in turn and stop at the first answer. Counts are read fresh on
 * every call, so a sublist that grows or shrinks shifts the positions of all later lists.
 */
package com.evdarix.old.graphics;

import android.net.Uri;

import java.util.HashMap;

/**
 * The images of several lists as one list: the images of the first list, then those of the
 * second, and so on.
 */
public class ImageListUber implements IImageList {

	/**
	 * A copy of the array passed in, so later changes to the caller's array do not reach this
	 * list; the sublists themselves are shared, not copied.
	 */
	private final IImageList[] mSubList;

	/**
	 * @param sort the order of the images; the lists are kept in the order given (1, ascending)
	 */
	public ImageListUber(IImageList[] sublist, int sort) {
		mSubList = sublist.clone();
	}

	@Override
	public void close() {
		for (IImageList list : mSubList) {
			list.close();
		}
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		HashMap<String, String> buckets = new HashMap<String, String>();
		for (IImageList list : mSubList) {
			// When two lists report the same bucket id, the name from the later list wins.
			buckets.putAll(list.getBucketIds());
		}
		return buckets;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (IImageList list : mSubList) {
			count += list.getCount();
		}
		return count;
	}

	@Override
	public IImage getImageAt(int i) {
		if (i < 0) {
			return null;
		}
		for (IImageList list : mSubList) {
			int count = list.getCount();
			// Example with counts 3 and 5: index 4 is not below 3, so it becomes 1 and the second
			// list returns its image 1.
			if (i < count) {
				return list.getImageAt(i);
			}
			i -= count;
		}
		return null;
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		for (IImageList list : mSubList) {
			IImage image = list.getImageForUri(uri);
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	@Override
	public int getImageIndex(IImage image) {
		int offset = 0;
		for (IImageList list : mSubList) {
			int index = list.getImageIndex(image);
			if (index != -1) {
				// The offset is the total count of the lists before this one, which turns a
				// sublist index into an overall index.
				return offset + index;
			}
			offset += list.getCount();
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		for (IImageList list : mSubList) {
			if (!list.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean removeImage(IImage image) {
		for (IImageList list : mSubList) {
			// Only the first list that holds the image is asked to remove it.
			if (list.getImageIndex(image) != -1) {
				return list.removeImage(image);
			}
		}
		return false;
	}

	@Override
	public boolean removeImageAt(int i) {
		if (i < 0) {
			return false;
		}
		for (IImageList list : mSubList) {
			int count = list.getCount();
			if (i < count) {
				return list.removeImageAt(i);
			}
			i -= count;
		}
		return false;
	}
}
