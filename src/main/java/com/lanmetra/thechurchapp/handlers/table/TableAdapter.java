/*
 * Binds table rows and an optional banner or featured header into list item views, and keeps one
 * selection flag per row position. For each row, bindItemView fills the name and alternative text,
 * then bindRowIndicator picks one indicator kind (image, position, date, none or default), loads
 * or clears the thumbnail and colours the logo container. createHeaderView builds a header view
 * for its style, and bindHeaderView fills it. The protected hooks near the end (colours, sizes,
 * alpha, visibility checks) let subclasses change the indicator without rewriting the binding.
 * setSelectionSize must run before countSelected or clearSelection, because both walk the selected
 * list.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.Header.HeaderStyle;
import com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec;
import com.lanmetra.thechurchapp.handlers.common.SortType;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageSizeResolver;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.StringChecks;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FeaturedHeaderView;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestManager;

import androidx.appcompat.view.ActionMode;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class TableAdapter<T> extends BaseArrayAdapter<T> {
	/**
	 * Banner height is this fraction of the screen's smaller side, and createHeaderView divides
	 * the height by it again to get the width.
	 */
	protected static double bannerRatio = 0.353125D;
	protected ActionMode actionMode = null;
	protected RequestManager imageLoader = null;
	/**
	 * Holds one flag per row position and stays null until setSelectionSize creates it.
	 */
	protected ArrayList<Boolean> selected;

	public TableAdapter(Context context, View.OnClickListener headerClickListener, RequestManager imageLoader, int rowElementId, List<T> rows, Header header) {
		super(context, headerClickListener, rowElementId, rows, header);
		this.imageLoader = imageLoader;
	}

	/**
	 * Chooses the first indicator kind the row can supply, in the order image, position, date,
	 * then the NONE check, binds every indicator part of the view to match, and returns that kind.
	 * A null row returns NONE without touching the view. The base isIndicatorVisible accepts every
	 * kind, so the chain stops at NONE at the latest, and DEFAULT only comes from a subclass that
	 * rejects NONE.
	 */
	protected SortType bindRowIndicator(int position, View view, TableRow tableRow) {
		if (!(tableRow instanceof TableRow)) {
			return SortType.NONE;
		}
		TableRow row = tableRow;
		SortType sortType = SortType.DEFAULT;
		ImageView thumbnail = (ImageView)view.findViewById(R.id.row_thumbnail);
		// The thumbnail's layout size goes through the size resolver, so the image spec is chosen
		// for the size actually requested rather than the raw layout params.
		Point initialSize = new Point(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
		Point targetSize = ImageSizeResolver.getInstance().resolve(initialSize);
		int width = targetSize.x;
		int height = targetSize.y;
		ImageSpec imageSpec = row.getOptimalImageSpec(width, height, null);
		// Falls back to DEFAULT when no indicator type is visible
		if (imageSpec != null && imageSpec.url != null) {
			sortType = SortType.IMAGE;
		}
		else if (!StringChecks.isEmpty(row.getPosition()) && isIndicatorVisible(SortType.POSITION)) {
			sortType = SortType.POSITION;
		}
		else if (row.getDate() != null && isIndicatorVisible(SortType.DATE)) {
			sortType = SortType.DATE;
		}
		else if (isIndicatorVisible(SortType.NONE)) {
			sortType = SortType.NONE;
		}
		// A running animation is cancelled and reset before the reused view is bound to this row,
		// so an animation from an earlier binding does not carry over.
		if (thumbnail.getAnimation() != null) {
			thumbnail.getAnimation().cancel();
			thumbnail.getAnimation().reset();
		}
		thumbnail.clearAnimation();
		bindThumbnail(position, view, thumbnail, imageSpec, sortType == SortType.IMAGE);
		ViewUtils.setVisible(view.findViewById(R.id.row_thumbnail_shadow), sortType == SortType.IMAGE);
		TextView positionTextView = (TextView)view.findViewById(R.id.row_position);
		if (positionTextView != null) {
			if (sortType == SortType.POSITION) {
				positionTextView.setText(row.getPosition());
				positionTextView.setVisibility(View.VISIBLE);
				// Positions longer than two characters use the smaller text size on phones. For
				// example "100" on a phone gets the small size, "12" keeps the normal size, and
				// tablets always keep the normal size.
				int textSizeResourceId = (row.getPosition().length() > 2 && !DeviceUtils.isTablet()) ? R.dimen.table_row_indicator_position_text_size_small : R.dimen.table_row_indicator_position_text_size;
				positionTextView.setTextSize(ViewUtils.getTextSize(this.getContext(), textSizeResourceId));
			}
			else {
				positionTextView.setVisibility(View.GONE);
			}
		}
		String month = null;
		String day = null;
		if (sortType == SortType.DATE) {
			// Formatting uses the default locale and the device's default time zone, except that
			// an all-day row with a named zone is formatted in that zone and so keeps its own
			// calendar day.
			SimpleDateFormat dateFormatter = new SimpleDateFormat();
			if (row.isAllDay() && StringUtils.isNotEmpty(row.getTimeZone())) {
				dateFormatter.setTimeZone(TimeZone.getTimeZone(row.getTimeZone()));
			}
			// The month becomes the abbreviated name in upper case and the day becomes the day
			// number with no leading zero; both stay null for every other kind.
			dateFormatter.applyPattern("MMM");
			month = dateFormatter.format(row.getDate()).toUpperCase();
			dateFormatter.applyPattern("d");
			day = dateFormatter.format(row.getDate());
		}
		ViewUtils.setText(view, R.id.row_month, month, true);
		ViewUtils.setText(view, R.id.row_dayOfMonth, day, true);
		// The logo background is shown only for DEFAULT and IMAGE. colorIsAverage means the image
		// spec carries its own colour.
		boolean showBackground = sortType == SortType.DEFAULT || sortType == SortType.IMAGE;
		boolean colorIsAverage = sortType == SortType.IMAGE && imageSpec != null && imageSpec.color != null;
		if (showBackground) {
			int backgroundColor = ContextCompat.getColor(getContext(), R.color.average_color_accent);
			// When there is no image colour, the theme's block accent colour replaces the
			// average-colour resource.
			if (!colorIsAverage) {
				backgroundColor = getAccentColor();
			}
			LogoLoader.setUp(imageLoader, view, getThumbnailWidth(), getThumbnailHeight(), backgroundColor, getIndicatorAlpha(), isShadowEnabled());
		}
		// This runs after bindThumbnail, which already set the logo loader visibility from
		// showThumb, so the final visibility follows showBackground. A DEFAULT row that
		// bindThumbnail hid is shown again here.
		LogoLoader.setVisibility(view, showBackground ? View.VISIBLE : View.GONE);
		View logoView = view.findViewById(getLogoLoaderId());
		if (logoView != null) {
			int backgroundColor = 0;
			// The container takes the image's own colour when it has one and the theme block
			// colour otherwise. Kinds for which shouldShowIndicator is false (position, date and
			// none by default) get a transparent container.
			if (colorIsAverage) {
				backgroundColor = ColorUtil.parseColorOrDefault(imageSpec.color);
			}
			else {
				backgroundColor = getBlockColor();
			}
			if (!shouldShowIndicator(sortType)) {
				backgroundColor = Color.TRANSPARENT;
			}

			// CardView has its own card background colour setter, so it is tinted through that
			// instead of the plain view background.
			if (logoView instanceof CardView) {
				CardView cardView = (CardView)logoView;
				cardView.setCardBackgroundColor(backgroundColor);
			}
			else {
				logoView.setBackgroundColor(backgroundColor);
			}
		}
		// The indicator block is hidden only for NONE.
		ViewUtils.setVisible(view.findViewById(R.id.row_indicator), sortType != SortType.NONE);
		return sortType;
	}

	@Override
	protected void bindHeaderView(View headerView, Header header) {
		// A null header is treated as NONE, which binds nothing, as does any style other than
		// BANNER and FEATURED.
		HeaderStyle style = header != null ? header.getStyle() : HeaderStyle.NONE;
		URL bannerUrl;
		switch (style) {
			case BANNER:
				bannerUrl = null;
				if (header != null) {
					// Only the first URL returned is used. When there is none, the header view is
					// hidden and nothing is loaded.
					List<URL> images = header.getImageUrls(-1);
					if (images != null && !images.isEmpty())
						bannerUrl = images.get(0);
				}
				ViewUtils.setVisible(headerView, bannerUrl != null);
				if (bannerUrl != null) {
					ImageView banner = (ImageView)headerView.findViewById(R.id.table_banner);
					ImageLoader.load(bannerUrl.toString(), imageLoader).into(banner);
				}
				break;
			case FEATURED:
				if (headerView instanceof FeaturedHeaderView) {
					FeaturedHeaderView featuredHeaderView = (FeaturedHeaderView)headerView;
					featuredHeaderView.bindHeader(header);
				}
				break;
		}
	}

	@Override
	protected void bindItemView(int position, View convertView, T item) {
		// The base binding runs first, and items that are not TableRow keep only that binding.
		super.bindItemView(position, convertView, item);
		if (!(item instanceof TableRow)) {
			return;
		}
		TableRow row = (TableRow)item;
		// The row name also serves as the accessibility description of the whole item.
		convertView.setContentDescription(row.getName());
		ViewUtils.setText(convertView, R.id.row_name, row.getName(), this.isNameEllipsized());
		ViewUtils.setText(convertView, R.id.row_alt, row.getAlternative(), true);
		bindRowIndicator(position, convertView, row);
	}

	@Override
	protected View createHeaderView(ViewGroup parent, HeaderStyle style) {
		View header = null;
		switch (style) {
			case BANNER:
				header = ViewUtils.inflate(R.layout.table_header, null, getContext());
				// Example: a smaller screen side of 1080 px gives a height of (int)381.375 = 381
				// and a width of (int)(381 / 0.353125) = 1078. Because of the truncation, the
				// width lands at or just under the smaller side.
				double windowSmallerDimension = Math.min(DeviceUtils.getDisplayMetrics().widthPixels, DeviceUtils.getDisplayMetrics().heightPixels);
				int bannerHeight = (int)(windowSmallerDimension * bannerRatio);
				int bannerWidth = (int)(bannerHeight / bannerRatio);
				View headerBackground = header.findViewById(R.id.table_header_background);
				if (headerBackground != null) {
					headerBackground.setBackgroundColor(ColorUtil.parseColorOrDefault(getBlockHex()));
				}
				// The loader is sized to the banner and tinted with the block accent colour, while
				// the header background takes the block colour.
				LogoLoader.setUpBanner(imageLoader, header, bannerWidth, bannerHeight, ColorUtil.parseColorOrDefault(getBlockAccentHex()));
				ImageView banner = (ImageView)header.findViewById(R.id.table_banner);
				// The banner ImageView gets the same computed size, so the image and its loader
				// line up.
				ViewGroup.LayoutParams params = banner.getLayoutParams();
				params.width = bannerWidth;
				params.height = bannerHeight;
				banner.setLayoutParams(params);
				break;
			case FEATURED:
				// Featured headers are built in code rather than inflated, and they take the block
				// colours as hex strings.
				FeaturedHeaderView featuredHeaderView = new FeaturedHeaderView(getContext());
				header = featuredHeaderView;
				featuredHeaderView.setBackgroundColorHex(getBlockHex());
				featuredHeaderView.setForegroundColorHex(getBlockAccentHex());
				break;
			default:
				header = super.createHeaderView(parent, style);
				break;
		}
		return header;
	}

	/**
	 * Counts the true flags. It throws if setSelectionSize has not run, because selected is still
	 * null.
	 */
	public int countSelected() {
		int count = 0;
		for (Boolean isSelected : selected)
			if (isSelected)
				count++;

		return count;
	}

	/**
	 * Ends any action mode, sets every flag to false and asks the list to rebind.
	 */
	public void clearSelection() {
		if (actionMode != null) {
			// Clears the field before finish, so code running during finish already sees isInSelectionMode
			// as false.
			ActionMode actionModeCopy = actionMode;
			actionMode = null;
			actionModeCopy.finish();
		}
		Collections.fill(selected, false);
		notifyDataSetChanged();
	}

	protected int getAccentColor() {
		return ApplicationInstance.getThemePalette().getBlockAccentColor();
	}

	/**
	 * Parses the palette's block hex and falls back to parseColorOrDefault's default when the hex
	 * cannot be parsed.
	 */
	protected int getBlockColor() {
		return ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block);
	}

	/**
	 * getDimension returns pixels as a float, and the cast drops the fraction.
	 */
	protected int getDimensionPixels(int id) {
		return (int)getContext().getResources().getDimension(id);
	}

	public String getBlockHex() {
		return ApplicationInstance.getThemePalette().block;
	}

	public String getBlockAccentHex() {
		return ApplicationInstance.getThemePalette().blockAccent;
	}

	protected int getThumbnailHeight() {
		return getDimensionPixels(R.dimen.table_row_thumbnail_height);
	}

	protected int getThumbnailWidth() {
		return getDimensionPixels(R.dimen.table_row_thumbnail_width);
	}

	/**
	 * This alpha is passed to LogoLoader.setUp for the logo background, and subclasses can
	 * override it.
	 */
	protected float getIndicatorAlpha() {
		return 0.7F;
	}

	/**
	 * Replaces any earlier selection with size false flags. A size of zero gives an empty list and
	 * a negative size throws. The fixed-size list from Arrays.asList is copied into an ArrayList
	 * so that it can change size later.
	 */
	public void setSelectionSize(int size) {
		selected = new ArrayList<Boolean>(Arrays.asList(new Boolean[size]));
		Collections.fill(selected, Boolean.valueOf(false));
	}

	/**
	 * Selection mode lasts as long as an action mode is held, and clearSelection nulls it.
	 */
	public boolean isInSelectionMode() {
		return actionMode != null;
	}

	protected boolean isNameEllipsized() {
		return false;
	}

	/**
	 * Subclasses can override this hook to change how a thumbnail loads; position is not used
	 * here.
	 */
	protected void loadImage(int position, ImageView thumbnail, String imageUrl) {
		ImageLoader.load(imageUrl, imageLoader).into(thumbnail);
	}

	/**
	 * When showThumb is true, this loads the image, passing a null URL if the spec has none.
	 * Otherwise it clears any request on the view through the request manager, so a recycled view
	 * does not keep an earlier row's image. bindRowIndicator later overrides the logo loader
	 * visibility set here.
	 */
	protected void bindThumbnail(int position, View row, ImageView thumbnailView, ImageSpec imageSpec, boolean showThumb) {
		String imageUrl = null;
		if (imageSpec != null) {
			URL urlOrNULL = imageSpec.url;
			if (urlOrNULL != null)
				imageUrl = urlOrNULL.toString();
		}
		if (showThumb) {
			loadImage(position, thumbnailView, imageUrl);
			LogoLoader.setVisibility(row, View.VISIBLE);
		}
		else {
			if (thumbnailView != null)
				imageLoader.clear(thumbnailView);
			LogoLoader.setVisibility(row, View.GONE);
		}
	}

	protected boolean isShadowEnabled() {
		return true;
	}

	/**
	 * By default only DEFAULT and IMAGE keep a coloured logo container.
	 */
	protected boolean shouldShowIndicator(SortType sortType) {
		return sortType == SortType.DEFAULT || sortType == SortType.IMAGE;
	}

	protected int getLogoLoaderId() {
		return R.id.logo_loader_container;
	}

	/**
	 * Every kind is accepted here, and subclasses override this to skip kinds in
	 * bindRowIndicator's chain.
	 */
	protected boolean isIndicatorVisible(SortType sortType) {
		return true;
	}
}
