/*
 * Shows the detail screen for one app entry held by an AppDetailHandler. The screen has a title,
 * rounded artwork, a description, up to two alternative texts, an optional list of extra fields
 * and a start button that launches the entry. onCreateView inflates the layout through the
 * superclass, applies theme colours to the background and card, and keeps the ListView.
 * initializeContent then fills each view from appDetail.app and calls showContent. A non-empty
 * extra-field list replaces the description; otherwise the list is hidden and the description
 * stays.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BetterImageView;

public class AppDetailFragment extends HandlerFragment {
	private static final String TAG = "AppDetailFragment";
	
	private static final boolean CACHE_IMAGE = true;
	private static final boolean SCALE_IMAGE = true;
	private static final double CORNER_RADIUS = 15;

	/**
	 * Supplies every value this fragment displays; it is set by the one-argument constructor,
	 * which also hands it to the superclass.
	 */
	private AppDetailHandler appDetail = null;
	
	private ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();
	
	public AppDetailFragment() { }
	
	/**
	 * Create a new instance of AppDetailFragment for a particular {@link AppDetailHandler}
	 */
	@SuppressLint("ValidFragment")
	public AppDetailFragment(AppDetailHandler appDetail) {
		super(appDetail);
		this.appDetail = appDetail;
	}
	
	private void downloadImage() {
		BetterImageView artwork = (BetterImageView) findViewById(R.id.app_detail_artwork);
		// The corner radius is set before loading starts so the image is drawn rounded; loading is
		// scaled and cached as the two flags above direct.
		artwork.setCornerRadius(CORNER_RADIUS);
		ImageLoader.load(artwork, appDetail.app.imageUrl, SCALE_IMAGE, CACHE_IMAGE);
	}
	
	private void hideDescription() {
		TextView description = (TextView) findViewById(R.id.app_detail_description);
		description.setVisibility(View.GONE);
	}
	
	private void hideOtherFields() {
		ListView listView = this.getListView();
		listView.setVisibility(View.GONE);
	}
	
	private void launchNetworkApp() {
		MainActivity.launch(appDetail.app.launchId, this.getActivity(), 0);
	}
	
	private void setAlternativeText() {
		TextView alt1 = (TextView) findViewById(R.id.app_detail_alt1);
		TextView alt2 = (TextView) findViewById(R.id.app_detail_alt2);
		
		// Both slots take the secondary accent colour even when there are no alternative texts.
		alt1.setTextColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().secondaryAccent));
		alt2.setTextColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().secondaryAccent));
		
		// One text goes in the second slot and the first is cleared: ["Free"] gives alt1 "" and
		// alt2 "Free". Two or more fill both slots in order, and texts past the second are
		// dropped. An empty list leaves the layout's own text in place.
		if (appDetail.app.alternativeTexts.size() == 1) {
			alt1.setText("");
			alt2.setText(appDetail.app.alternativeTexts.get(0));
		}
		else if (appDetail.app.alternativeTexts.size() >= 2) {
			alt1.setText(appDetail.app.alternativeTexts.get(0));
			alt2.setText(appDetail.app.alternativeTexts.get(1));
		}
	}
	
	private void setAppTitle() {
		TextView title = (TextView) findViewById(R.id.app_detail_title);
		title.setText(appDetail.app.title);
		ViewUtils.setTextColor(title, ApplicationInstance.getThemePalette().primaryAccent);
	}
	
	private void setCorrectTitle() {
		if (appDetail.title == null || appDetail.title.equals("")) {
			getActivity().setTitle("Info");
		}
		else{
			getActivity().setTitle(appDetail.title);
		}
	}
	
	private void setDescriptionText() {
		TextView description = (TextView) findViewById(R.id.app_detail_description);
		description.setText(appDetail.app.description);
		ViewUtils.setTextColor(description, ApplicationInstance.getThemePalette().secondaryAccent);
	}
	
	/**
	 * Sets the list height to the summed heights of its rows and dividers.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter(); 
	    // With no adapter there are no rows to measure, so the layout height is left unchanged.
	    if (listAdapter == null) {
	        return;
	    }

	    // Each row is measured no wider than the list's current measured width and with unlimited
	    // height, so it reports its natural height.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
	    int totalHeight = 0;
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // Passing null as convertView offers no recycled view, so each row is inflated and
	        // measured on its own.
	        view = listAdapter.getView(i, null, listView);
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers sit only between rows, hence count minus one. For example, three 40 px rows
	    // with 2 px dividers give 120 + 4 + 3 = 127. The only caller shown reaches this with at
	    // least one row.
	    params.height = (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1))) + 3;
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	private void setOtherFields() {
		// A null or empty field list hides the list and keeps the description.
		if (appDetail.app.otherFields == null) {
			hideOtherFields();
			return;
		}
		else if (appDetail.app.otherFields.size() == 0) {
			hideOtherFields();
			return;
		}
		else {
			// This hides the description that initializeContent has already filled.
			hideDescription();
			setListAdapter(new OtherFieldsAdapter(this.getActivity(), appDetail.app.otherFields));
			// This must follow setListAdapter, because the height is summed from the adapter's
			// rows.
			setListViewHeightBasedOnChildren(getListView());
		}
	}
	
	private void setStartButton() {
		Button button = (Button) findViewById(R.id.app_detail_start);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNetworkApp();
			}
		});
	}
	
	private void setupPreRenderedImage() {
		Log.d(TAG, "App Detail Icon Pre-rendered: " + Boolean.toString(appDetail.iconPreRendered));
		
		// Pre-rendered icons skip the shadow and shine overlays.
		if (appDetail.iconPreRendered) {
			ImageView shadow = (ImageView) findViewById(R.id.app_detail_artwork_shadow);
			ImageView shine = (ImageView) findViewById(R.id.app_detail_artwork_shine);
			
			shadow.setVisibility(View.GONE);
			shine.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Assigned in onCreateView from the layout's android.R.id.list view; it is null before that.
	 */
	protected ListView listView;
	
	/**
	 * @return The {@link ListView} hosted by this fragment.  The {@link ListView} is not
	 * available until after {@link #onCreateView} has returned.
	 */
	public ListView getListView() {
		return listView;
	}

	@Override
	public void initializeContent() {
		// The order matters: setDescriptionText runs before setOtherFields, so a non-empty field
		// list can still hide the description.
		setAppTitle();
		setupPreRenderedImage();
		downloadImage();
		setStartButton();
		setDescriptionText();
		setAlternativeText();
		setOtherFields();
		
		// Content is shown only after every view is filled.
		this.showContent();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.app_detail;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		this.setBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary));

		// The layout must contain a ListView with android.R.id.list, or getListView and
		// setListAdapter see null.
		this.listView = (ListView) rootView.findViewById(android.R.id.list);
		
		CardView cardContainer = (CardView) rootView.findViewById(R.id.otherfields_cardview);
		cardContainer.setCardBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block));
		
		return rootView;
	}

	public void setListAdapter(ListAdapter adapter) {
		// Does nothing when called before onCreateView has set listView.
		ListView listView = this.listView;
		if (listView != null)
			listView.setAdapter(adapter);
	}
	
	@Override
	protected void updateLoadingView(DisplayOptions displayOptions)
	{
		// The argument is ignored; the display options of the theming instance are passed on
		// instead.
		super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
	}

}
