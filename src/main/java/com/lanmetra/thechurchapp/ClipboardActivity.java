package com.lanmetra.thechurchapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

/**
 * Use this activity to copy some text to the clipboard.
 */
public class ClipboardActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String textToCopy = getIntent().getStringExtra("textToCopy");

        // Null and empty text are skipped, leaving the clipboard unchanged.
        if (StringUtils.isNotEmpty(textToCopy))
        {
            // Here we copy the text input at the Intent's StringExtra key "textToCopy"
            final ClipboardManager myClipboard = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData myClip = ClipData.newPlainText("link", textToCopy);
            myClipboard.setPrimaryClip(myClip);
        }

        // The toast is shown even when nothing was copied, in which case it reads "Copied null" or
        // "Copied ".
        AppUtil.showToast(this, String.format("Copied %s", textToCopy));
        finish();
    }

}
