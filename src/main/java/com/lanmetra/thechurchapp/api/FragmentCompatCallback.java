/*
 * Two-method callback for a failed load or a completed parse of a handler's content.
 */
package com.lanmetra.thechurchapp.api;

/**
 * Lets a host that is not a HandlerFragment receive the load results of its handler.
 */
public interface FragmentCompatCallback {
    void onLoadFailed();

    void onParseCompleted();
}
