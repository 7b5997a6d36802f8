/*
 * Callback pair for loading an ApplicationInstance: success gets the instance, and failure also
 * gets the load context and the exception.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

public interface AppLoadListener {
    void onLoadSucceeded(ApplicationInstance instance);

    void onLoadFailed(ApplicationInstance instance, AppLoadContext reason, Exception error);
}
