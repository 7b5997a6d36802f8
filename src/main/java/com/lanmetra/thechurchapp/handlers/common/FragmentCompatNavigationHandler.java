/*
 * Extends NavigationHandler so that, when a FragmentCompatCallback is set, load failures and parse
 * completion go to that callback instead of the parent's handling. It also writes its title to the
 * parcel after the parent's state and reads it back in the same position.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.FragmentCompatCallback;

/**
 * A NavigationHandler that reports load failures and parse completion to a FragmentCompatCallback when one is set.
 */
public class FragmentCompatNavigationHandler extends NavigationHandler {
    public final static String TAG = "FragmentCompatNavigationHandler";

    @Override
    public void loadDataFailed(ActionHandler.FailureReason reason) {
        if (this.fragmentCompatCallback != null) {
            // The state is set to DOWNLOAD_FAILED before the callback runs, so the callback sees
            // it; the failure reason is not passed to the callback.
            this.dataState = ActionHandler.DataState.DOWNLOAD_FAILED;
            this.fragmentCompatCallback.onLoadFailed();
        } else {
            super.loadDataFailed(reason);
        }
    }

    @Override
    protected void onParseCompleted() {
        Log.d(TAG, "Parse completed");
        // With a callback set, the parent's onParseCompleted is not run at all; the callback
        // replaces it.
        if (this.fragmentCompatCallback != null) {
            this.fragmentCompatCallback.onParseCompleted();
        } else {
            super.onParseCompleted();
        }
    }

    private FragmentCompatCallback fragmentCompatCallback = null;

    public void setHandlerFragmentCompatCallback(FragmentCompatCallback callback) {
        this.fragmentCompatCallback = callback;
    }

    /**
     * Parcelable implementation
     */

    @Override
    public void writeToParcel(Parcel msg, int flags) {
        super.writeToParcel(msg, flags);
        // The title goes after the parent's fields, and readFromParcel reads it at that same
        // position.
        msg.writeString(this.getTitle());
    }

    @Override
    public void readFromParcel(Parcel msg) {
        super.readFromParcel(msg);
        this.setTitle(msg.readString());
    }

}
