/*
 * Single-method hook a media set asks to choose between its downloaded file and its stream.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Lets a MediaSet ask the player whether the downloaded file should be preferred over the stream.
 */
public interface MediaPreferenceDelegate {
    boolean prefersLocalMedia(MediaSet mediaSet);
}
