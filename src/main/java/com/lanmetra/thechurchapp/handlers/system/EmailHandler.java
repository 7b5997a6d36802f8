/*
 * A navigation handler that turns its feed URI into a mailto URI and opens a chooser of apps that
 * send to it. It shows the given message when there is no URI or no such app.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;

/**
 * Opens a new e-mail in the mail app (handler names containing "email"). The link is a
 * {@code mailto:} URI (it may carry subject and body) or the plain address.
 */
public class EmailHandler extends NavigationHandler {

	public EmailHandler() {
		super();
		this.type = ActionType.Email;
	}

	@Override
	public boolean hasData() {
		return true;
	}

	public Uri getMailtoUri() {
		Uri uri = getFeedUri();
		if (uri == null) {
			return null;
		}
		// The scheme is compared ignoring case, so a MAILTO: link passes through unchanged; any
		// other value is prefixed with mailto: as a whole, so a subject or body query stays
		// attached.
		return "mailto".equalsIgnoreCase(uri.getScheme()) ? uri : Uri.parse("mailto:" + uri.toString());
	}

	@Override
	public void navigate(Context context, int msgResId, int flags) {
		Uri mailto = getMailtoUri();
		if (mailto == null) {
			AppUtil.showToast(context, context.getString(msgResId));
			return;
		}

		// ACTION_SENDTO with a mailto URI limits the chooser to apps that send mail.
		Intent intent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, mailto), context.getString(R.string.email_chooser));
		intent.addFlags(flags);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			AppUtil.showToast(context, context.getString(msgResId));
		}
	}
}
