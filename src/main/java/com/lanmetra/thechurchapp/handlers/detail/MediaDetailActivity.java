package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * Hosts the MediaDetailFragment fullscreen, so the poster reaches up behind the top bar.
 */
public class MediaDetailActivity extends FullscreenFragmentActivity {
}
