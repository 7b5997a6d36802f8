/*
 * Builds the themed error screen. onCreateView reads resource ids and a retry flag from the
 * fragment arguments, fills in defaults for missing keys, and hands them to populateErrorView.
 * That static method works on any view containing the same child ids: it colors the screen from
 * the theming instance's "theme" palette and shows the retry button only when given a listener.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.KitButton;

public class ErrorFragment extends HandlerFragment
{
    /**
     * Argument keys read in onCreateView; ErrorActivity forwards its intent extras as arguments,
     * so callers can also set these keys on the intent.
     */
    public static final String KEY_ERROR_BACKGROUND_IMAGE = "errorBackgroundImage";
    public static final String KEY_ERROR_TITLE_ID = "errorTitleId";
    public static final String KEY_ERROR_TEXT_ID = "errorTextId";
    public static final String KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION = "showDefaultRetryAction";

    public static void populateErrorView(View rootView, int backgroundImageResId, int titleTextResId, int textResId)
    {
        // Without a listener, the retry button keeps whatever visibility the layout gives it.
        populateErrorView(rootView, backgroundImageResId, titleTextResId, textResId, null);
    }

    public static void populateErrorView(View rootView, int backgroundImageResId, int titleTextResId, int textResId, View.OnClickListener retryListener)
    {
        final ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
        ColorPalette palette = null;

        // Both the theming instance and its display options may be missing; the palette then stays
        // null and every color step below is skipped, leaving the layout's own colors.
        if (null != app && null != app.displayOptions) {
            palette = app.displayOptions.getPalette("theme");
        }

        // move the background to the primary color
        if (null != palette) {
            rootView.setBackgroundColor(palette.getPrimaryColor());
        }

        // set the error background image
        final ImageView backgroundImage = (ImageView)rootView.findViewById(R.id.error_background_image);
        // A resource id of 0 or less means no image, as does a layout without
        // error_background_image.
        if (backgroundImageResId > 0 && null != backgroundImage) {
            backgroundImage.setImageResource(backgroundImageResId);
            backgroundImage.setVisibility(View.VISIBLE);

            // Set the image tint.
            if (null != palette) {
                ViewUtils.setImageTint(backgroundImage, ColorUtil.parseColorOrDefault(palette.primaryAccent));
            }
        }

        // set the title
        if (titleTextResId > 0) {
            // Skipped for ids of 0 or below; the string is read from the application context's
            // resources, since this static method has no fragment context.
            ViewUtils.setText(rootView, R.id.error_title, TheChurchApp.getAppContext().getResources().getString(titleTextResId), true);
            if (null != palette) {
                ViewUtils.setTextColor(rootView, R.id.error_title, palette.getPrimaryAccentColor());
            }
        }

        // set the text
        if (textResId > 0) {
            ViewUtils.setText(rootView, R.id.error_text, TheChurchApp.getAppContext().getResources().getString(textResId), true);
            if (null != palette) {
                ViewUtils.setTextColor(rootView, R.id.error_text, palette.getSecondaryAccentColor());
            }
        }

        // set the retry button
        if (null != retryListener) {
            KitButton button = (KitButton)rootView.findViewById(R.id.error_button);
            button.setVisibility(View.VISIBLE);
            button.setText(TheChurchApp.getAppContext().getResources().getString(R.string.error_try_again));
            button.setOnClickListener(retryListener);

            if (null != palette) {
                ViewUtils.setBackground(button, palette.getBlockColor());
                ViewUtils.setButtonTextColor(button, palette.getPrimaryAccentColor());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.error, null);
        final Bundle args = getArguments();

        // With no arguments at all, the view is returned as inflated, with no text, colors or
        // retry button set.
        if (null != args) {
            // A missing key gives the lightning graphic, the default title and text, and no retry
            // button.
            final int backgroundImageResId = args.getInt(KEY_ERROR_BACKGROUND_IMAGE, R.drawable.graphic_lightning);
            final int titleResId = args.getInt(KEY_ERROR_TITLE_ID, R.string.error_default_title);
            final int textResId = args.getInt(KEY_ERROR_TEXT_ID, R.string.error_default_text);
            final boolean showRetry = args.getBoolean(KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, false);

            View.OnClickListener retryListener = null;
            if (showRetry) {
                retryListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Retry relaunches MainActivity for the current app's key, upper-cased, on
                        // a cleared task, so the error screen and everything beneath it are
                        // dropped.
                        MainActivity.launch(ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase(), getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                };
            }

            populateErrorView(v, backgroundImageResId, titleResId, textResId, retryListener);
            // Shows the options menu unless the caller passed showOptionsMenu as false, the same
            // default ErrorActivity uses for its back button.
            setHasOptionsMenu(args.getBoolean("showOptionsMenu", true));
        }

        return v;
    }
}
