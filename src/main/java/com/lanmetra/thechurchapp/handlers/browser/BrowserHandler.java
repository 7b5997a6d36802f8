/*
 * Navigation handler for web content that works in one of two styles. The Internal style shows a
 * BrowserFragment inside BrowserActivity. The External style hands the URI to another app through
 * an ACTION_VIEW intent. SAP URIs and links are rerouted to the action they describe. With a
 * content URI set, loading needs no download. contentUri, style and the browser-controls flag
 * travel through a Parcel alongside the JSON form.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.UriUtils;

public class BrowserHandler extends NavigationHandler
{
	public static enum BrowserStyle
	{
		@SerializedName("internal") Internal,
		@SerializedName("external") External
	}

	/*
	  Static data
	 */

	public static final String JSON_VALUE = "browser";
	private static final String TAG = "BrowserHandler";
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();
	public static final String CALLBACK_HOST = "callback";

	/*
	  Callback data
	 */

	public static class CallbackContent { }

	/*
	  Properties
	 */

	@Expose
	public boolean showBrowserControls;

	@Expose
	@SerializedName("contentUrl")
	public Uri contentUri;

	@Expose
	protected BrowserStyle style = BrowserStyle.Internal;

	@Expose(serialize = false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;

	/*
	  Fragment
	 */

	protected HandlerFragment fragment = null;

	/*
	  Public methods
	 */

	public Uri getContentUri()
	{
		return this.contentUri;
	}

	@Override
	public HandlerFragment getFragment()
	{
		// Only the Internal style creates a fragment. An External handler returns null unless
		// setFragment supplied one.
		if (this.fragment == null && this.style == BrowserStyle.Internal)
		{
			this.fragment = new BrowserFragment(this);
		}

		return this.fragment;
	}

	@Override
	public Intent getIntent(final Context context)
	{
		Intent intent;
		// The External style builds a new-task ACTION_VIEW intent for the normalized URI, or
		// returns null when there is no URI.
		if (this.style == BrowserStyle.External)
		{
			intent = null;
			final Uri contentUri = this.getContentUri();
			if (contentUri != null)
			{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(UrlUtils.normalize(contentUri));
			}
		}
		else
		{
			intent = super.getIntent(context);
		}
		return intent;
	}

	@Override
	protected Uri getRequestUri()
	{
		final Uri uri = this.getContentUri();
		// Falls back to the superclass request URI when no content URI exists.
		return uri == null ? super.getRequestUri() : uri;
	}

	@Override
	public Class<?> getTargetActivityClass()
	{
		return this.style == BrowserStyle.Internal
			? BrowserActivity.class
			: super.getTargetActivityClass();
	}

	@Override
	public boolean loadData()
	{
		boolean result;

		final Uri contentUri = this.getContentUri();
		// A known URI needs no download. The state is marked complete, and an attached fragment
		// shows loading, then is filled at once if it already has an activity.
		if (contentUri != null)
		{
			this.dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
			if (this.fragment != null)
			{
				this.fragment.showLoading();
				if (this.fragment.getActivity() != null)
				{
					this.fragment.initializeContent();
				}
			}
			
			result = true;
		}
		else
		{
			result = super.loadData();
		}

		return result;
	}

	@Override
	public void navigate(final Context context, final int messageResId, final int flags)
	{
		final Uri uri = this.getContentUri();
		// SAP URIs are converted into their own action and navigated only from an Activity
		// context; otherwise nothing happens on this path.
		if (context instanceof Activity && (UriUtils.isSapUri(uri) || UriUtils.isSapLink(uri)))
		{
			final ActionHandler handler = ActionHandler.createSapActionItem(uri);
			if (handler != null && handler instanceof NavigationHandler)
			{
				((NavigationHandler)handler).navigate((Activity) context);
			}
		}
		else if (this.style == BrowserStyle.External)
		{
			boolean success = false;

			final Intent intent = this.getIntent(context);
			// An intent is started when its scheme contains "http", so "https" passes, or when
			// some activity resolves it, as "mailto" might. Otherwise the toast for messageResId
			// is shown.
			if (intent != null && ((intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().contains("http")) || intent.resolveActivity(context.getPackageManager()) != null))
			{
				success = true;
				intent.addFlags(flags);
				context.startActivity(intent);
			}
			
			if (!success)
			{
				AppUtil.showToast(context, context.getString(messageResId));
			}
		}
		else
		{
			super.navigate(context, messageResId, flags);
		}
	}

	@Override
	public void readFromParcel(final Parcel parcel)
	{
		super.readFromParcel(parcel);
		this.contentUri = StringUtils.toUri(TAG, parcel.readString());
		// Expects the name that writeToParcel wrote, which is never null, because a null style is
		// written as Internal.
		this.style = Enum.valueOf(BrowserStyle.class, parcel.readString());
		this.showBrowserControls = parcel.readInt() > 0;
		this.safeParseJson(parcel.readString());
	}

	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}

	public void setFragment(final HandlerFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(this.contentUri != null ? this.contentUri.toString() : null);
		// Field order here must match readFromParcel exactly: URI string, style name, flag as 1 or
		// 0, then JSON.
		dest.writeString((this.style == null ? BrowserStyle.Internal : this.style).name());
		dest.writeInt(this.showBrowserControls ? 1 : 0);
		dest.writeString(this.toJson());
	}
}
