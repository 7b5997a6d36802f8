package com.lanmetra.thechurchapp.handlers.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LayoutUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.SlideShowImageView;

import com.bumptech.glide.Glide;

import java.net.URL;
import java.util.List;

/**
 * The fragment for showing the More screen.
 * 
 */
public class MoreFragment extends HandlerFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "MoreFragment";
	
	/**
	 * This is the member object backing the page.
	 */
	private MoreHandler morePage;
	
	/**
	 * The outer margin for content on this page.
	 */
	private static int contentMarginHorizontal = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.more_content_margin_horizontal);
	
	/**
	 * The width of the horizontal content layout when it is single column.
	 */
	private static int horizontalContentLayoutSingleColumnWidth = (int) (DeviceUtils.getScreenWidth() * AppUtil.getFloatResource(R.dimen.more_width_ratio_content_container));
	
	/**
	 * The bottom margin of the pre buttons when there is no description.
	 */
	private static int preButtonMarginBottomForNoDescription = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.button_grid_spacing);
	
	/*
	 * Cached views.
	 */
	private LinearLayout contentContainer = null;
	private ButtonGridLayout preButtons = null;
	private ButtonGridLayout postButtons = null;
	
	/**
	 * Whether the horizontal content layout is shown as a single column.
	 */
	private boolean isHorizontalContentLayoutSingleColumn = false;

	/**
	 * Class constructor.
	 * 
	 * @param morePage
	 */
	@SuppressLint("ValidFragment")
	public MoreFragment(MoreHandler morePage) {
		super(morePage);
		this.morePage = morePage;
	}
	
	/**
	 * Class constructor.
	 */
	public MoreFragment() {}

    /**
     * Sets the width of a ButtonGridLayout.
     * 
     * @param buttonGrid
     * @param width
     */
    private void setButtonGridLayoutWidth(ButtonGridLayout buttonGrid, int width) {
    	if (buttonGrid != null) {
	    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonGrid.getLayoutParams();
	    	layoutParams.width = width;
	    	buttonGrid.setLayoutParams(layoutParams);
    	}
    }

	/**
	 * Sets up the banner image and layout.
	 */
	private void setupBanner() {
		/*
		 * Set the banner background color.
		 */
		View bannerBackground = findViewById(R.id.banner_background);
		if (bannerBackground != null) {
			bannerBackground.setBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block));
		}
		
		/*
		 * Set the banner image.
		 */
		View bannerContainer = findViewById(R.id.banner_container);
		
		/*
		 * Size the banner container from the screen width and the banner aspect ratio.
		 */
		ViewGroup.LayoutParams layoutParams = bannerContainer.getLayoutParams();
		// For example, a 1080 px screen with a ratio of 1.0 gives a 1080 px wide, 393 px high
		// banner.
		int newBannerWidth = (int) (DeviceUtils.getScreenWidth() * AppUtil.getFloatResource(R.dimen.more_width_ratio_banner));
		int newBannerHeight = (int) (newBannerWidth * 0.3645833333333333);
		
		layoutParams.width = newBannerWidth;
		layoutParams.height = newBannerHeight;
		bannerContainer.setLayoutParams(layoutParams);
		
		bannerContainer.setBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block));		
		
		final View finalBannerContainer = findViewById(R.id.banner_container);
		LayoutUtils.setSize(Glide.with(this), finalBannerContainer, layoutParams.width, layoutParams.height);
		
		SlideShowImageView bannerImage = (SlideShowImageView)findViewById(R.id.more_banner);
		ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
			
			@Override
			public void onImageLoaded(ImageView imageView, boolean fromCache) {
				// The container is hidden once an image load reports back, whether or not it
				// succeeded.
				LayoutUtils.setVisibility(finalBannerContainer, View.GONE);
			}

			@Override
			public void onImageFailed(ImageView imageView) {
			}
		};
		
		List<URL> imageUrls = morePage.getBannerUrls();
		if (imageUrls != null) {
			// Each URL goes into the same bitmap collection of the slideshow, and each completion
			// calls the listener again.
			for (URL imageUrl : imageUrls) {
				ImageLoader.loadImage(bannerImage.getBitmapCollection(), imageUrl.toString(), true, listener);
			}
		}
	}

	/**
	 * Sets up the content container if we're using one.
	 */
	private void setupContentContainer() {
		if (contentContainer != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)contentContainer.getLayoutParams();
			// Single column: the container has a fixed width and no side margins, and neither do
			// its children, so the content lines up with the button grids.
			if (isHorizontalContentLayoutSingleColumn) {
				layoutParams.width = horizontalContentLayoutSingleColumnWidth;
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 0;
				contentContainer.setLayoutParams(layoutParams);
				
				/*
				 * Iterate over all items inside the content container
				 * and set the margin to 0.
				 */
				int itemCount = contentContainer.getChildCount();
				for (int i = 0; i < itemCount; i++) {
					View childView = contentContainer.getChildAt(i);
					LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams)childView.getLayoutParams();
					childLayoutParams.leftMargin = 0;
					childLayoutParams.rightMargin = 0;
					childView.setLayoutParams(childLayoutParams);
				}
			} else if (DeviceUtils.isTablet()) {
				layoutParams.width = DeviceUtils.getScreenWidth();
				contentContainer.setLayoutParams(layoutParams);
			}
		}
	}
	
	/**
	 * Sets up the TextView that holds the description.
	 */
	private void setupDescription() {
		TextView moreDescription = (TextView)findViewById(R.id.more_description);
		if (morePage.hasDescription()) {			
			moreDescription.setText(morePage.description);
		} else {
			moreDescription.setVisibility(View.GONE);
		}
		
		/*
		 * Set the text color.
		 */
		ViewUtils.setTintColor(moreDescription, ApplicationInstance.getThemePalette().secondaryAccent);
	}

	/**
	 * Sets up our pre/post buttons.
	 */
	private void setupPrePostButtons() {
		/*
		 * Set visibility.
		 */
		ViewUtils.setVisible(preButtons, morePage.hasButtons(0));
		ViewUtils.setVisible(postButtons, morePage.hasButtons(1));
		
		if (morePage.hasButtons()) {
			// The no-description margin is only needed when the buttons are stacked vertically;
			// with no description, the pre and post grids would otherwise touch.
			if (contentContainer != null && contentContainer.getOrientation() == LinearLayout.VERTICAL) {
				/*
				 * If there is no description, set the pre button bottom margin
				 * to maintain button separation.
				 */
				if (!morePage.hasDescription() && preButtons != null) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)preButtons.getLayoutParams();
					layoutParams.bottomMargin = preButtonMarginBottomForNoDescription;
					preButtons.setLayoutParams(layoutParams);
				}
			}
			
			/*
			 * If we are show single column horz layout,
			 * set the width.
			 */
			if (isHorizontalContentLayoutSingleColumn) {
				if (morePage.hasButtons(0)) {
					setButtonGridLayoutWidth(preButtons, horizontalContentLayoutSingleColumnWidth);
				}
				
				if (morePage.hasButtons(1)) {
					setButtonGridLayoutWidth(postButtons, horizontalContentLayoutSingleColumnWidth);
				}
			}
			
			if (preButtons != null) {
				// Existing buttons are removed first so that running setup again does not add them
				// twice.
				preButtons.removeAllViews();
                preButtons.setButtons(morePage.getButtons(0), true, getActivity());
			}
			if (postButtons != null) {
				postButtons.removeAllViews();
                postButtons.setButtons(morePage.getButtons(1), true, getActivity());
			}
		}
	}
	
	@Override
	public void initializeContent() {
		/*
		 * Get references to all the cached views
		 */
		contentContainer = (LinearLayout)findViewById(R.id.content_container);
		// These two are looked up on the root view, so they are null when the layout has no such
		// grid; the null checks below depend on that.
		preButtons = (ButtonGridLayout)getView().findViewById(R.id.more_pre_buttons);
		postButtons = (ButtonGridLayout)getView().findViewById(R.id.more_post_buttons);
		
		/*
		 * Determine orientation.
		 */
		isHorizontalContentLayoutSingleColumn = contentContainer.getOrientation() == LinearLayout.HORIZONTAL && (!morePage.hasDescription() || !morePage.hasButtons());
		
		/*
		 * Setup the banner image and layout.
		 */
		setupBanner();
		
		/*
		 * Set up our content container if it's being used.
		 */
		setupContentContainer();
		
		/*
		 * Set up the description.
		 */
		setupDescription();
		
		/*
		 * Set up our pre/post buttons.
		 */
		setupPrePostButtons();
		
		/*
		 * Set the title.
		 */
		setTitle(morePage.title);
		
		showContent();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		/*
		 * Set the background color.
		 */
		setBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary));
		
		return view;
	}
	
	@Override protected void updateLoadingView(DisplayOptions displayOptions) {
		// always use the display options of the theming instance
		super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.more;
	}
}
