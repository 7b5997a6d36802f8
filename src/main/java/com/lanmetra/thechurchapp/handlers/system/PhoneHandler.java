/*
 * A navigation handler that takes a number from its feed URI and passes it to AppUtil.dialNumber,
 * or shows the given message when there is no URI.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

/**
 * Dials the phone number of its link (handler names containing "phone"); the link is a
 * {@code tel:} URI or the plain number.
 */
public class PhoneHandler extends NavigationHandler {

	public PhoneHandler() {
		super();
		this.type = ActionType.Phone;
	}

	@Override
	public boolean hasData() {
		return true;
	}

	public String getPhoneNumber() {
		Uri uri = getFeedUri();
		if (uri == null) {
			return null;
		}
		// tel:555 gives 555; any other URI is passed on as its full string, scheme included.
		return "tel".equalsIgnoreCase(uri.getScheme()) ? uri.getSchemeSpecificPart() : uri.toString();
	}

	@Override
	public void navigate(Context context, int msgResId, int flags) {
		String number = getPhoneNumber();
		if (number == null) {
			AppUtil.showToast(context, context.getString(msgResId));
			return;
		}
		AppUtil.dialNumber(context, number);
	}
}
