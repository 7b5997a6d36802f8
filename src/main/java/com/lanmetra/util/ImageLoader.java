/*
 * Builds and starts Glide image requests for the app. Every entry point applies defaultOptions
 * (automatic disk caching). Loads that go through glide() first make sure the CacheItem and
 * ApiRequest model loaders are registered, once per process. The builder methods return unstarted
 * requests for callers to finish. load(ImageView, ...) starts a load into a view, and loadImage
 * posts a bitmap load to the main thread, appends the bitmap to the caller's list and reports
 * through ImageLoadListener.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.cache.CacheItem;
import com.lanmetra.util.glide.CacheItemModelLoader;
import com.lanmetra.util.glide.GlideUrlModelLoader;
import com.lanmetra.util.http.ApiRequest;

import java.io.InputStream;
import java.util.List;

/**
 * The one place that starts image loads: Glide requests with the app's default options, and the
 * older callback style that adds the loaded bitmap to a list and then tells a listener.
 */
public class ImageLoader {

    /**
     * Told about a bitmap-list load (always on the main thread; the ImageView is null for those
     * loads). Every method has a body: onImageLoaded passes on to onLoaded and onImageFailed to
     * onFailed, so a listener overrides whichever names it uses.
     */
    public interface ImageLoadListener {
        /**
         * Called before the request is built, always with a null view.
         */
        default void onImageLoadStarted(ImageView imageView) {
        }

        /** The bitmap was added to the list; fromCache tells whether it came from Glide's caches. */
        default void onImageLoaded(ImageView imageView, boolean fromCache) {
            // A listener that overrides only onLoaded still hears about loads; one that overrides
            // onImageLoaded replaces this forwarding.
            onLoaded(imageView, fromCache);
        }

        default void onImageFailed(ImageView imageView) {
            onFailed(imageView);
        }

        default void onLoaded(ImageView imageView, boolean fromCache) {
        }

        default void onFailed(ImageView imageView) {
        }
    }

    /**
     * Read and written only inside the synchronized glide(), and set once per process after the
     * loaders are prepended.
     */
    private static boolean loadersRegistered;

    /**
     * Starts Glide and registers the app's model loaders (cached items and API requests), so the
     * first real load does not pay for it.
     */
    public static void preload() {
        glide(TheChurchApp.getAppContext());
    }

    /**
     * Synchronized so that two threads cannot both see false and register the loaders twice.
     * prepend puts these factories ahead of Glide's built-in ones, so CacheItem and ApiRequest
     * models are tried with them first.
     */
    private static synchronized Glide glide(Context context) {
        // The application context keeps Glide's singleton from holding on to an activity.
        Glide glide = Glide.get(context.getApplicationContext());
        if (!loadersRegistered) {
            Registry registry = glide.getRegistry();
            registry.prepend(CacheItem.class, InputStream.class, new CacheItemModelLoader.CacheItemLoaderFactory());
            registry.prepend(ApiRequest.class, InputStream.class, new GlideUrlModelLoader.GlideUrlLoaderFactory());
            loadersRegistered = true;
        }
        return glide;
    }

    /** The app's default request options. */
    public static RequestOptions defaultOptions() {
        // Returns a new object on each call, so callers can refine it without affecting each
        // other; AUTOMATIC lets Glide choose what to cache on disk for each data source.
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    /** The app's default request options, to be refined by the caller. */
    public static RequestOptions getRequestOptions() {
        return defaultOptions();
    }

    /** A drawable request for the URL with the default options. */
    public static RequestBuilder<Drawable> load(String url, RequestManager requestManager) {
        // Does not go through glide(), so the custom loaders are present only if another call has
        // already registered them.
        return requestManager.load(url).apply(defaultOptions());
    }

    /** A bitmap request for the URL with the default options. */
    public static RequestBuilder<Bitmap> loadBitmap(String url, RequestManager requestManager) {
        return requestManager.asBitmap().load(url).apply(defaultOptions());
    }

    /** A drawable request for the URL, kept for callers that name it this way. */
    public static RequestBuilder<Drawable> requestManager(String url, RequestManager requestManager) {
        return load(url, requestManager);
    }

    /**
     * A drawable request for a URL string or a local File with the given options (the defaults
     * when null) and an optional listener.
     */
    public static RequestBuilder<Drawable> load(Object model, RequestManager requestManager, RequestOptions options,
                                                RequestListener<Drawable> listener) {
        // Null options mean the defaults. The listener is added rather than set, so listeners
        // already on the builder stay.
        RequestBuilder<Drawable> builder = requestManager.load(model).apply(options != null ? options : defaultOptions());
        if (listener != null) {
            builder = builder.addListener(listener);
        }
        return builder;
    }

    /**
     * Loads the URL (a String or URL) into the view.
     *
     * @param scale fit the image inside the view (otherwise it is drawn as decoded)
     * @param cache keep the image in Glide's memory and disk caches
     */
    public static Target<Drawable> load(ImageView imageView, Object url, boolean scale, boolean cache) {
        // Registers the custom loaders before Glide.with ties the request to the view's lifecycle.
        glide(imageView.getContext());
        RequestOptions options = defaultOptions();
        // fitCenter scales the image to fit inside the view while keeping the aspect ratio;
        // dontTransform turns off Glide's transformations, including the one the view's scale type
        // would add.
        options = scale ? options.fitCenter() : options.dontTransform();
        if (!cache) {
            // Bypasses both caches: this request neither reads from nor writes to disk or memory.
            options = options.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        }
        // into(imageView) cancels any earlier request on the same view, so the newest call wins.
        return Glide.with(imageView).load(url).apply(options).into(imageView);
    }

    /**
     * Loads the URL as a bitmap; when it arrives it is added to the list and the listener's
     * onImageLoaded is called, on failure onImageFailed. Both happen later, on the main thread.
     *
     * @param useCache allow Glide's memory and disk caches
     */
    public static void loadImage(final List<Bitmap> target, final String url, final boolean useCache,
                                 final ImageLoadListener listener) {
        // Using the application context ties the request to the app's lifecycle rather than a
        // screen's, so the list still receives its bitmap after the calling screen is gone.
        final Context context = TheChurchApp.getAppContext();
        // into must run on the main thread, so posting lets this method be called from any thread;
        // the listener's callbacks therefore also arrive on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onImageLoadStarted(null);
            }
            RequestOptions options = defaultOptions();
            if (!useCache) {
                options = options.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
            }
            // A one-element array, because the lambda and anonymous classes can only capture
            // effectively final locals; the request listener writes it and the target reads it.
            final boolean[] fromCache = {false};
            glide(context);
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> t, boolean isFirstResource) {
                            // Returning false lets Glide go on to the target's onLoadFailed, which
                            // tells the listener.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> t,
                                                       DataSource dataSource, boolean isFirstResource) {
                            // Glide calls request listeners before the target, so this is set by
                            // the time the target reads it. Every source other than REMOTE (memory
                            // cache, disk caches, local data) counts as cached.
                            fromCache[0] = dataSource != DataSource.REMOTE;
                            return false;
                        }
                    })
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Appended in completion order, so with several loads into one list
                            // the order need not match the order of the calls.
                            target.add(resource);
                            if (listener != null) {
                                listener.onImageLoaded(null, fromCache[0]);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (listener != null) {
                                listener.onImageFailed(null);
                            }
                        }

                        // Nothing is removed from the list when Glide clears this target.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        });
    }

    /** Same as {@link #loadImage}. */
    public static void loadImages(List<Bitmap> target, String url, boolean useCache, ImageLoadListener listener) {
        loadImage(target, url, useCache, listener);
    }
}
