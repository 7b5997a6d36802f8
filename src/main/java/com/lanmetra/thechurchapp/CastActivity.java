package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import com.lanmetra.util.cast.CurrentHandlerHolder;

/**
 * Use this Activity to cast an object into TheChurchApp's handler queue.
 */
public class CastActivity extends Activity
{
    /**
     * Cast an object into the content queue.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Handler to show in the splash launch
        final NavigationHandler handler = (NavigationHandler)CurrentHandlerHolder.getCurrent();

        // As task root, queue the handler and go to the SplashActivity; otherwise navigate directly.
        if (isTaskRoot()) {
            // A null handler is not queued, and the splash then starts without one.
            if (handler != null) TheChurchApp.handlers.add(handler);

            Intent splash = new Intent(this, SplashActivity.class);
            splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(splash);
        }
        else {
            NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        // Finishes in both branches, so this activity never remains on the stack.
        finish();
    }
}
