/*
 * Shows a Material bottom sheet dialog that opens fully expanded, with its window width capped at
 * a resource maximum, and reports its visibility to the shared PlaybackController. The constructor
 * registers the dialog as its own show listener. Attaching and showing both mark a sheet as
 * showing, and detaching clears the mark.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;

public class ExpandedBottomSheetDialog extends BottomSheetDialog implements DialogInterface.OnShowListener {
    public ExpandedBottomSheetDialog(Context context) {
        super(context);

        setOnShowListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        PlaybackController.getInstance().setSheetShowing(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Ensure that the bottom sheet does not get any larger than the max width defined in the resources
        Window window = getWindow();
        if(window != null) {
            float maxWidth = TheChurchApp.getAppContext().getResources().getDimension(R.dimen.bottom_sheet_max_width);
            // The smaller of the resource maximum and the screen width, truncated to whole pixels:
            // a 600.5 px maximum on a 1080 px screen gives 600, while a 480 px screen gives 480.
            int minimumWidth = (int)Math.min(maxWidth, DeviceUtils.getScreenWidth());
            window.setLayout(minimumWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        PlaybackController.getInstance().setSheetShowing(false);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        PlaybackController.getInstance().setSheetShowing(true);
        // Runs once the dialog is shown, when the sheet view exists, so the sheet opens fully
        // rather than at its peek height.
        BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
