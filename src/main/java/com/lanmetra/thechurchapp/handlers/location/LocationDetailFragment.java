/*
 * Detail screen for the location a LocationsHandler has selected. initializeContent reads that
 * selection, builds its view with a LocationDetailController and makes it the container's only
 * child. When the handler, selection, container or activity is missing, it shows the error state
 * instead. The controller is kept until onDestroy releases it.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * Shows the selected location of a LocationsHandler: a static map, its title and address, the
 * directions button and its field items (built by a LocationDetailController).
 */
public class LocationDetailFragment extends HandlerFragment {

	private LocationDetailController controller = null;

	public LocationDetailFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public LocationDetailFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.location_detail_container;
	}

	@Override
	public void initializeContent() {
		// Any other handler type returns before either the error or the content is shown.
		if (!(handler instanceof LocationsHandler)) {
			return;
		}

		Location location = ((LocationsHandler) handler).getSelectedItem();
		ViewGroup container = (ViewGroup) findViewById(R.id.location_detail_container);
		if (location == null || container == null || getActivity() == null) {
			showError();
			return;
		}

		setTitle(location.title);

		controller = new LocationDetailController(location, getActivity());
		View detailView = controller.createView();
		// Earlier detail views are removed first, so initializing again never stacks two views.
		container.removeAllViews();
		container.addView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		showContent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		controller = null;
	}
}
