/*
 * Builds a header block that inflates a data-binding layout, binds the header's first item and
 * shows that item's icon. Once Builder.build has checked its inputs, initViews registers a list
 * callback, binds item 0, starts an ImageLoader request into the bitmaps list and tints the
 * background circle. When the image arrives, onImageLoaded starts two background tasks on the
 * first bitmap: one blurs it into a view found in the activity by id, the other crops it to a
 * circle for header_icon. The circle's tint falls back from the image's color to the header's tint
 * hex and then to the root instance tint.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtil;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import databinding.SettingsIconHeaderBinding;

public class HeaderIconView extends RelativeLayout implements ImageLoader.ImageLoadListener {

	private Activity activity = null;
	/**
	 * Filled by ImageLoader.loadImage; only the first entry is used, and the list is cleared
	 * before each load.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<>();
	/**
	 * Id of a view looked up in the whole activity, not just in this view; -1 skips the blurred
	 * background.
	 */
	private int backgroundViewId;
	private Header header = null;
	private int layoutId;
	private ViewDataBinding binding = null;
	private ObservableList.OnListChangedCallback<ObservableList<HeaderItem>> itemsCallback = null;

	public HeaderIconView(Context context) {
		super(context);
	}

	/**
	 * Example: with no first item, getAverageColorHex gives null, so header.tintColorHex is used;
	 * if that is also empty, the root instance's tint is returned.
	 */
	public int getBackgroundColor() {
		String hex = getAverageColorHex();
		if (StringUtils.isEmpty(hex)) hex = header.tintColorHex;
		return StringUtils.isNotEmpty(hex) ? ColorUtil.parseColorOrDefault(hex) : ApplicationInstance.getRootInstance().getTintColor();
	}

	/**
	 * Returns null when there is no first item or it has no images; getHeaderItem returns null
	 * when there is no first item.
	 */
	private String getAverageColorHex() {
		HeaderItem item = getHeaderItem(0);
		if (item == null) return null;
		ImageSet images = item.images;
		if (images == null) return null;

		// Takes the color of the image spec that best fits the icon size.
		return images.getOptimalImageSpec(getIconSize(), 0, null).color;
	}

	private int getIconSize() {
		// The dimension in pixels, truncated to an int.
		return (int) getResources().getDimension(R.dimen.settings_header_icon_size);
	}

	private URL getIconUrl() {
		HeaderItem item = getHeaderItem(0);
		return item != null ? item.getImageUrl(getIconSize()) : null;
	}

	/**
	 * When the first item has an icon URL, only the image's color hex is used, parsed with
	 * ColorUtil's default fallback; the header tint is not consulted.
	 */
	public int getScrimColor() {
		if (getIconUrl() != null) {
			return ColorUtil.parseColorOrDefault(getAverageColorHex());
		}
		return getBackgroundColor();
	}

	@Override
	public void onImageLoadStarted(final ImageView loadingImage) {
		// do nothing
	}

	@Override
	public void onImageLoaded(final ImageView loadedImage, final boolean loadedFromCache) {
		// An empty list means the load gave no bitmap, so neither view is updated.
		if (bitmaps.size() > 0) {
			Bitmap bitmap = bitmaps.get(0);

			//set blurred image
			if (backgroundViewId != -1 ) {
				setBlurredBackground(bitmap, backgroundViewId);
			}

			//set rounded image
			setRoundedIcon(bitmap, R.id.header_icon);
		}
	}

	/**
	 * Every change type except moves re-runs bindItem on the affected positions. Only position 0
	 * changes the binding, so removing the only item (start 0, count 1) binds null and resets the
	 * circle color. If header.items is null, no callback is registered.
	 */
	private void observeItems() {
		if(header.items != null) {
			itemsCallback = new ObservableList.OnListChangedCallback<ObservableList<HeaderItem>>() {
				@Override
				public void onChanged(ObservableList<HeaderItem> sender) {
					for(int i = 0 ; i < sender.size() ; i++) {
						bindItem(i);
					}
				}

				@Override
				public void onItemRangeChanged(ObservableList<HeaderItem> sender, int positionStart, int itemCount) {
					for(int i = positionStart ; i < positionStart + itemCount ; i++) {
						bindItem(i);
					}
				}

				@Override
				public void onItemRangeInserted(ObservableList<HeaderItem> sender, int positionStart, int itemCount) {
					for(int i = positionStart ; i < positionStart + itemCount ; i++) {
						bindItem(i);
					}
				}

				@Override
				public void onItemRangeMoved(ObservableList<HeaderItem> sender, int fromPosition, int toPosition, int itemCount) {

				}

				@Override
				public void onItemRangeRemoved(ObservableList<HeaderItem> sender, int positionStart, int itemCount) {
					for(int i = positionStart ; i < positionStart + itemCount ; i++) {
						bindItem(i);
					}
				}
			};
			header.items.addOnListChangedCallback(itemsCallback);
		}
	}

	/**
	 * Gives null for a missing header, a null or empty list, or an index at or past the size.
	 */
	private HeaderItem getHeaderItem(final int index) {
		//Check for null!
		if (header == null) return null;
		if (header.items == null || header.items.isEmpty()) return null;
		if (header.items.size() <= index) return null;

		return header.getItem(index);
	}

	/**
	 * The order matters: the binding must exist before bindItem calls setVariable, and the
	 * inflated children must be in place before the circle and icon views are looked up.
	 */
	private HeaderIconView initViews() {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout becomes a child of this RelativeLayout.
		binding = DataBindingUtil.inflate(inflater, layoutId, this, true);

		observeItems();

		bindItem(0);
		bindItem(1);

		loadIconImage();
		refresh();

		return this;
	}

	private void refresh() {
		updateBackgroundCircle();
	}

	private void loadIconImage() {
		// Cleared so that a bitmap from an earlier load cannot be taken as the first entry.
		bitmaps.clear();
		URL url = getIconUrl();
		// Without a URL nothing is loaded, so onImageLoaded never runs and the icon views keep
		// their layout content.
		if (url != null) ImageLoader.loadImage(bitmaps, url.toString(), true, this);
	}

	private void setBlurredBackground(final Bitmap bitmap, final int viewId){
		// The weak reference stops the running task from holding the view; once it is collected,
		// both task steps return early.
		final WeakReference<HeaderIconView> weakThis = new WeakReference<>(this);
		AsyncTask<Object,Void,Bitmap> task = new AsyncTask<Object,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object ... params) {
				if (weakThis.get() == null) return null;

				if(params.length > 0) {
					try {
						Bitmap originalBitmap = (Bitmap) params[0];
						// Any exception during blurring yields null, and onPostExecute still hands
						// that null to the target view.
						return BitmapUtil.BitmapStreamLoader.blur(originalBitmap);
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap newBitmap) {
				HeaderIconView self = weakThis.get();
				if (self == null) return;

				Activity activity = self.activity;
				// Looked up in the activity, so the background view can sit outside this header.
				final View v = activity.findViewById(viewId);

				//if we have an image view, just fade in the background
				if(v instanceof ImageView){
					ImageView backgroundImage = (ImageView)v;
					backgroundImage.setImageBitmap(newBitmap);
					// Made invisible first so that fadeIn starts from a hidden state.
					v.setVisibility(View.INVISIBLE);
					ViewUtils.fadeIn(v, true, self.getContext());

					//otherwise set the background drawable
				} else if(v != null){
					Drawable newBackground = new BitmapDrawable(newBitmap);
					v.setBackgroundDrawable(newBackground);
				}
			}
		};

		// The pool executor lets the blur and the rounding run side by side instead of queueing on
		// AsyncTask's default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
	}

	private void setRoundedIcon(final Bitmap bitmap, final int viewId){
		final WeakReference<HeaderIconView> weakThis = new WeakReference<>(this);
		AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				if (weakThis.get() == null) return null;

				if (params.length > 0) {
					try {
						Bitmap originalBitmap = (Bitmap) params[0];
						int width = originalBitmap.getWidth();
						// Height is taken from the width so the result is square; for example, a
						// 120 px wide bitmap gives a 120×120 image with radius 60, which is a full
						// circle.
						int height = width;
						float radius = width / 2F;
						return BitmapUtil.BitmapStreamLoader.roundCorners(originalBitmap, width, height, radius);
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}

            @Override
            protected void onPostExecute(Bitmap newBitmap) {
				HeaderIconView self = weakThis.get();
				if (self == null) return;

                Activity activity = self.activity;
                // Searched in the whole activity, like the blur target, rather than only within
                // this view.
                ImageView iconImage = (ImageView) activity.findViewById(viewId);

                if (iconImage != null) {
                    iconImage.setImageBitmap(newBitmap);
                }
            }
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);

	}

    /**
     * Only index 0 changes anything: it binds the item (null when missing) and re-tints the
     * circle. Other indexes only fetch the item.
     */
    private void bindItem(final int index) {
        HeaderItem item = getHeaderItem(index);

        if (index == 0) {
            binding.setVariable(SettingsIconHeaderBinding.VARIABLE_ITEM, item);
			updateBackgroundCircle();
		}
    }

    private void updateBackgroundCircle() {
        HeaderItem item = getHeaderItem(0);

        // A first item with a subtitle gets the derived color; no item, or one without a subtitle,
        // gets the default color resource.
        int backgroundColor = (item != null && item.getHasSubtitle()) ?
				getBackgroundColor() :
				getResources().getColor(R.color.header_icon_view_background_circle_default);

        // Searched within this view's own inflated children.
        View backgroundCircle = findViewById(R.id.background_circle);
        if (backgroundCircle != null) {
            ViewCompat.setBackgroundTintList(backgroundCircle, ColorStateList.valueOf(backgroundColor));
        }
    }

	@SuppressWarnings({"unused", "WeakerAccess"})
	public static class Builder {
		HeaderIconView view = null;

		public Builder(Context context) {
			view = new HeaderIconView(context);
			// activity is set only when the context is an Activity; otherwise build returns null.
			if (view.getContext() instanceof Activity) {
				view.activity = (Activity) view.getContext();
			}
		}

		public HeaderIconView build() {
			// Also returns null when the header was never set or the layout id was set to -1.
			if (view.activity == null || view.layoutId == -1 || view.header == null){
				return null;
			}

			return view.initViews();
		}

		public Builder setBackgroundViewId(final int viewId){
			view.backgroundViewId = viewId;
			return this;
		}

		public Builder setHeader(final Header header){
			view.header = header;
			return this;
		}

		public Builder setLayoutId(int layoutId) {
			view.layoutId = layoutId;
			return this;
		}
	}
}
