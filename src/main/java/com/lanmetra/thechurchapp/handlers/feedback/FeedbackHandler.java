package com.lanmetra.thechurchapp.handlers.feedback;

import android.content.Context;

import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class FeedbackHandler extends NavigationHandler
{
    public FeedbackHandler()
    {
        super();
        type = ActionType.Feedback;
        handlerName = "feedback";
    }

    @Override
    public boolean hasData()
    {
        // Always true because there is nothing to fetch; the feedback URL comes straight from
        // FeedApi.
        return true;
    }

    @Override
    public void navigate(Context context, int msgResId, int flags)
    {
        // The message and flag arguments are ignored; the page opens through an external browser handler
        // instead.
        String url = FeedApi.getFeedbackUrl();
        NavigationHandler.CreateHandler("externalBrowser", url).navigate(context);
    }
}
