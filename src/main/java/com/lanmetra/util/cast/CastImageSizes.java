/*
 * A fixed list of widths that buildMediaMetadata walks in order, adding one receiver image per
 * width.
 */
package com.lanmetra.util.cast;

/**
 * Image widths in pixels prepared for a cast receiver: the thumbnail of the cast notification and
 * mini controller, and the backdrops of 720p and 1080p receivers.
 */
public final class CastImageSizes
{
    public static final int[] IMAGE_WIDTHS = { 256, 1280, 1920 };

    private CastImageSizes()
    {
    }
}
