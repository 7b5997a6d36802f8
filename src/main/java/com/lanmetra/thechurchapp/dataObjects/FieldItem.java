/*
 * A navigation item with string parameters that are passed to its handler as extras and carried
 * through a Parcel. The handler is built from the handler name and uri on demand, and
 * writeToParcel and the private parcel constructor must use the same field order.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FieldItem extends NavigationItem implements Parcelable
{
	/**
	 * Parameter names to values, copied into each handler that getNavigationHandler builds.
	 */
	protected HashMap<String, String> params;

	public FieldItem()
	{
		this.params = new HashMap<String, String>();
	}

	@Override
	public NavigationHandler getNavigationHandler()
	{
		// Whenever no actions are set and a handler name exists, a new handler is created on every
		// call. The params are copied in as extras, and the new handler replaces the stored one
		// before the inherited getter returns it.
		if (this.actions == null && this.handlerName != null)
		{
			NavigationHandler navHandler = NavigationHandler.CreateHandler(this.handlerName, this.uri);

			if (navHandler != null && !this.params.isEmpty())
			{
				for (Map.Entry<String, String> entry : this.params.entrySet())
				{
					navHandler.setExtra(entry.getKey().toString(), entry.getValue().toString());
				}
			}

			this.setNavigationHandler(navHandler);
		}

		return super.getNavigationHandler();
	}
	
	public void putParam(String key, String value)
	{
		this.params.put(key, value);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.title);
		out.writeString(this.subtitle);
		out.writeString(this.handlerName);
		// A null uri is written as an empty string, which the reading constructor turns back into
		// no uri.
		out.writeString(this.uri != null ? this.uri.toString() : "");

		// Parameters are written as two parallel lists; index i of keys pairs with index i of
		// values.
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		if (this.params != null)
		{
			for (Map.Entry<String, String> entry : this.params.entrySet())
			{
				keys.add(entry.getKey().toString());
				values.add(entry.getValue().toString());
			}
		}

		out.writeStringList(keys);
		out.writeStringList(values);

		// Calling getNavigationHandler here may build the handler first; a flag byte records
		// whether a handler follows.
		NavigationHandler navigationHandler = this.getNavigationHandler();
		boolean writeNavigationHandler = navigationHandler != null;
		out.writeByte((byte) (writeNavigationHandler ? 1 : 0));

		if (writeNavigationHandler)
			out.writeParcelable(navigationHandler, 0);
	}

	public static final Parcelable.Creator<FieldItem> CREATOR = new Parcelable.Creator<FieldItem>()
	{
		@Override
		public FieldItem createFromParcel(Parcel in)
		{
			return new FieldItem(in);
		}

		@Override
		public FieldItem[] newArray(int size)
		{
			return new FieldItem[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, so any change to one side
	 * needs the same change on the other.
	 */
	private FieldItem(Parcel in)
	{
		this.title = in.readString();
		this.subtitle = in.readString();
		this.handlerName = in.readString();

		String urlString = in.readString();
		if (StringUtils.isNotEmpty(urlString))
			uri = Uri.parse(urlString);

		ArrayList<String> keys = in.createStringArrayList();
		ArrayList<String> values = in.createStringArrayList();
		this.params = new HashMap<String, String>();
		for (int i = 0; i < keys.size(); i++)
		{
			this.params.put(keys.get(i), values.get(i));
		}

		boolean hasNavigation = in.readByte() > 0;
		if (hasNavigation)
		{
			this.setNavigationHandler((NavigationHandler) in.readParcelable(NavigationHandler.class.getClassLoader()));
		}
	}
}
