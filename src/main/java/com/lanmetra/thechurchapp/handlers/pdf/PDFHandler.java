/*
 * Downloads a PDF on a worker thread and reports the outcome to the main thread, where the current
 * PDFFragment is updated. Every download uses the same TEMP_FILENAME. getFragment creates the
 * fragment lazily and caches it. Once resetFragment clears it, a late download message finds null
 * and is ignored.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.FileUtils;

/**
 * Handler for displaying external PDFs
 */
public class PDFHandler extends NavigationHandler
{
	private static final String TAG = "PDFHandler"; 
	public static final String JSON_VALUE = "pdf";
	public static final String TEMP_FILENAME = "download.pdf";
	
	/**
	 * Shared between getFragment, resetFragment and the main-thread message handler.
	 */
	protected PDFFragment fragment = null;
	protected Handler messageHandler;
	
	public PDFHandler()
	{
		type = ActionType.PDF;
		
		Log.i(TAG, "Creating PDF handler");
		
		// create the handler to receive messages from downloader thread
		messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                // Resource ids are used as message codes.
                switch (msg.what)
                {
                case R.id.FILE_DOWNLOAD_COMPLETE: // download complete
                	Log.i(TAG, "Got download complete message");
                    // fragment is null here if the screen was left before the download
                    // finished.
                    if (fragment != null)
                        fragment.initializeContent();
                    break;
                case R.id.FILE_DOWNLOAD_FAILED: // download failed
                	if (fragment != null)
                		fragment.showError();
                    break;
                default:
                	// Any other code goes to the default Handler behavior.
                	super.handleMessage(msg);
                }
            }
        };
        
        Log.i(TAG, "Message handler created");
	}
	
	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			fragment = new PDFFragment(this);
		}
		
		return fragment;
	}
	
	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}
	
	@Override
	public boolean loadData(final String url)
	{
		// A null URL returns false without starting a thread.
		if (url == null)
			return false;
		
		Log.i(TAG, "Loading data from " + url);
		
		Thread loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				Log.i(TAG, "Beginning download");
				
				// download the PDF (returns true if successful)
				if (FileUtils.downloadFile(url, TEMP_FILENAME, null))
				{
					Log.i(TAG, "Download complete");
					// Results are posted to the main-looper handler because this worker thread
					// must not touch the fragment's views.
					messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
				}
				else
				{
					Log.i(TAG, "Download failed");
					messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
				}
			}
		});
		
		loadThread.start();
		
		// True only means the download was started; the result arrives later as a message.
		return true;
	}
}
