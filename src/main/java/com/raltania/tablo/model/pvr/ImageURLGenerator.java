/*
 * Builds image addresses on one server: each image ID becomes the path images/<id> under a fixed
 * base URL, with a cache token query parameter. The result comes back as a URL or a URI, either
 * for one value or inside a Guava Optional.
 */
package com.raltania.tablo.model.pvr;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.shared.ImageInfo;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Helper class for generating image URLs and abstracting away the specifics.
 */
public class ImageURLGenerator {

    private static final String TAG = ImageURLGenerator.class.getSimpleName();
    private final URL mBaseURL;
    private final String mCacheToken;
    private final String mBaseUrlRaw;

    protected ImageURLGenerator(URL baseURL, String cacheToken) {
        this.mBaseURL = baseURL;
        this.mCacheToken = cacheToken;
        mBaseUrlRaw = baseURL.toString();
    }

    /**
     * The path is resolved against the base URL by java.net.URL rules, so the result depends on
     * whether the base path ends in a slash. A malformed result is logged and rethrown unchecked.
     */
    public URL generate(ImageInfo imageInfo) {
        try {
            String path = "images/" + imageInfo.getImageID() + "?ct=" + mCacheToken;
            return new URL(mBaseURL, path);
        } catch (MalformedURLException e) {
            Timber.e(e, "generate() failed");
            throw new RuntimeException(e);
        }
    }

    /**
     * Absent input stays absent; a present value goes through generate(ImageInfo).
     */
    public Optional<URL> generate(Optional<ImageInfo> imageInfo) {
        return imageInfo.transform(new Function<ImageInfo, URL>() {
            @Override
            public URL apply(ImageInfo input) {
                return generate(input);
            }
        });
    }

    public Optional<URI> generateUri(Optional<ImageInfo> imageInfo) {
        return imageInfo.transform(new Function<ImageInfo, URI>() {
            @Nullable
            @Override
            public URI apply(@Nullable ImageInfo input) {
                return generateUri(input);
            }
        });
    }

    public URI generateUri(ImageInfo imageInfo) {
        String path = "images/" + imageInfo.getImageID() + "?ct=" + mCacheToken;
        return URI.create(mBaseUrlRaw + "/" + path);
    }

    public static ImageURLGenerator createTestImageURLGenerator() throws MalformedURLException {
        return new ImageURLGenerator(URI.create("http://10.0.0.1").toURL(), "cachetoken");
    }
}
