package com.evdarix.plugin.reader;

import android.net.Uri;
import android.os.Build;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.HexBin;
import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import com.evdarix.old.reader.ReaderV1;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Plugin;
import com.evdarix.plugin.reader.model.material.Material;

//  ----------------------------------------------------------------------------------------------------------------------

public class ReaderPlugin extends Plugin
{
	//  ----------------------------------------------------------------------------------------------------------------------
	//  CONSTRUCTOR
	//  ----------------------------------------------------------------------------------------------------------------------

	public ReaderPlugin(ActivityBase context)
	{
		super(context);
	}

	//  ----------------------------------------------------------------------------------------------------------------------
    //  INTERFACE
	//  ----------------------------------------------------------------------------------------------------------------------

	/**
	 * Check if the Release Bundle can be handles by the Reader
	 * @param release Bundle to be handled
	 * @return return true if can handle the given Release
	 */
	public static boolean canHandleRelease(Release release)
	{
		// Only the first product of the manifest is checked, so the manifest must list at least
		// one.
		Product product		= release.getManifest().getProducts()[0];
		return canHandleProduct(product);
	}

	/**
	 * Check if the Product can be handles by the Reader
	 * @param product Product to be handled
	 * @return return true if can handle the given Product
	 */
	public static boolean canHandleProduct(Product product)
	{
		// Without a content type, a product is accepted only if its reader name is
		// "mlreader-android". With a type, any "+variant" suffix must be "rnd" or "bv1", and the
		// type must start with the epub or tile prefix. For example, "application/x-ml-tile+rnd"
		// passes, while "application/x-ml-tile+abc" and "text/html" fail.
		boolean result	= true;

		String type		= product.getContentType();
		if (type == null)
		{
			if (!(product.getReaderName() != null && product.getReaderName().equals("mlreader-android")))
				result = false;
		}
		else
		{
			if (type.lastIndexOf("+") != -1)
			{
				// Only the text after the last '+' is compared.
				String variant = type.substring(type.lastIndexOf("+") + 1);
				if (!(variant.equals("rnd") || variant.equals("bv1")))
					return false;
			}

			if (!(type.startsWith("application/x-ml-epub") ||type.startsWith("application/x-ml-tile")))
				result = false;
		}
		return result;
	}

    //  ----------------------------------------------------------------------------------------------------------------------

	/**
	 * Open a given Release
	 * @param context Foundation Context
	 * @param release Bundle to be opened
	 * @return a Launcher ready to be used
	 */
    public static ReaderLauncher open(Foundation.FoundationContext context,Release release)
    {
        // Returns a builder; nothing is launched until start() is called.
        return new ReaderLauncher(context,release);
    }
	
    //  ----------------------------------------------------------------------------------------------------------------------
    //  ReaderLauncher
    //  ----------------------------------------------------------------------------------------------------------------------
 
    public static class ReaderLauncher
	{
        /**
         * Options left unset stay at -1 or null and are not put on the intent, so ReaderApp falls
         * back to page 1 and zoom 1.
         */
        private ReaderLauncher(Foundation.FoundationContext context,Release release)
		{
            mContext    = context;
            mRelease    = release;
        }

		/**
		 * set the first page
		 * @param pageno start page
		 * @return the launcher
		 */
        public ReaderLauncher setPosition(int pageno)
        {
            mPosition   = pageno;
            return this;
        }

		/**
		 * set the initial zoom
		 * @param zoom initial zoom
		 * @return the launcher
		 */
        public ReaderLauncher setZoom(float zoom)
        {
			this.mZoom = zoom;
			return this;
		}

		/**
		 * set the listener
		 * @param listener listener
		 * @return the launcher
		 */
		public ReaderLauncher setListener(IReaderAppListener listener)
		{
			this.mListener = listener;
			return this;
		}

		/**
		 * Set the key
		 * @param key Secure Key
		 * @return The launcher
		 */
		public ReaderLauncher setKey(String key)
		{
			mKey = key;
			return this;
		}

		/**
		 * Set the key only if the product needs it
		 * @param key Secure Key
		 * @return The launcher
		 */
		public ReaderLauncher setKeyIfNeeded(String key)
		{
			// Decided from the first product's needsBlob. When no blob is needed, any key set
			// earlier is kept.
			Product product = mRelease.getManifest().getProducts()[0];
			if (product.needsBlob())
				mKey = key;
			return this;
		}

		/**
		 * Open the given Release
		 */
        public void start()
		{
            Product product = mRelease.getManifest().getProducts()[0];

			// ReaderApp is used only on API 11 or later and for products with material. Everything
			// else goes to ReaderV1 with the same values under literal extra names.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Material.isProductWithMaterial(product))
			{
				ReaderApp.Intent intent  = new ReaderApp.Intent(mContext.getActivity(), ReaderApp.class);
				// -1 means unset, so a caller cannot pass -1 itself as a zoom or position.
				if (mZoom != -1)
					intent.putExtra(ReaderApp.EXTRA_ZOOM, mZoom);
                if (mPosition != -1)
					intent.putExtra(ReaderApp.EXTRA_POSITION,mPosition);
                if (mListener != null)
                    intent.putExtra(ReaderApp.EXTRA_LISTENER,mListener);
				if (mKey != null)
					intent.putExtra(ReaderApp.EXTRA_KEY, mKey);
				// The app and user ids travel hex-encoded.
				intent.putExtra(ReaderApp.EXTRA_APP, HexBin.encode(mContext.getApp()));
				intent.putExtra(ReaderApp.EXTRA_USR, HexBin.encode(mContext.getUsr()));
                // The data Uri is the release path plus "?product=" and the first product's href.
                // ReaderApp reads that parameter back to pick the product.
                intent.setData(Uri.parse(mRelease.getPath() + "?product=" + mRelease.getManifest().getProducts()[0].getHref()));
				mContext.getActivity().startActivity(intent);
			}
			else
			{
				ReaderV1.Intent intent	 = new ReaderV1.Intent(mContext.getActivity(), ReaderV1.class);
				if (mZoom != -1)
					intent.putExtra("zoom", mZoom);
				if (mPosition != -1)
					intent.putExtra("position",mPosition);
                if (mListener != null)
                    intent.putExtra("listener",mListener);
				if (mKey != null)
					intent.putExtra("key", mKey);
				intent.putExtra("app", HexBin.encode(mContext.getApp()));
				intent.putExtra("usr", HexBin.encode(mContext.getUsr()));
                intent.setData(Uri.parse(mRelease.getPath() + "?product=" + mRelease.getManifest().getProducts()[0].getHref()));
				mContext.getActivity().startActivity(intent);
			}
        }
		
        //  ----------------------------------------------------------------------------------------------------------------------
        // PRIVATE
		/// ----------------------------------------------------------------------------------------------------------------------

		private Foundation.FoundationContext	mContext;
		private Release                         mRelease;
		private int                             mPosition	= -1;
		private float                           mZoom		= -1.0F;
        private IReaderAppListener              mListener	= null;
		private String                          mKey		= null;
	}
}
