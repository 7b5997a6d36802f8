/*
 * Shows a PDF that PDFHandler downloads. The view only changes when initializeContent is called,
 * which PDFHandler does once its download succeeds. At that point the downloading indicator is
 * hidden and a launch button appears. The button opens the file, named by
 * PDFHandler.TEMP_FILENAME, in an external viewer through a FileProvider content URI.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtils;

import java.io.File;

public class PDFFragment extends HandlerFragment
{
    private static final String TAG = "PDFActivity";
    public static final String MIME_TYPE_PDF = "application/pdf";

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pdf;
    }

    /**
     * Used by PDFHandler.getFragment. The no-argument constructor below exists because the
     * framework recreates fragments without arguments.
     */
    @SuppressLint("ValidFragment")
    public PDFFragment(PDFHandler handler)
    {
        super(handler);
    }

    public PDFFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        // A fixed, fully opaque light grey behind the layout.
        content.setBackgroundColor(Color.parseColor("#ffD9D9D9"));

        return content;
    }

    @Override
    public void initializeContent()
    {
        // Without a handler, for instance after the no-argument constructor, the screen is left
        // unchanged.
        ActionHandler actionHandler = handler;
        if (actionHandler == null)
        {
            return;
        }
        
        setTitle(actionHandler.getFeedUri().toString());
        // getView is null before the view is created or after it is destroyed; the UI is then left
        // as is.
        if (getView() != null) {
            (getView().findViewById(R.id.pdf_downloading)).setVisibility(View.GONE);

            Button button = getView().findViewById(R.id.pdf_launch);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(createPdfButtonListener());
            showContent();
        }
    }

    private View.OnClickListener createPdfButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File downloadDir = FileUtils.getDownloadDir();
                // Relies on the same TEMP_FILENAME that PDFHandler passes to the downloader.
                File pdfFile = new File(downloadDir, PDFHandler.TEMP_FILENAME);

                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                // Read-URI permission lets the viewer open the content URI without file system
                // access.
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                Uri pdfUri = FileProvider.getUriForFile(
                        getActivity(),
                        String.format("%s.provider", "com.lanmetra.thechurchapp.s_BCR84X"),
                        pdfFile);
                pdfIntent.setDataAndType(pdfUri, MIME_TYPE_PDF);

                try
                {
                    // launch the system PDF application
                    startActivity(pdfIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // handle situations where the device does not have an application that can display PDFs
                    AppUtil.showToast(getActivity(), getString(R.string.error_cannot_handle_pdf));
                    Log.e(TAG, ex.toString(), ex);
                    // After the toast, the host activity is closed because the PDF cannot be
                    // shown.
                    getActivity().finish();
                }
            }
        };
    }
}
