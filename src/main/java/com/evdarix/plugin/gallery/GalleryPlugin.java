/*
 * Shows image galleries inside a container supplied by an event, and tracks them so they can be
 * removed later. The constructor binds event names to methods; "gallery_show" reaches
 * onShowGallery, which resets per-show options, reads any options from the event, turns the image
 * source into a list of maps and passes it to showGallery. Shown galleries are appended to
 * elements. The removal handlers (all galleries, by tag substring, or on back press) detach each
 * view through removeGallery and drop it from the list. Option fields are shared state, so each
 * show sees the values left by the last call.
 */
package com.evdarix.plugin.gallery;

import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evdarix.api.util.map.MapUtil;
import com.evdarix.api.view.animation.BaseAnimationListener;
import com.evdarix.api.view.dialog.DialogUtil;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GalleryPlugin extends Plugin
{
	/**
	 * Every gallery shown and not yet removed, in show order; removal handlers drop entries
	 * through the iterator while walking it.
	 */
	private ArrayList<GalleryWithCaption>	elements;
	private int								backgroundColor;
	public boolean							multitouch;
	/**
	 * Fade-in length in milliseconds for onShowGallery; unlike the other options it survives
	 * initParameters, so a value given once applies to later shows.
	 */
	public int								duration;
	private boolean							removable;
	private String							tag;

	public GalleryPlugin(ActivityBase context)
	{
		super(context);
		tag = "";
		backgroundColor = Color.BLACK; // Noir par défaut;
		multitouch = false;
		duration = 300;
		removable = false;
		elements = new ArrayList<>();
		listen(context);
		bind("back_pressed").to("onBackPressed");
		bind("gallery_show").to("onShowGallery");
		bind("galleries_remove").to("removeAllGalleries");

		// clean
		bind("removeContents").to("removeAllGalleries");
		bind("removeContentsWithTag").to("removeContentsWithTag");
	}

	public void removeAllGalleries(Event event)
	{
		Iterator<GalleryWithCaption> it = elements.iterator();
		while (it.hasNext())
		{
			// Duration 0 makes each view clear and detach at once rather than after a fade.
			removeGallery(0, it.next());
			it.remove();
		}
	}

	public void removeContentsWithTag(Event event)
	{
		String removedTag = (String) event.params[0];
		Iterator<GalleryWithCaption> it = elements.iterator();
		while (it.hasNext())
		{
			GalleryWithCaption gallery = it.next();
			Object galleryTag = gallery.getTag();
			// Match is by substring: a gallery tagged "removable : promo" is removed for "promo".
			// Untagged galleries are skipped.
			if (galleryTag != null && ((String) galleryTag).contains(removedTag))
			{
				removeGallery(0, gallery);
				it.remove();
			}
		}
	}

	public boolean onBackPressed(Event event)
	{
		boolean removed = false;
		// An event already handled elsewhere is left alone, and nothing is removed.
		if (!event.consumed)
		{
			Iterator<GalleryWithCaption> it = elements.iterator();
			while (it.hasNext())
			{
				GalleryWithCaption gallery = it.next();
				// Exact match, so only removable galleries shown with no extra tag qualify; one
				// tagged "removable : promo" stays. Every match is removed, not just the latest.
				if ("removable".equals(gallery.getTag()))
				{
					removeGallery(0, gallery);
					it.remove();
					event.consumed = true;
					removed = true;
				}
			}
		}
		return removed;
	}

	public synchronized void onShowGallery(Event event)
	{
		// Resets background, removable, multitouch and tag before each show. Duration is not reset
		// and carries over from earlier calls.
		initParameters();
		// On affiche la galerie
		FrameLayout container = (FrameLayout) event.params[0];

		// parametrage de la galerie
		if (event.params.length > 2)
		{
			// Params 0 and 1 are the container and the image source; the rest are copied as
			// options. With 6 params, indices 2 to 5 land in options 0 to 3.
			Object[] options = new Object[event.params.length - 2];
			for (int i = 2, j = 0; i < event.params.length; i++, j++)
				options[j] = event.params[i];

			addOptionsToGallery(options);
		}
		// Passes the duration field, which addOptionsToGallery may have just changed.
		showGallery(this, container, getImagesFromEvent(event), duration);
	}

	public synchronized void showGallery(Plugin plugin, FrameLayout container, ArrayList<Map<String, Object>> images,
			int duration)
	{
		GalleryWithCaption galleryView = new GalleryWithCaption(getContext(), plugin, images, multitouch,
				backgroundColor);
		container.addView(galleryView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		if (removable) galleryView.setTag("removable"); // on marque la galerie comme supprimable
		// Appends the extra tag to any existing one. A removable gallery shown with tag "promo"
		// ends as "removable : promo"; a non-removable one has a null tag, which string
		// concatenation turns into "null : promo".
		if (!tag.equals(""))
		{
			String galleryTag = (String) galleryView.getTag();
			galleryTag += " : " + tag;
			galleryView.setTag(galleryTag);
		}
		elements.add(galleryView);

		// A duration of zero or less shows the gallery at once with no fade.
		if (duration > 0)
		{
			AlphaAnimation animFadein = new AlphaAnimation(0, 1);
			animFadein.setInterpolator(new AccelerateDecelerateInterpolator());
			animFadein.setDuration(duration);
			animFadein.setFillAfter(false);
			galleryView.startAnimation(animFadein);
		}
	}

	public synchronized void removeGallery(int duration, final GalleryWithCaption gallery)
	{
		if (gallery != null)
		{
			// Clearing frees the pages' bitmaps before the view leaves its parent; the gallery
			// must still be attached to a ViewGroup when this runs.
			final Runnable clearAndDetach = new Runnable()
			{
				@Override
				public void run()
				{
					// On détruit
					gallery.clear();
					((ViewGroup) gallery.getParent()).removeView(gallery);
				}
			};

			// With a fade, detaching waits for onAnimationEnd, while callers drop the gallery from
			// elements right away, so it is no longer tracked as it fades.
			if (duration > 0)
			{
				AlphaAnimation animFadeout = new AlphaAnimation(1, 0);
				animFadeout.setInterpolator(new AccelerateDecelerateInterpolator());
				animFadeout.setDuration(duration);
				animFadeout.setFillAfter(false);
				animFadeout.setAnimationListener(new BaseAnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						clearAndDetach.run();
					}
				});
				gallery.startAnimation(animFadeout);
			}
			else
			{
				clearAndDetach.run();
			}
		}
	}

	/**
	 * Va chercher les images passees en params sous trois formes possibles :
	 * <li>liste d'images
	 * <li>plist
	 * <li>json
	 * */
	private ArrayList<Map<String, Object>> getImagesFromEvent(Event event)
	{
		ArrayList<Map<String, Object>> images = new ArrayList<>();
		GalleryUtils util = new GalleryUtils();
		Object source = event.params[1];

		// An http string only triggers an alert; it then falls through the checks below, none of
		// which match it, so no images are returned.
		if (source instanceof String && ((String) source).startsWith("http"))
		{
			afficheError("Aucun contenu disponible");
		}

		// Matches a source whose runtime class is ArrayList; that list is then used directly as
		// the image list.
		if (source.getClass().isInstance(images))
		{
			images = (ArrayList<Map<String, Object>>) source;
		}
		else if (source instanceof String && ((String) source).startsWith("<"))
		{
			images = util.getImagesFromPlist((String) source);
		}
		else if (source instanceof String && ((String) source).startsWith("["))
		{
			// on suppose que c'est un tableau json;
			images = util.getImagesFromJSON((String) source);
		}

		// Any other source gives an empty list, so the gallery shows no images.
		return images;
	}

	private void addOptionsToGallery(Object[] optionsArray)
	{

		// Each option is applied only when its key is present, so absent keys keep the defaults
		// from initParameters, or for duration the last value.
		Map<String, Object> options = MapUtil.map(optionsArray);
		if (options.containsKey("background"))
		{
			// définition de la couleur de fond :
			// Si rien n'est saisi : Noir par défaut
			backgroundColor = (int) options.get("background");
		}
		if (options.containsKey("removable"))
		{
			// possibilitée de supprimer la gallerie ou non
			removable = (boolean) options.get("removable");
		}
		if (options.containsKey("multitouch"))
		{
			// possibliité de zoomer ou non
			// Uniquement possible si la gallerie est suppressible
			multitouch = (boolean) options.get("multitouch");
			// Removable is read earlier in this method, so whatever order the options came in,
			// multitouch stays true only if this show also set removable to true.
			if (!removable) multitouch = false;
		}
		if (options.containsKey("duration"))
		{
			// durée de l'animation d'apparition
			duration = (int) options.get("duration");
		}
		if (options.containsKey("tag"))
		{
			// tag ajouté à celui de la gallerie
			tag = (String) options.get("tag");
		}
	}

	public void afficheError(String error)
	{
		DialogUtil.alert(getContext(), error);
	}

	void initParameters()
	{
		// Same defaults as the constructor, minus duration.
		backgroundColor = Color.BLACK; // Noir par défaut
		removable = false;
		multitouch = false;
		tag = "";
	}
}
