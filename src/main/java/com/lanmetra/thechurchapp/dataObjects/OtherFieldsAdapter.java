/*
 * Builds rows from FieldItems, each row showing a label in R.id.title and a value in
 * R.id.subtitle. getView stores the item as the row's tag and makes the row its own click target
 * only when the item has a handler. onClick reads that tag back to navigate. Because rows are
 * recycled, every branch resets the tag, the click listener and the value color.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Rows of label and value fields (the "other fields" of an app's detail page). A field with a
 * handler shows its value in the tint color and opens the handler when tapped.
 */
public class OtherFieldsAdapter extends ArrayAdapter<FieldItem> implements View.OnClickListener
{
	public OtherFieldsAdapter(Context context, List<FieldItem> fields)
	{
		// The layout id passed here is only the default; getView inflates R.layout.detail_item
		// itself.
		super(context, R.layout.detail_item, fields);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row keeps whatever state it had before, which is why both branches below
		// reset it.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.detail_item, parent, false);
		FieldItem item = getItem(position);

		ViewUtils.setText(view, R.id.title, item != null ? item.getName() : null, true);
		ViewUtils.setText(view, R.id.subtitle, item != null ? item.subtitle : null, false);

		NavigationHandler handler = item != null ? item.getNavigationHandler() : null;
		// The value view may be missing from the layout, so its color is only set when it is
		// found.
		TextView valueView = (TextView) view.findViewById(R.id.subtitle);
		if (handler != null)
		{
			// The tag links the row to its item for onClick, which has no position to look it up
			// by.
			view.setTag(item);
			view.setClickable(true);
			view.setOnClickListener(this);
			if (valueView != null)
				valueView.setTextColor(ApplicationInstance.getRootInstance().getTintColor());
		}
		else
		{
			// Recycled rows drop the tap target and color of the field shown before.
			view.setTag(null);
			view.setClickable(false);
			view.setOnClickListener(null);
			if (valueView != null)
				valueView.setTextColor(getContext().getResources().getColor(R.color.text_primary));
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{
		// A row whose tag is not a FieldItem does nothing when tapped.
		Object tag = v.getTag();
		if (tag instanceof FieldItem)
		{
			NavigationHandler handler = ((FieldItem) tag).getNavigationHandler();
			if (handler != null)
				handler.navigate(getContext());
		}
	}
}
