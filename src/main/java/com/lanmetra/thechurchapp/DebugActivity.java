/*
 * Debug screen that lists FeedApi's diagnostic name/value pairs and lets the user send the full
 * diagnostic text by email or copy it through ClipboardActivity. populateDebugContent builds one
 * row per pair and attaches a single shared listener to the copy and email buttons of two button
 * grids.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity
{
    /**
     * Create a listener for email and copy to clipboard on the debug menu.
     */
    private View.OnClickListener createShareListener(final String text)
    {
        final DebugActivity debugActivity = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // One listener serves all four buttons, so the action is chosen by the clicked
                // view's id; ids other than the two below do nothing.
                switch (view.getId())
                {
                    case R.id.debugEmail:
                    {
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appvendor.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Debug Menu");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                        // The chooser lets the user pick the sending app; the body is the
                        // diagnostic text captured when the listener was created.
                        emailIntent.setType("plain/text");
                        debugActivity.startActivity(Intent.createChooser(emailIntent, debugActivity.getString(R.string.email_chooser)));
                        break;
                    }
                    case R.id.debugCopy:
                    {
                        // Copying goes through ClipboardActivity, which reads the textToCopy
                        // extra, puts it on the clipboard when it is not empty, shows a toast and
                        // finishes.
                        Intent clipboardIntent = new Intent(debugActivity, ClipboardActivity.class);
                        clipboardIntent.putExtra("textToCopy", text);
                        debugActivity.startActivity(clipboardIntent);
                        break;
                    }
                }
            }
        };
    }

    private void populateDebugContent()
    {
        final ViewGroup vg = (ViewGroup)findViewById(R.id.debugContent);
        final ArrayList<Pair<String, String>> debugPairs = FeedApi.buildDiagnosticPairs();
        // Read once here and captured by the listener, so later changes to the diagnostics are not
        // reflected in what is copied or emailed.
        final String debugText = FeedApi.getDiagnosticText();

        for (final Pair<String, String> pair : debugPairs) {
            // Inflate a debug_item and add it to the scrollable layout.
            final View itemView = getLayoutInflater().inflate(R.layout.debug_item, null);
            ViewUtils.setText(itemView, com.lanmetra.thechurchapp.s_BCR84X.R.id.title, pair.first, false);
            ViewUtils.setText(itemView, R.id.subtitle, pair.second, false);
            vg.addView(itemView);
        }

        View debugOverlay1 = findViewById(R.id.debugOverlay_buttonGrid1);
        View debugOverlay2 = findViewById(R.id.debugOverlay_buttonGrid2);

        final View.OnClickListener listener = createShareListener(debugText);

        debugOverlay1.findViewById(R.id.debugCopy).setOnClickListener(listener);
        debugOverlay1.findViewById(R.id.debugEmail).setOnClickListener(listener);
        debugOverlay2.findViewById(R.id.debugCopy).setOnClickListener(listener);
        debugOverlay2.findViewById(R.id.debugEmail).setOnClickListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The layout must be set before populateDebugContent, which looks up debugContent and both
        // button grids in it.
        setContentView(R.layout.debug);
        populateDebugContent();
    }
}
