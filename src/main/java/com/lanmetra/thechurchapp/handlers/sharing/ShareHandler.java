/*
 * A navigation handler that needs no download. navigate builds the share intent from this handler
 * through SharingData and opens it in a chooser. When no app can take the intent, it shows the
 * given message as a toast.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.SharingData;

/**
 * Opens the system share sheet (handler names defaultShare and htmlShare). A default share sends
 * the body text followed by the handler's URL; an HTML share sends the body as HTML.
 */
public class ShareHandler extends NavigationHandler {

	public enum ShareStyle {
		DEFAULT_SHARE,
		HTML_SHARE
	}

	@Expose
	public String body;

	/**
	 * Set only by the constructor and never written to the parcel, so a parcelled copy keeps the
	 * style its own constructor received.
	 */
	private final ShareStyle style;

	public ShareHandler(ShareStyle style) {
		super();
		this.type = ActionType.Share;
		this.style = style;
	}

	public ShareStyle getStyle() {
		return style;
	}

	@Override
	public boolean hasData() {
		// Nothing to fetch: the text to share comes with the handler.
		return true;
	}

	@Override
	public void navigate(Context context, int msgResId, int flags) {
		SharingData sharingData = new SharingData();
		sharingData.populateFrom(this);

		Intent chooser = Intent.createChooser(sharingData.toShareIntent(), null);
		chooser.addFlags(flags);
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that isn't an Activity needs a new task.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		if (chooser.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(chooser);
		} else {
			AppUtil.showToast(context, context.getString(msgResId));
		}
	}

	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		// Read in the same order writeToParcel writes: the superclass fields first, then body.
		body = source.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(body);
	}
}
