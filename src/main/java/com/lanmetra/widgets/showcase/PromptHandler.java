/*
 * Shows the handler's title in an alert dialog instead of opening a screen. With a feed link the
 * dialog has OK and Cancel, and OK passes the link to a newly created externalBrowser handler.
 * Without a link, OK only closes the dialog.
 */
package com.lanmetra.widgets.showcase;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Handler for handler classes containing "prompt": shows its title as a prompt dialog. When the
 * handler has a link, the dialog offers to open it in the browser.
 */
public class PromptHandler extends NavigationHandler {

    public PromptHandler() {
        super();
        type = ActionType.Prompt;
    }

    @Override
    public boolean hasData() {
        // Nothing to fetch: the prompt shows what the handler already carries.
        return true;
    }

    @Override
    public void navigate(Context context, int msgResId, int flags) {
        final Uri link = getFeedUri();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(getTitle());
        if (link != null) {
            final Context ctx = context;
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> NavigationHandler.CreateHandler("externalBrowser", link).navigate(ctx));
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
